/*
 * Runs one game actor's per-frame behaviour through update. Each call first runs preUpdate and
 * updateAttachments, then advances up to four animation players by a step that slow motion
 * divides, then ticks any timed effect, and finally switches on the numeric type. Several types
 * are handled inline in that switch: type-2 projectiles, the type-40 enter-and-leave cycle,
 * type-100 link triggers that read up to three source actors and switch up to three targets, and
 * type-104 areas selected by params[2]; the remaining types call their own updateTypeN method.
 * Actors reach each other through GameWorld's player, partner, actors and projectiles and through
 * the targetActor, linkedActor, auxActor and ownerActor references, while the static fields are
 * shared by every instance.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor {
    /**
     * Countdown shared by every Actor. Type-100 triggers with params[0] == 6 subtract GLLib.wS
     * from it while their condition holds, clamp it to 0 once it goes negative, and fire once it
     * is 0 or less. A value that is already 0 therefore fires on the trigger's first update.
     */
    public static int triggerTimer;
    /**
     * Countdown for type-100 triggers with params[0] == 23. It is lowered only on updates where
     * every present source is in state 4. Because the field is static, every such trigger shares
     * one countdown.
     */
    private static int sequenceDelay;
    /**
     * Lets a params[0] == 6 trigger keep counting down while a dialog or menu is open. This
     * applies only while this actor is in state 2 and GameWorld.eventRunning is false.
     */
    static Actor watchedActor;
    /**
     * Type-104 actors with params[2] == 4 read this field. While it is nonzero and their params[9]
     * equals params[8], they raise params[8] by one on every update.
     */
    static int counterFlag;
    /**
     * Takes params[3] of a type-104, params[2] == 12 area on each update in which
     * GameWorld.partner is reachable and inside that area's bounds. It keeps its last value after
     * the partner leaves.
     */
    static int partnerZoneValue;
    /**
     * Same as partnerZoneValue, but set from the player's position. It also keeps its last value
     * after the player leaves.
     */
    static int playerZoneValue;
    /**
     * State number with a per-type meaning. For projectiles, 0 initialises, 1 moves, 2 resolves
     * the end of flight and 4 fades out. Type 40 cycles through 0 to 4.
     */
    int state;
    int type;
    /**
     * Fine-scale coordinates. Values such as params[1] are shifted left by 8 before they are
     * compared with posX and posY, and posX >> 8 converts back, so 256 units here equal one unit
     * there.
     */
    int posX;
    int posY;
    /**
     * Projectiles lower it by 256, divided by GameWorld.slowMotionFactor, on every moving update.
     */
    int posZ;
    int speed;
    int angle;
    /**
     * Destination handed to applyMovement. In this method it is written only on the kind-7
     * projectile path, right before applyMovement is called.
     */
    int nextX;
    int nextY;
    /**
     * Bit flags read and written as a whole. With bit value 4 set, most types skip their behaviour
     * while a cutscene is active. Bit 0x10000 keeps a projectile in state 2 instead of destroying
     * it. Params[0] == 26 triggers OR 0x10 into their targets.
     */
    int properties;
    /**
     * Type-specific data. For projectiles, params[0] is the kind. For type-100 triggers, params[0]
     * picks the condition, params[3..5] name the sources and params[6..8] name the targets. For
     * type-104 areas, params[2] picks the action.
     */
    int[] params;
    /**
     * When non-null, a kind-7 projectile aims at this actor instead of at the player.
     */
    Actor targetActor;
    int[] collisionBox;
    /**
     * Rectangle that type 40 tests the player's and the companion's positions against.
     */
    int[] activationArea;
    /**
     * Set to 1 on the targets of a params[0] == 21 trigger and on the player inside a params[2] ==
     * 13 area. That area sets it back to 0 only while it is still the player's ownerActor.
     */
    private int linkedFlag;
    /**
     * Moved to 70 along with flag 512 (and back to 20 for the player when the flag is cleared).
     * Params[2] == 36 areas copy params[14] into it.
     */
    int layer;
    /**
     * Main animation. It is advanced each update unless flag 536870912 is set. Projectile state 4
     * fades its sprite instance.
     */
    AnimationPlayer animation;
    /**
     * Extra animation layers. Each one present is advanced with the same frameTime as the main
     * animation.
     */
    AnimationPlayer animationLayer1;
    AnimationPlayer animationLayer2;
    AnimationPlayer animationLayer3;
    /**
     * Ticked before the type behaviour and set to null as soon as isAlive reports false, so a
     * finished effect is never updated again.
     */
    TimedEffect effect;
    /**
     * Key that params[0] == 34 triggers compare with their link keys. For type-11 candidates,
     * params[6] is compared instead.
     */
    int linkId;
    /**
     * Area an actor is attached to. Type-104 areas with params[2] 11 or 21 set it on actors inside
     * and clear it only if it still points at them.
     */
    Actor linkedActor;
    /**
     * Cached result of findActor(params[15]) for params[2] == 34 areas. It is always switched
     * opposite to ownerActor.
     */
    Actor auxActor;
    /**
     * For projectiles, the shooter; its type (20 or 22) decides what kind 7 spawns at the end of
     * flight. Params[2] 34 and 36 areas use it to cache findActor(params[16]), and params[2] == 13
     * areas set it on the player.
     */
    Actor ownerActor;
    /**
     * Four-value area passed to contains and overlaps. The hint position below is ((bounds[0] +
     * bounds[2]) >> 1, (bounds[1] + bounds[3]) >> 1), and setAreaType takes all four values.
     */
    int[] bounds = new int[4];

    /** Per-frame update: advances animations and runs the behaviour of this actor's type. */
    void update(boolean checkVisibility) {
        // These two calls run before the cutscene and visibility tests, so they happen even for
        // actors whose behaviour is skipped further down.
        preUpdate();
        updateAttachments();
        // The step is divided by slowMotionFactor during slow motion; for example, 60 with factor
        // 2 gives 30. Integer division turns a step smaller than the factor into 0, which leaves
        // the animations still for that update.
        int frameTime = GLLib.wS;
        if (GameWorld.slowMotion) {
            frameTime /= GameWorld.slowMotionFactor;
        }
        // IsAnimated gates all four players. Flag 536870912 holds back only the main animation,
        // while the three layers keep advancing.
        if (isAnimated()) {
            if (!hasFlag(536870912) && animation != null) {
                animation.update(frameTime);
            }
            if (animationLayer1 != null) {
                animationLayer1.update(frameTime);
            }
            if (animationLayer2 != null) {
                animationLayer2.update(frameTime);
            }
            if (animationLayer3 != null) {
                animationLayer3.update(frameTime);
            }
        }
        // Behaviour runs unless a cutscene is active and this actor both has properties bit 4 and
        // is not of type 103, 33, 14 or 7. Animations above still advance for frozen actors.
        if (GameWorld.cutscene == null || !GameWorld.cutscene.isActive() || type == 103 || type == 33 || type == 14
                || type == 7 || (properties & 4) == 0) {
            // The effect is ticked before the type behaviour, so a behaviour that destroys the
            // actor still sees the effect updated this frame.
            if (effect != null) {
                effect.update();
                if (!effect.isAlive()) {
                    effect = null;
                }
            }
            // With checkVisibility true, actors outside isInView skip their behaviour. Flag 64
            // skips it in every case. Animations and the effect have already run for these actors.
            if ((!checkVisibility || isInView()) && !hasFlag(64)) {
                // The label lets the nested trigger switches below leave the whole type switch at
                // once with break dispatch.
                dispatch: switch (type) {
                    case -1:
                        destroy();
                        break;
                    case 1:
                        updateType1();
                        break;
                    case 2:
                        // Kinds 0, 1 and 3 to 29 share the state machine below. Kind 2 and any
                        // other value fall to default and do nothing here.
                        switch (params[0]) {
                            case 0:
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                                switch (state) {
                                    // State 0 lasts a single update. It records the start or
                                    // target point and moves to state 1 without changing the
                                    // position.
                                    case 0:
                                        // Kind 7 builds a three-point arc. The start is
                                        // params[1..2] shifted left by 8, and the end is 6144
                                        // above the target actor, or the player when there is
                                        // none. The middle point lies halfway along x and 6144
                                        // beyond the smaller y of start and end. For example, with
                                        // params[25] 10000 and params[6] 8000, params[27] is 8000
                                        // - 6144 = 1856.
                                        if (params[0] == 7) {
                                            params[24] = params[1] << 8;
                                            params[25] = params[2] << 8;
                                            if (targetActor != null) {
                                                params[5] = targetActor.posX;
                                                params[6] = targetActor.posY - 6144;
                                            } else {
                                                params[5] = GameWorld.player.posX;
                                                params[6] = GameWorld.player.posY - 6144;
                                            }
                                            // Params[28] holds the straight-line distance, which
                                            // scales the arc progress in state 1. Params[29] is
                                            // the progress counter and starts at 15.
                                            params[28] = GameWorld.distance(params[24], params[25], params[5], params[6]);
                                            params[29] = 15;
                                            params[26] = (params[24] + params[5]) / 2;
                                            params[27] = (params[25] < params[6] ? params[25] : params[6]) - 6144;
                                        } else {
                                            // Other kinds start their trailing point params[5..6]
                                            // at the current position. The moving code below drags
                                            // that point along.
                                            params[5] = posX;
                                            params[6] = posY;
                                        }
                                        state = 1;
                                        // State 0 also advances params[10] and params[11] once, so
                                        // these counters lead the position by one step.
                                        params[10] += params[12] / GameWorld.slowMotionFactor;
                                        params[11] += params[13] / GameWorld.slowMotionFactor;
                                        break;
                                    case 1:
                                        // Flag 1024 calls destroy, but the rest of this state
                                        // still runs within the same call.
                                        if (hasFlag(1024)) {
                                            destroy();
                                        }
                                        // Kind 24 sets speed 1024 and calls launch on every
                                        // update. It does not break, so it still goes through the
                                        // off-view test and the end check below.
                                        if (params[0] == 24) {
                                            speed = 1024;
                                            launch();
                                        } else if (params[0] == 7) {
                                            // follow a curve from the start point through the apex to the target
                                            GLLib.b(GameWorld.toScreenX(params[24]), GameWorld.toScreenY(params[25]),
                                                    GameWorld.toScreenX(params[26]), GameWorld.toScreenY(params[27]),
                                                    GameWorld.toScreenX(params[5]), GameWorld.toScreenY(params[6]),
                                                    params[29] * GLLib.xd / params[28]);
                                            nextX = GLLib.xf;
                                            nextY = GLLib.xg;
                                            applyMovement();
                                            // Params[29] grows by 15 per update against the fixed
                                            // distance params[28], so the last argument above
                                            // rises linearly. Params[29] reaches params[28] after
                                            // about params[28] / 15 updates, for example 200
                                            // updates for a distance of 3000.
                                            params[29] += 15;
                                            // The arc ends once the projectile is within 15 units
                                            // of the end point and its y is at least the end y.
                                            // With an owner of type 20 it goes to state 2, where a
                                            // type-9 actor is spawned. Otherwise it is destroyed
                                            // at once, and state 2's spawns never happen.
                                            if (GameWorld.distance(posX, posY, params[5], params[6]) <= 15 && posY >= params[6]) {
                                                if (ownerActor != null && ownerActor.type == 20) {
                                                    state = 2;
                                                } else {
                                                    destroy();
                                                }
                                            }
                                            break;
                                        }
                                        // Kinds outside the list 17, 18, 21, 11, 1, 28 and 29 end
                                        // when they leave the view rectangle widened by 4096 on
                                        // every side. They go to state 2 with params[19] cleared
                                        // and skip the movement below.
                                        if (params[0] != 17 && params[0] != 18 && params[0] != 21 && params[0] != 11 && params[0] != 1
                                                && params[0] != 28 && params[0] != 29 && !GameWorld.isInside(posX, posY,
                                                GameWorld.viewBounds[0] - 4096, GameWorld.viewBounds[1] - 4096,
                                                GameWorld.viewBounds[2] + 4096, GameWorld.viewBounds[3] + 4096)) {
                                            params[19] = 0;
                                            // Kind 23 is pinned to the view edge instead. It goes
                                            // to the right edge if its start x params[1] is below
                                            // its current coarse x, otherwise to the left edge,
                                            // and params[19] is set to 1.
                                            if (params[0] == 23) {
                                                if (params[1] < posX >> 8) {
                                                    posX = GameWorld.viewBounds[2];
                                                } else {
                                                    posX = GameWorld.viewBounds[0];
                                                }
                                                params[19] = 1;
                                            }
                                            state = 2;
                                            break;
                                        }
                                        // The velocity in params[3..4] and the counter rates in
                                        // params[12..13] are all divided by the slow-motion
                                        // factor. With factor 1 they apply unchanged; with factor
                                        // 2, a velocity of 300 moves 150 per update.
                                        posX += params[3] / GameWorld.slowMotionFactor;
                                        posY += params[4] / GameWorld.slowMotionFactor;
                                        params[10] += params[12] / GameWorld.slowMotionFactor;
                                        params[11] += params[13] / GameWorld.slowMotionFactor;
                                        params[8] += params[12] / GameWorld.slowMotionFactor;
                                        params[9] += params[13] / GameWorld.slowMotionFactor;
                                        posZ -= 256 / GameWorld.slowMotionFactor;
                                        // The trailing point stays still until the projectile is
                                        // more than 70 away. From then on it moves with the same
                                        // velocity, so the gap holds at about 70.
                                        if (GameWorld.distance(posX, posY, params[5], params[6]) > 70) {
                                            params[5] += params[3] / GameWorld.slowMotionFactor;
                                            params[6] += params[4] / GameWorld.slowMotionFactor;
                                        }
                                        // Kind 12 has a range of 80 from its start point
                                        // params[1..2]. Beyond that range it is moved to 0,0 and
                                        // sent to state 2. It always breaks here, so the end
                                        // checks below never apply to it.
                                        if (params[0] == 12) {
                                            if (GameWorld.distance(params[1] << 8, params[2] << 8, posX, posY) >= 80) {
                                                posX = 0;
                                                posY = 0;
                                                params[19] = 0;
                                                state = 2;
                                            }
                                            break;
                                        }
                                        // Kinds 15, 17 and 18 end when posY reaches params[18] and
                                        // snap to (params[17], params[18]). Kind 22 ends beyond 80
                                        // from its start. Kind 24 ends once posY is at or below
                                        // params[18] and snaps its y there.
                                        if (params[0] != 15 && params[0] != 17 && params[0] != 18) {
                                            if (params[0] == 22) {
                                                if (GameWorld.distance(params[1] << 8, params[2] << 8, posX, posY) > 80) {
                                                    params[19] = 0;
                                                    state = 2;
                                                }
                                                break;
                                            }
                                            if (params[0] == 24 && posY <= params[18]) {
                                                state = 2;
                                                posY = params[18];
                                            }
                                            break;
                                        }
                                        if (posY >= params[18]) {
                                            state = 2;
                                            posX = params[17];
                                            posY = params[18];
                                        }
                                        break;
                                    case 2:
                                        // Unless property 0x10000 is set, the projectile is
                                        // destroyed here and may leave something behind. With the
                                        // bit set it stays in state 2, and nothing happens on
                                        // later updates.
                                        if ((properties & 0x10000) == 0) {
                                            destroy();
                                            switch (params[0]) {
                                                case 3:
                                                case 4:
                                                case 5:
                                                    {
                                                        // Kind 3 spawns type 25 with subtype 0 and animation
                                                        // 1; kinds 4 and 5 use subtype 3 and animation 4.
                                                        // Each spawn gets params[3] = 100 and flag 2048, and
                                                        // params[11] is 1 for kind 5 and 4 for the other
                                                        // two.
                                                        int spawnSubtype = params[0] != 4 && params[0] != 5 ? 0 : 3;
                                                        Actor spawned = GameWorld.spawnActor(posX, posY, 25, spawnSubtype);
                                                        Sprite sprite = GameWorld.sprites[25];
                                                        int animationId = params[0] != 4 && params[0] != 5 ? 1 : 4;
                                                        spawned.animationLayer1 = spawned.createAnimation(sprite, spawned.animationLayer1, animationId, -1);
                                                        spawned.params[3] = 100;
                                                        spawned.setFlag(2048);
                                                        // A spawn whose getAreaType is 12 also gets flag 512
                                                        // and layer 70, the same pair that params[2] == 32
                                                        // areas give the player.
                                                        if (spawned.getAreaType() == 12) {
                                                            spawned.setFlag(512);
                                                            spawned.layer = 70;
                                                        }
                                                        if (params[0] == 5) {
                                                            spawned.params[11] = 1;
                                                        } else {
                                                            spawned.params[11] = 4;
                                                        }
                                                        // The screen shakes and sound 17 plays only when
                                                        // isOnScreen(3) is true, so impacts out of view stay
                                                        // silent.
                                                        if (isOnScreen(3)) {
                                                            GameWorld.shakeScreen(10, 10, 16);
                                                            GameWorld.playSound(17);
                                                        }
                                                        break;
                                                    }
                                                case 7:
                                                    // When the shooter is type 22, a type-9 subtype-16
                                                    // actor is placed at the player's position one unit
                                                    // lower on y. Only if that spawn succeeds is the
                                                    // player hidden and stopped.
                                                    if (ownerActor != null && ownerActor.type == 22) {
                                                        Actor spawned = GameWorld.spawnActor(GameWorld.player.posX, GameWorld.player.posY + 1, 9, 16);
                                                        if (spawned != null) {
                                                            spawned.layer = GameWorld.player.layer;
                                                            GameWorld.player.setHidden(true);
                                                            GameWorld.player.stopActions();
                                                        }
                                                        break;
                                                    }
                                                    // When the shooter is type 20, a type-9 subtype-37
                                                    // actor appears at the end point, one layer below
                                                    // the player.
                                                    if (ownerActor != null && ownerActor.type == 20) {
                                                        Actor spawned = GameWorld.spawnActor(params[5], params[6], 9, 37);
                                                        if (spawned != null) {
                                                            spawned.layer = GameWorld.player.layer - 1;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    // State 4 fades the sprite by params[7], 20 less on each
                                    // update, then hands over to state 2. Starting at 100, it
                                    // fades through 100, 80, 60, 40 and 20, and the sixth update
                                    // switches state.
                                    case 4:
                                        animation.getSpriteInstance().setBlendMode(0, 1);
                                        if (params[7] <= 0) {
                                            state = 2;
                                            break;
                                        }
                                        GameWorld.applyFade(animation.getSpriteInstance(), 0, params[7]);
                                        params[7] -= 20;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        updateType4();
                        break;
                    case 5:
                        switch (state) {
                            case 0:
                            case 1:
                                // Type 5 is removed once its main animation has finished, in state
                                // 0 or 1. Only a state-0 instance lowers
                                // GameWorld.activeEffectCount when it goes.
                                if (animation != null && animation.isFinished()) {
                                    destroy();
                                    if (state == 0) {
                                        GameWorld.activeEffectCount--;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        updateType6();
                        break;
                    case 7:
                        updateType7();
                        break;
                    case 9:
                        updateType9();
                        break;
                    case 11:
                        updateType11();
                        break;
                    case 12:
                        updateType12();
                        break;
                    case 13:
                        updateType13();
                        break;
                    case 14:
                        updateType14();
                        break;
                    case 15:
                        updateType15();
                        break;
                    case 16:
                        updateType16();
                        break;
                    case 19:
                        updateType19();
                        break;
                    case 20:
                        updateType20();
                        break;
                    case 22:
                        updateType22();
                        break;
                    case 23:
                        updateType23();
                        break;
                    case 24:
                        updateType24();
                        break;
                    case 26:
                        updateType26();
                        break;
                    case 31:
                        // Calls GLLib.aP once for every slot among the first trackedCount entries
                        // of trackedActors that holds this actor, so a duplicate entry calls it
                        // twice.
                        for (int i = 0; i < GameWorld.trackedCount; i++) {
                            if (GameWorld.trackedActors[i] == this) {
                                GLLib.aP();
                            }
                        }
                        break;
                    case 36:
                        updateType36();
                        break;
                    case 37:
                        updateType37();
                        break;
                    case 39:
                        updateType39();
                        break;
                    case 40:
                        {
                            // The companion may be null. States 1 and 3 then judge by the player's
                            // position alone.
                            Actor companion = GameWorld.findCompanion();
                            prepareInteraction();
                            switch (state) {
                                // The cycle runs 0, 1, 2, 3, 4 and back to 1. It enters from state
                                // 1, waits for phase 1, waits until everyone has left, waits for
                                // phase 2, and then rearms.
                                case 0:
                                    waitForActivation();
                                    break;
                                case 1:
                                    // Entry counts when either the player or the companion stands
                                    // inside activationArea. While neither does, the cycle stays
                                    // in state 1.
                                    if (!GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, activationArea)
                                            && (companion == null || !GameWorld.contains(companion.posX, companion.posY, activationArea))) {
                                        break;
                                    }
                                    switch (params[1]) {
                                        // With params[1] at 0, entering is enough. With params[1]
                                        // at 1, hint 127 is shown at the centre of bounds and key
                                        // mask 16416 must be pressed.
                                        case 0:
                                            changeState(2);
                                            break;
                                        case 1:
                                            showHint(127, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
                                            if (GameWorld.isKeyPressed(16416)) {
                                                onInteract();
                                                // Clearing params[1] after the first interaction
                                                // means later cycles advance on entry alone, without
                                                // the hint or key.
                                                params[1] = 0;
                                                changeState(2);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    if (isPhaseComplete(1)) {
                                        changeState(3);
                                    }
                                    break;
                                case 3:
                                    // Without a companion, only the player has to be outside. With
                                    // a companion, both must be outside before state 4.
                                    if (companion == null && !GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, activationArea)
                                            || companion != null && !GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, activationArea)
                                            && !GameWorld.contains(companion.posX, companion.posY, activationArea)) {
                                        changeState(4);
                                    }
                                    break;
                                case 4:
                                    if (isPhaseComplete(2)) {
                                        changeState(1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 41:
                        updateType41();
                        break;
                    case 43:
                        updateType43();
                        break;
                    case 100:
                        {
                            // trigger: watches up to three source actors and acts on up to three target actors
                            Actor[] sources = new Actor[3];
                            Actor[] targets = new Actor[3];
                            int found = 0;
                            for (int i = 0; i < 3; i++) {
                                // For params[0] == 34, the source slot holds a link key instead of
                                // an id. A key of -1 leaves the slot empty, and the first actor in
                                // GameWorld.actors whose key matches wins.
                                if (params[0] == 34) {
                                    int linkKey = params[i + 3];
                                    Actor source;
                                    // Break search keeps the actor just found. Running off the end
                                    // of the loop, or a key of -1, reaches the null assignment
                                    // instead.
                                    search: {
                                        if (linkKey != -1) {
                                            for (int j = 0; j < GameWorld.actorCount; j++) {
                                                source = GameWorld.actors[j];
                                                if (source != null) {
                                                    if (source.type == 11) {
                                                        if (source.params[6] == linkKey) {
                                                            break search;
                                                        }
                                                    } else if (source.linkId == linkKey) {
                                                        break search;
                                                    }
                                                }
                                            }
                                        }
                                        source = null;
                                    }
                                    sources[i] = source;
                                } else if (params[i + 3] >= 0) {
                                    sources[i] = GameWorld.findActor(params[i + 3]);
                                }
                                if (params[i + 6] >= 0) {
                                    targets[i] = GameWorld.findActor(params[i + 6]);
                                }
                                // Found becomes 1 as soon as any slot has a source or a target.
                                if (sources[i] != null || targets[i] != null) {
                                    found = 1;
                                }
                            }
                            // With nothing found, the trigger does nothing this update. Conditions
                            // 6 and 22 are exempt because they act without any linked actor being
                            // present.
                            if (found == 0 && params[0] != 6 && params[0] != 22) {
                                break;
                            }
                            // Break dispatch leaves the trigger alive unless its case called
                            // destroy itself. Break action, and the plain break in case 34, drop
                            // to the destroy after this switch, so those conditions fire once.
                            action: switch (params[0]) {
                                case 0:
                                    // Conditions 0 and 1 pair each triggered source with the
                                    // target in its own slot. They never destroy the trigger, so
                                    // turnOn or turnOff repeats on every update while the source
                                    // stays triggered.
                                    for (int i = 0; i < 3; i++) {
                                        if (sources[i] != null && sources[i].isTriggered() && targets[i] != null) {
                                            targets[i].turnOn();
                                        }
                                    }
                                    break dispatch;
                                case 1:
                                    for (int i = 0; i < 3; i++) {
                                        if (sources[i] != null && sources[i].isTriggered() && targets[i] != null) {
                                            targets[i].turnOff();
                                        }
                                    }
                                    break dispatch;
                                case 2:
                                    // For conditions 2 and 3, an empty source slot counts as met,
                                    // so a target with no source is switched on the trigger's
                                    // first update. Targets whose source is alive are left alone.
                                    for (int i = 0; i < 3; i++) {
                                        if (sources[i] == null) {
                                            if (targets[i] != null) {
                                                targets[i].turnOn();
                                            }
                                        } else if (isDead(sources[i]) && targets[i] != null) {
                                            targets[i].turnOn();
                                        }
                                    }
                                    break dispatch;
                                case 3:
                                    for (int i = 0; i < 3; i++) {
                                        if (sources[i] == null) {
                                            if (targets[i] != null) {
                                                targets[i].turnOff();
                                            }
                                        } else if (isDead(sources[i]) && targets[i] != null) {
                                            targets[i].turnOff();
                                        }
                                    }
                                    break dispatch;
                                case 4:
                                    // The player must be reachable, stand inside bounds and not be
                                    // in state 94. Then every target is turned on and the trigger
                                    // removes itself.
                                    if (canReach(this, GameWorld.player) && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)
                                            && GameWorld.player.state != 94) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                targets[i].turnOn();
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 5:
                                    // Like condition 4, but it tests bounds against the player's
                                    // collision box and turns the targets off.
                                    if (canReach(this, GameWorld.player) && GameWorld.overlaps(bounds, GameWorld.player.collisionBox)) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                targets[i].turnOff();
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 6:
                                    // The timer runs only when no dialog and no menu is open, or
                                    // while watchedActor is in state 2 with no event running. The
                                    // && skips the subtraction whenever that first part is false.
                                    if ((!GameWorld.isDialogOpen() && !GameWorld.isMenuOpen()
                                            || watchedActor != null && watchedActor.state == 2 && !GameWorld.eventRunning)
                                            && (triggerTimer -= GLLib.wS) < 0) {
                                        triggerTimer = 0;
                                    }
                                    // On firing, the trigger is destroyed first and then turns on
                                    // every target.
                                    if (triggerTimer <= 0) {
                                        destroy();
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                targets[i].turnOn();
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 7:
                                    // Fires on every update while all three ammo counts are zero
                                    // or below, and is never destroyed.
                                    if (GameWorld.player.getPrimaryAmmo() <= 0 && GameWorld.player.getSecondaryAmmo() <= 0
                                            && GameWorld.player.getSpecialAmmo() <= 0) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                targets[i].turnOn();
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 8:
                                    // Any live source blocks the trigger for this update. Once
                                    // every present source is dead, all targets switch and the
                                    // trigger goes.
                                    for (int i = 0; i < 3; i++) {
                                        if (sources[i] != null && !isDead(sources[i])) {
                                            break dispatch;
                                        }
                                    }
                                    for (int i = 0; i < 3; i++) {
                                        if (targets[i] != null) {
                                            targets[i].turnOn();
                                        }
                                    }
                                    destroy();
                                    break dispatch;
                                case 9:
                                    for (int i = 0; i < 3; i++) {
                                        if (sources[i] != null && !isDead(sources[i])) {
                                            break dispatch;
                                        }
                                    }
                                    for (int i = 0; i < 3; i++) {
                                        if (targets[i] != null) {
                                            targets[i].turnOff();
                                        }
                                    }
                                    destroy();
                                    break dispatch;
                                case 10:
                                    // Fires when the player's params[4] is at most one fifth of
                                    // params[3]. With params[3] at 99, the limit is 19 because of
                                    // integer division.
                                    if (GameWorld.player.params[4] <= GameWorld.player.params[3] / 5) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                targets[i].turnOn();
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 11:
                                case 13:
                                case 14:
                                    // Only the first non-null target gets startEvent. Break action
                                    // then destroys the trigger, so the event starts once.
                                    if (GameWorld.overlaps(bounds, GameWorld.player.bounds)) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                GameWorld.startEvent(targets[i], 0);
                                                break action;
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 12:
                                    // Slots are checked in order. The first slot whose source is
                                    // empty or cleared and that has a target starts its event, and
                                    // the trigger is then destroyed.
                                    for (int i = 0; i < 3; i++) {
                                        if (sources[i] == null) {
                                            if (targets[i] != null) {
                                                GameWorld.startEvent(targets[i], 0);
                                                break action;
                                            }
                                        } else if (isCleared(sources[i]) && targets[i] != null) {
                                            GameWorld.startEvent(targets[i], 0);
                                            break action;
                                        }
                                    }
                                    break dispatch;
                                case 21:
                                    // On contact, every target gets linkedFlag 1 and layer 70, and
                                    // the trigger is removed.
                                    if (canReach(this, GameWorld.player) && GameWorld.overlaps(bounds, GameWorld.player.bounds)) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                Actor target = targets[i];
                                                target.linkedFlag = 1;
                                                target.layer = 70;
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 23:
                                    {
                                        int allReady = 1;
                                        // Sources absent from their slots do not hold the sequence
                                        // back. Only present sources that are not in state 4 reset
                                        // allReady.
                                        for (int i = 0; i < 3; i++) {
                                            if (sources[i] != null && sources[i].state != 4) {
                                                allReady = 0;
                                            }
                                        }
                                        // The && means sequenceDelay drops by GLLib.wS only on
                                        // updates where every present source is ready.
                                        if (allReady != 0 && (sequenceDelay -= GLLib.wS) <= 0) {
                                            for (int i = 0; i < 3; i++) {
                                                if (sources[i] != null) {
                                                    sources[i].destroy();
                                                }
                                            }
                                            destroy();
                                            targets[0].turnOn();
                                            GameWorld.eventLocked = false;
                                        }
                                        break dispatch;
                                    }
                                case 24:
                                    {
                                        // Turns on every target on each update in which all
                                        // present sources report isTriggered. The trigger stays,
                                        // so this repeats.
                                        int allTriggered = 1;
                                        for (int i = 0; i < 3; i++) {
                                            if (sources[i] != null && !sources[i].isTriggered()) {
                                                allTriggered = 0;
                                            }
                                        }
                                        for (int i = 0; i < 3; i++) {
                                            if (allTriggered != 0 && targets[i] != null) {
                                                targets[i].turnOn();
                                            }
                                        }
                                        break dispatch;
                                    }
                                case 25:
                                    // Conditions 25 and 26 share the reachable-and-inside test.
                                    // They either destroy the targets or set property bit 0x10 on
                                    // them, and then remove the trigger.
                                    if (canReach(this, GameWorld.player) && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                targets[i].destroy();
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 26:
                                    if (canReach(this, GameWorld.player) && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                        for (int i = 0; i < 3; i++) {
                                            if (targets[i] != null) {
                                                targets[i].properties |= 0x10;
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 27:
                                    {
                                        int allInside = 1;
                                        // Every present source must be reachable and inside
                                        // bounds; empty slots count as inside. Then the targets
                                        // are turned on and the trigger is destroyed.
                                        for (int i = 0; i < 3; i++) {
                                            if (sources[i] != null && (!canReach(this, sources[i])
                                                    || !GameWorld.contains(sources[i].posX, sources[i].posY, bounds))) {
                                                allInside = 0;
                                            }
                                        }
                                        if (allInside != 0) {
                                            for (int i = 0; i < 3; i++) {
                                                if (targets[i] != null) {
                                                    targets[i].turnOn();
                                                }
                                            }
                                            destroy();
                                        }
                                        break dispatch;
                                    }
                                case 28:
                                    {
                                        // A single source reporting hasBeenHit is enough.
                                        // Condition 28 then turns the targets on, and condition 29
                                        // destroys them.
                                        int anyHit = 0;
                                        for (int i = 0; i < 3; i++) {
                                            if (sources[i] != null && sources[i].hasBeenHit()) {
                                                anyHit = 1;
                                            }
                                        }
                                        if (anyHit != 0) {
                                            for (int i = 0; i < 3; i++) {
                                                if (targets[i] != null) {
                                                    targets[i].turnOn();
                                                }
                                            }
                                            destroy();
                                        }
                                        break dispatch;
                                    }
                                case 29:
                                    {
                                        int anyHit = 0;
                                        for (int i = 0; i < 3; i++) {
                                            if (sources[i] != null && sources[i].hasBeenHit()) {
                                                anyHit = 1;
                                            }
                                        }
                                        if (anyHit != 0) {
                                            for (int i = 0; i < 3; i++) {
                                                if (targets[i] != null) {
                                                    targets[i].destroy();
                                                }
                                            }
                                            destroy();
                                        }
                                        break dispatch;
                                    }
                                case 34:
                                    {
                                        int anyInside = 0;
                                        for (int i = 0; i < 3; i++) {
                                            if (sources[i] != null) {
                                                // For a type-20 source, the actor found by
                                                // findLinkedActor(params[6]) is checked first. The
                                                // source itself counts only if it is occupied,
                                                // reachable and inside. Sources of other types need
                                                // only be reachable and inside.
                                                if (sources[i].type == 20) {
                                                    Actor linked = findLinkedActor(sources[i].params[6]);
                                                    if (linked != null && linked.isOccupied() && canReach(this, linked)
                                                            && GameWorld.contains(linked.posX, linked.posY, bounds)) {
                                                        anyInside = 1;
                                                    } else if (canReach(this, sources[i]) && sources[i].isOccupied()
                                                            && GameWorld.contains(sources[i].posX, sources[i].posY, bounds)) {
                                                        anyInside = 1;
                                                    }
                                                } else if (canReach(this, sources[i])
                                                        && GameWorld.contains(sources[i].posX, sources[i].posY, bounds)) {
                                                    anyInside = 1;
                                                }
                                            }
                                        }
                                        if (anyInside != 0) {
                                            for (int i = 0; i < 3; i++) {
                                                if (targets[i] != null) {
                                                    targets[i].turnOn();
                                                }
                                            }
                                            // This plain break leaves the condition switch rather
                                            // than dispatch, so it reaches the destroy below and
                                            // the trigger fires once.
                                            break;
                                        }
                                        break dispatch;
                                    }
                                default:
                                    break dispatch;
                            }
                            // Only break action and the plain break in condition 34 reach this
                            // line.
                            destroy();
                            break;
                        }
                    case 101:
                        updateType101();
                        break;
                    case 103:
                        updateType103();
                        break;
                    case 104:
                        // Type 104 is an area whose action params[2] selects. Most actions test
                        // the player against bounds on every update.
                        switch (params[2]) {
                            case 3:
                                if (GameWorld.overlaps(GameWorld.player.collisionBox, bounds)) {
                                    // Params[3] == 1 sets the next level from params[6] and the
                                    // spawn point from params[8]; any other value completes the
                                    // level. Destroying the area makes it fire once.
                                    if (params[3] == 1) {
                                        GameWorld.setNextLevel(params[6]);
                                        GameWorld.setSpawnPoint(params[8]);
                                    } else {
                                        GameWorld.completeLevel();
                                    }
                                    destroy();
                                }
                                break;
                            case 4:
                                // While params[9] differs from params[8], params[9] drops by one
                                // per update and triggers the ending at 0 or below. For example,
                                // with both at 2 and counterFlag set, params[8] becomes 3,
                                // params[9] then falls to 1 and 0, and the ending fires.
                                if (params[9] != params[8]) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        GameWorld.triggerEnding();
                                        destroy();
                                    }
                                    break;
                                }
                                if (counterFlag != 0) {
                                    params[8]++;
                                }
                                break;
                            case 5:
                                // Sets bit params[10] in both flag words; for example, params[10]
                                // = 3 ORs in 8. Java masks int shift counts to five bits, so 35
                                // sets the same bit as 3.
                                if (GameWorld.overlaps(GameWorld.player.bounds, bounds)) {
                                    GameWorld.player.collectedItem = true;
                                    GameWorld.collectedFlags |= 1 << params[10];
                                    GameWorld.sessionFlags |= 1 << params[10];
                                    destroy();
                                }
                                break;
                            case 6:
                                if (GameWorld.overlaps(GameWorld.player.collisionBox, bounds)) {
                                    GameWorld.setControlLocked(params[3] == 1);
                                    destroy();
                                }
                                break;
                            case 7:
                                // Sets or clears the player's interactTarget on every update
                                // regardless of the player's position. Flag 65536 suspends this.
                                if (!hasFlag(65536)) {
                                    if (params[3] == 1) {
                                        GameWorld.player.interactTarget = this;
                                    } else {
                                        GameWorld.player.interactTarget = null;
                                    }
                                }
                                break;
                            case 10:
                                // Writes 1 or -1 into the player's params[1] on every update, so
                                // when several such areas exist, the one updated last in the frame
                                // decides.
                                if (canReach(this, GameWorld.player) && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    GameWorld.player.params[1] = 1;
                                    break;
                                }
                                GameWorld.player.params[1] = -1;
                                break;
                            case 11:
                                // Catches the player inside. The area's angle comes from params[7]
                                // and is copied to the player unless the player is in state 5, and
                                // running, movement and animation are reset.
                                if (canReach(this, GameWorld.player) && !GameWorld.player.isDying() && !GameWorld.player.isBusy()
                                        && GameWorld.player.state != 24 && !GameWorld.player.isBusy()
                                        && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    angle = GLLib.P(params[7]);
                                    if (GameWorld.player.state != 5) {
                                        GameWorld.player.angle = angle;
                                    }
                                    GameWorld.player.setRunning(false);
                                    GameWorld.player.stopMovement();
                                    GameWorld.player.resetAnimation();
                                    GameWorld.player.linkedActor = this;
                                } else if (GameWorld.player.linkedActor == this) {
                                    GameWorld.player.linkedActor = null;
                                }
                                // Scans every actor each update. Live type-1 actors, type-15
                                // actors and type-7 actors that are airborne or carried are linked
                                // when reachable and inside; any other actor still linked here is
                                // released.
                                for (int i = 0; i < GameWorld.actorCount; i++) {
                                    Actor other = GameWorld.actors[i];
                                    if (other.type == 1 && !isDead(other) && canReach(this, other)
                                            && GameWorld.contains(other.posX, other.posY, bounds)) {
                                        other.linkedActor = this;
                                    } else if (other.type == 15 && canReach(this, other) && GameWorld.contains(other.posX, other.posY, bounds)) {
                                        other.linkedActor = this;
                                    } else if (other.type == 7 && canReach(this, other) && (other.isAirborne() || other.isCarried())
                                            && GameWorld.contains(other.posX, other.posY, bounds)) {
                                        other.linkedActor = this;
                                    } else if (other.linkedActor == this) {
                                        other.linkedActor = null;
                                    }
                                }
                                break;
                            case 12:
                                // Neither zone value is reset on leaving. The partner's entry also
                                // calls switchTo(params[16], false) on every update while inside.
                                if (canReach(this, GameWorld.player) && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    playerZoneValue = params[3];
                                }
                                if (canReach(this, GameWorld.partner) && GameWorld.contains(GameWorld.partner.posX, GameWorld.partner.posY, bounds)) {
                                    partnerZoneValue = params[3];
                                    switchTo(params[16], false);
                                }
                                break;
                            case 13:
                                if (canReach(this, GameWorld.player) && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    ((Actor) GameWorld.player).linkedFlag = 1;
                                    GameWorld.player.ownerActor = this;
                                    break;
                                }
                                if (this == GameWorld.player.ownerActor) {
                                    ((Actor) GameWorld.player).linkedFlag = 0;
                                }
                                break;
                            case 14:
                                if (GameWorld.overlaps(bounds, GameWorld.player.collisionBox)) {
                                    // Hits the player for 40 on every update of overlap. The hurt
                                    // timer is refreshed to 16 only once it has run out.
                                    hit(GameWorld.player, 40, 0, 0, 0, -1);
                                    if (GameWorld.player.hurtTimer <= 0) {
                                        GameWorld.player.hurtTimer = 16;
                                    }
                                    GameWorld.flashScreen(8, 85, 90);
                                }
                                break;
                            case 15:
                                updateTrigger15();
                                break;
                            case 18:
                                // The zone changes only when the player stands in a different zone
                                // from params[15]. An id findZone cannot resolve leaves the
                                // current zone as it is.
                                if (canReach(this, GameWorld.player) && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)
                                        && (GameWorld.currentZone == null || GameWorld.currentZone.id != params[15])) {
                                    Zone zone = findZone(params[15]);
                                    if (zone != null) {
                                        GameWorld.currentZone = zone;
                                    }
                                }
                                break;
                            case 19:
                                // The state check keeps the player from being put into state 74
                                // again on every update while overlapping.
                                if (GameWorld.player.state != 74 && GameWorld.overlaps(bounds, GameWorld.player.bounds)) {
                                    GameWorld.player.setState(74);
                                }
                                break;
                            case 20:
                                // Projectiles inside bounds that are not yet in state 2 and are
                                // not kinds 7, 20, 21 or 28 go to state 2. Their own next update
                                // then destroys them, unless property 0x10000 is set. A type-3
                                // actor with subtype 11 or 12 is spawned next to each one.
                                triggerEffect(3);
                                for (int i = 0; i < GameWorld.projectileCount; i++) {
                                    Actor projectile = GameWorld.projectiles[i];
                                    if (projectile != null && projectile.state != 2 && projectile.params[0] != 28 && projectile.params[0] != 20
                                            && projectile.params[0] != 21 && GameWorld.isActorInArea(projectile, bounds)
                                            && projectile.params[0] != 7) {
                                        projectile.state = 2;
                                        GameWorld.spawnActor(projectile.posX + GLLib.A(-2048, 2048), projectile.posY + GLLib.A(-2048, 2048), 3,
                                                GameWorld.randomRange(11, 12));
                                    }
                                }
                                break;
                            case 21:
                                // While the player is in state 74 or 24, this area neither catches
                                // nor releases them. On leaving, a player still linked here goes
                                // to state 2, is unlinked and sets exitFlag.
                                if (GameWorld.player.state != 74 && GameWorld.player.state != 24) {
                                    if (GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                        if (!GameWorld.player.isClimbing()) {
                                            GameWorld.player.setState(15);
                                        }
                                        GameWorld.player.linkedActor = this;
                                    } else if (GameWorld.player.linkedActor == this) {
                                        GameWorld.player.setState(2);
                                        GameWorld.player.linkedActor = null;
                                        GameWorld.exitFlag = 1;
                                    }
                                }
                                break;
                            case 22:
                                updateTrigger22();
                                break;
                            case 26:
                                {
                                    int areaType = params[6];
                                    // Applies area type params[6] to the bounds rectangle only
                                    // when it differs from the current one, then removes itself.
                                    // Type 2 also puts a player who is inside into state 74.
                                    if (areaType != getAreaType()) {
                                        GameWorld.setAreaType(bounds[0], bounds[1], bounds[2], bounds[3], areaType);
                                        if (areaType == 2 && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                            GameWorld.player.setState(74);
                                        }
                                        destroy();
                                    }
                                    break;
                                }
                            case 28:
                                // Shakes the screen once with params[6], params[7] and params[9]
                                // when the player enters, then removes the area.
                                if (GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    GameWorld.shakeScreen(params[6], params[7], params[9]);
                                    destroy();
                                }
                                break;
                            case 31:
                                if (GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    // Params[3] == 1 starts swimming (state 51) and any other
                                    // value stops it (state 2). Both are skipped while the player
                                    // is in state 126.
                                    if (params[3] == 1) {
                                        if (!GameWorld.player.isSwimming() && GameWorld.player.state != 126) {
                                            GameWorld.player.setState(51);
                                        }
                                    } else if (GameWorld.player.isSwimming() && GameWorld.player.state != 126) {
                                        GameWorld.player.setState(2);
                                    }
                                }
                                break;
                            case 32:
                                if (GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    // Entering with params[3] == 1 sets flag 512 and layer 70 on
                                    // the player; any other value clears the flag and restores
                                    // layer 20. The flag checks stop this from repeating on every
                                    // update.
                                    if (params[3] == 1) {
                                        if (!GameWorld.player.hasFlag(512)) {
                                            GameWorld.player.setFlag(512);
                                            GameWorld.player.layer = 70;
                                        }
                                    } else if (GameWorld.player.hasFlag(512)) {
                                        GameWorld.player.clearFlag(512);
                                        GameWorld.player.layer = 20;
                                    }
                                }
                                break;
                            case 34:
                                // Lookups are cached once found and retried each update while
                                // null.
                                if (ownerActor == null) {
                                    ownerActor = GameWorld.findActor(params[16]);
                                }
                                if (auxActor == null) {
                                    auxActor = GameWorld.findActor(params[15]);
                                }
                                // While the player is inside, params[3] == 1 turns ownerActor on
                                // and auxActor off; any other value does the reverse. Either actor
                                // may still be null and is then skipped.
                                if (GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    if (params[3] == 1) {
                                        if (ownerActor != null) {
                                            ownerActor.turnOn();
                                        }
                                        if (auxActor != null) {
                                            auxActor.turnOff();
                                        }
                                    } else {
                                        if (ownerActor != null) {
                                            ownerActor.turnOff();
                                        }
                                        if (auxActor != null) {
                                            auxActor.turnOn();
                                        }
                                    }
                                }
                                break;
                            case 36:
                                // The lookups happen only while the player is inside. Both found
                                // actors take layer params[14].
                                if (GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    if (ownerActor == null) {
                                        ownerActor = GameWorld.findActor(params[16]);
                                    }
                                    if (linkedActor == null) {
                                        linkedActor = GameWorld.findActor(params[15]);
                                    }
                                    if (ownerActor != null) {
                                        ownerActor.layer = params[14];
                                    }
                                    if (linkedActor != null) {
                                        linkedActor.layer = params[14];
                                    }
                                }
                                break;
                            case 40:
                                if (GameWorld.overlaps(GameWorld.player.collisionBox, bounds)) {
                                    // Counts down params[9] only on updates of overlap and reloads
                                    // it from params[8]. With params[8] = 30, a type-16 subtype-67
                                    // actor appears within 5120 of the player on each axis once
                                    // every 30 updates inside.
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        params[9] = params[8];
                                        GameWorld.spawnActor(GameWorld.randomRange(GameWorld.player.posX - 5120, GameWorld.player.posX + 5120),
                                                GameWorld.randomRange(GameWorld.player.posY - 5120, GameWorld.player.posY + 5120), 16, 67);
                                    }
                                }
                                break;
                            case 41:
                                if (GameWorld.overlaps(GameWorld.player.collisionBox, bounds)) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        // The reload is drawn from params[8] - 5 to params[8] + 5,
                                        // which varies the spacing. The spawn point is a random
                                        // 320 by 240 screen position converted with toWorldX and
                                        // toWorldY.
                                        params[9] = GameWorld.randomRange(params[8] - 5, params[8] + 5);
                                        GameWorld.spawnActor(GameWorld.toWorldX(GameWorld.randomRange(0, 320)),
                                                GameWorld.toWorldY(GameWorld.randomRange(0, 240)), 31, 3);
                                        GameWorld.shakeScreen(4, 4, 4);
                                        GameWorld.playSound(17);
                                    }
                                }
                                break;
                            case 42:
                                if (GameWorld.overlaps(GameWorld.player.collisionBox, bounds)) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        params[9] = params[8];
                                        int spawnX = GameWorld.randomRange(GameWorld.player.posX - 5120, GameWorld.player.posX + 5120);
                                        int spawnY = GameWorld.randomRange(GameWorld.player.posY - 5120, GameWorld.player.posY + 5120);
                                        // A pooled actor is reused only when it is in state 9.
                                        // Otherwise this round's spawn is skipped, although
                                        // params[9] has already been reloaded.
                                        Actor pooled = getPooledActor(2);
                                        if (pooled != null && pooled.state == 9) {
                                            pooled.posX = spawnX;
                                            pooled.posY = spawnY;
                                            int direction = GameWorld.randomRange(0, 3);
                                            int checkY = spawnY;
                                            int checkX = spawnX;
                                            // try the four diagonal directions for a free tile to come from
                                            for (int attempt = 0; attempt < 4; attempt++) {
                                                // The first probe uses the random start direction. A
                                                // failed probe sets direction to -1, so later
                                                // attempts probe (attempt - 1), that is directions
                                                // 0, 1 and 2.
                                                direction = (direction + attempt) % 4;
                                                // Direction d maps to the odd code 2d + 1. Code 1
                                                // probes x + 17664, y - 31488; code 3 x + 17664, y +
                                                // 31488; code 5 x - 17664, y + 31488; code 7 x -
                                                // 17664, y - 31488.
                                                switch ((direction << 1) + 1) {
                                                    case 1:
                                                        checkY = spawnY - 31488;
                                                        checkX = spawnX + 17664;
                                                        break;
                                                    case 3:
                                                        checkY = spawnY + 31488;
                                                        checkX = spawnX + 17664;
                                                        break;
                                                    case 5:
                                                        checkX = spawnX - 17664;
                                                        checkY = spawnY + 31488;
                                                        break;
                                                    case 7:
                                                        checkY = spawnY - 31488;
                                                        checkX = spawnX - 17664;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // A probe is accepted only where getTile on the
                                                // coarse coordinates returns 1.
                                                if (GameWorld.getTile(checkX >> 8, checkY >> 8) == 1) {
                                                    break;
                                                }
                                                direction = -1;
                                            }
                                            // If all four probes fail, direction stays -1 and the
                                            // pooled actor is left unstarted. Otherwise the odd
                                            // code is stored in its params[1].
                                            if (direction != -1) {
                                                pooled.startAction(13);
                                                pooled.params[1] = (direction << 1) + 1;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 43:
                                if (GameWorld.overlaps(GameWorld.player.collisionBox, bounds)) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        params[9] = params[8];
                                        Actor pooled = getPooledActor(3);
                                        if (pooled != null && pooled.state == 9) {
                                            pooled.posX = GameWorld.player.posX;
                                            // Places the pooled type-3 actor 12800 above the
                                            // player on y before starting action 10.
                                            pooled.posY = GameWorld.player.posY - 12800;
                                            pooled.startAction(10);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 106:
                        updateType106();
                        break;
                    case 107:
                        updateType107();
                        break;
                    case 109:
                        updateType109();
                        break;
                    case 110:
                        if (params[6] == 1) {}
                        break;
                    case 113:
                        updateType113();
                        break;
                    case 114:
                        updateType114();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void moveTo(int x, int y, int z) {
        // Delegates to moveToChecked with the last argument fixed to true.
        moveToChecked(x, y, z, true);
    }
}
