/*
 * Runs the per-frame logic for the game's world objects: pickups, overlap triggers, script and
 * action triggers, breakable or trap objects, and the arrow markers that point at off-screen
 * objects. Each object keeps an int table `params`, whose index meanings change with the routine
 * in use, plus position, velocity, flag bits and bounds boxes. Most routines read and change
 * shared state in GameWorld, above all GameWorld.player, its key state and its object lists. The
 * static `pickups` nodes, `objectCount` and `cooldown2` are shared by every Actor. A routine
 * usually ends by calling destroy or GameWorld.deactivate, or by moving `state` on, so the next
 * frame runs a different branch.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor {

    // =====================================================================
    // Static fields
    // =====================================================================

    public static SearchNode[] pickups = new SearchNode[1000];
    public static int objectCount = 0;
    /**
     * Shared by all actors; runTask sets it back to 0 when it starts a script track.
     */
    static int cooldown2;

    // =====================================================================
    // Instance fields
    // =====================================================================

    int[] params;

    /**
     * Four-int box handed to GameWorld.overlaps, touches and contains; tryAct uses bounds[1] as
     * the y where its child is spawned.
     */
    int[] bounds = new int[4];
    /**
     * Second box, checked against the player's body box, attack objects and ally positions;
     * routines that read it call updateBounds(0) just before.
     */
    int[] altBounds;
    SpriteEngine sprite;
    SpriteEngine altSprite;
    /**
     * In getMoveSpeed2, set back to null as soon as it no longer slows this actor; in
     * handleProximity and updateHeight only certain kinds of it have an effect.
     */
    Actor target;
    Actor target2;

    int kind;
    int state;
    int flags;
    int posX, posY;
    int velX, velY;
    int screenX, screenY;
    int cooldown3;
    int typeId;

    /**
     * Phase index 0..3 of the timed attack cycle in updateBehavior4, and it persists between
     * frames.
     */
    private int cooldown4 = 0;

    /**
     * Draws an edge marker for an object that GameWorld flags as needing one and that lies off
     * screen: the line from the middle (200,120) of the 400 by 240 screen to the object is clipped
     * to the screen, and the marker goes where that line leaves the screen.
     */
    private void adjustLocation() {
        if (GameWorld.needsMarker(this)) {
            updateScreenPosition();
            // A nonzero result means part of the line lies inside the rectangle; its clipped end
            // points are read from GLLib.clipPoints below.
            if (GLLib.clipLine(200, 120, screenX, screenY, 0, 0, 400, 240) != 0) {
                updateBounds(0);
                if (!isOnScreen(0)) {
                    // Rounds the angle to one of eight 45-degree sectors: an angle of 90 gives (90
                    // + 23) / 45 = 2, so by default frame is 55; an angle of 350 gives 373 / 45 =
                    // 8.
                    int direction = (GLLib.normalizeAngle(GLLib.angle(screenX - 200, screenY - 120)) + 23) / 45;
                    int frame = direction + 53;
                    int margin;
                    // Kinds 39 and 15, and a highlighted kind 1, use their own frame bases (71,
                    // 62, 188) in place of 53; a highlighted kind 1 also uses the wider 15-pixel
                    // margin.
                    if (kind == 39) {
                        direction += 71;
                        frame = direction;
                        margin = 8;
                    } else if (kind == 15) {
                        direction += 62;
                        frame = direction;
                        margin = 8;
                    } else if (kind == 1 && isHighlighted()) {
                        direction += 188;
                        frame = direction;
                        margin = 15;
                    } else {
                        margin = 8;
                    }
                    int edgeX;
                    int edgeY;
                    // Picks the clipped end point that lies on the object's side: the first point
                    // when the object is left of it, else the second.
                    if (screenX < GLLib.clipPoints[0][0]) {
                        edgeX = GLLib.clipPoints[0][0];
                        edgeY = GLLib.clipPoints[0][1];
                    } else {
                        edgeX = GLLib.clipPoints[1][0];
                        edgeY = GLLib.clipPoints[1][1];
                    }
                    // keep the marker inside the screen edges
                    if (edgeX <= 0) {
                        edgeX += margin;
                    } else if (edgeX >= 400) {
                        edgeX -= margin;
                    }
                    int markerY = edgeY <= 0 ? margin + edgeY : edgeY >= 240 ? edgeY - margin : edgeY;
                    // The marker position is turned back into world coordinates for spawnChild;
                    // destroyChild runs only when spawnChild returns true, the same pattern tryAct
                    // uses.
                    if (spawnChild(frame, GameWorld.screenToWorldX(edgeX), GameWorld.screenToWorldY(markerY))) {
                        destroyChild();
                    }
                }
            }
        }
    }

    /**
     * Spawns frame 116 just ahead of the object, at posX + velX and the top of its bounds, using
     * the same frame and position formula updateState uses for the player.
     */
    private void tryAct() {
        if (spawnChild(116, posX + velX, bounds[1])) {
            destroyChild();
        }
    }

    /**
     * Overlap trigger, chosen by params[7]; params[3] latches to 1 once the player has been
     * inside, and params[4] == 1 makes the trigger one-shot, so it is destroyed when the player
     * leaves. Any other params[7] value does nothing.
     */
    private void updateTrigger() {
        switch (params[7]) {
            case 0:
            case 2:
            case 6:
                // Modes 0, 2 and 6: flag 0x10 is cleared while the player stands inside and set
                // again on the first frame after leaving, and altSprite is dropped at that point.
                if (bothCanCross(this, GameWorld.player)
                        && GameWorld.overlaps(GameWorld.player.bodyBox, bounds)) {
                    flags &= ~0x10;
                    params[3] = 1;
                } else if (params[3] == 1) {
                    if (params[4] == 1) {
                        destroy();
                        altSprite = null;
                        return;
                    }
                    flags |= 0x10;
                    altSprite = null;
                }
                break;

            case 1:
                // Mode 1: while the player is inside, 0x10 copies whether the player's child lacks
                // 0x10, unless this object's 0x20 bit freezes it; leaving never sets 0x10 back.
                if (bothCanCross(this, GameWorld.player)
                        && GameWorld.overlaps(GameWorld.player.bodyBox, bounds)) {
                    if ((flags & 0x20) == 0) {
                        if (GameWorld.player.child != null
                                && (GameWorld.player.child.flags & 0x10) == 0) {
                            flags |= 0x10;
                        } else {
                            flags &= ~0x10;
                        }
                    }
                    params[3] = 1;
                } else if (params[3] == 1
                        && params[4] == 1) {
                    destroy();
                    altSprite = null;
                }
                break;

            // Mode 4 has no latch: the trigger is destroyed on the first frame its bounds touch
            // the view area while both can cross.
            case 4:
                if (bothCanCross(this, GameWorld.player)
                        && GameWorld.touches(bounds, GameWorld.viewArea)) {
                    destroy();
                }
                break;

            // Mode 5 mirrors modes 0/2/6 with the bit inverted: 0x10 is set while the player is
            // inside and cleared on leaving, and altSprite is kept.
            case 5:
                if (bothCanCross(this, GameWorld.player)
                        && GameWorld.overlaps(GameWorld.player.bodyBox, bounds)) {
                    addFlags(0x10);
                    params[3] = 1;
                } else if (params[3] == 1) {
                    if (params[4] == 1) {
                        destroy();
                        return;
                    }
                    clearFlags(0x10);
                }
                break;
        }
    }

    /**
     * Moves the object vertically only when it rides a kind-104 target whose params[2] is 11; the
     * speed comes from target.params[7], and the tile one step ahead (position divided by 256)
     * decides whether the step is taken.
     */
    private void updateHeight() {
        if (target != null && target.kind == 104
                && target.params[2] == 11) {
            int tmp = GLLib.toVelocity(target.params[7]);
            velY = tmp;
            int tile = GameWorld.tileAt(posX >> 8, (posY + velY) >> 8);
            // With flag 512 only tiles 1 and 12 let the object move; on land only tile 1 does; any
            // other tile stops it.
            if ((hasFlag(512)
                    && (tile != 1
                            && tile != 12))
                    || (isOnLand()
                            && tile != 1)) {
                clearVelocity();
            } else {
                applyVelocity();
            }
        }
    }

    /**
     * Follows a kind-4 target whose object type is 21; within distance 10 it sets cooldown3 to 9
     * and applies the interaction. Any other target stops the object, and state 61 also picks its
     * next action.
     */
    private void handleProximity() {
        if (target != null && target.kind == 4
                && GameWorld.objectTypes[target.params[0]] == 21) {
            applyVelocity();
            if (GameWorld.distance(this, target) < 10) {
                cooldown3 = 9;
                applyInteractionDefault(this, 9999, 17, 0, 0, -1,
                        false);
            }
        } else {
            // Priority order: blocked flags give action 29, then category five gives 48, and
            // otherwise 1.
            if (state == 61) {
                if (hasBlockedFlags()) {
                    setAction(29);
                } else if (isCategoryFiveActive()) {
                    setAction(48);
                } else {
                    setAction(1);
                }
            }
            clearVelocity();
        }
    }

    /**
     * Returns false, changing nothing, when the current slot has no slot index; otherwise it tops
     * up the current slot's remaining count by the capacity of its item and restores the selection
     * saved in old2.
     */
    private static boolean useItemSlot() {
        int old = GameWorld.player.currentSlot();
        boolean useOk = false;
        if (GameWorld.player.findSlotIndex(old) != -1) {
            useOk = true;
            int old2 = GameWorld.player.currentSlot();
            GameWorld.player.selectSlot(old);
            int item = PlayerActor.slotItem(old);
            int capacity = GameWorld.player.slotCapacity(item);
            GameWorld.player.addSlotRemaining(GameWorld.player.currentSlot(), capacity);
            GameWorld.player.selectSlot(old2);
        }
        return useOk;
    }

    /**
     * Per-frame update of a pickup: optional riding and dropping, then collection in state 0, and
     * in state 1 the pickup effect and removal, followed by the edge-marker update.
     */
    private void updateState() {
        clearChildFlags();

        updateHeight();

        // Drop sequence in params[2]: 1 falls until the tile four rows down (1024 / 256) is
        // neither 1 nor 12, then 2 falls until it reaches tile 1 or 12, where it moves down 0x1000
        // more and params[2] returns to 0. posY moves by velY on every frame of the drop,
        // including the landing frame.
        if (params[2] != 0) {
            velY = 1024;
            int tile = GameWorld.tileAt(posX >> 8, (posY + velY) >> 8);
            if (params[2] == 1) {
                if ((tile != 1)
                        && (12 != tile)) {
                    params[2] = 2;
                }
            } else if (params[2] == 2) {
                if (tile == 1
                        || tile == 12) {
                    posY += 0x1000;
                    clearVelocity();
                    params[2] = 0;
                    // Only landing on tile 1 clears flag 0x200 and starts cooldown3 at 20; landing
                    // on tile 12 leaves both as they were.
                    if (tile == 1) {
                        clearFlags(0x200);
                        cooldown3 = 20;
                    }
                }
            }
            posY += velY;
        }

        switch (state) {
            case 0:
                updateBounds(0);
                // Collection needs the player to be out of state 74, canInteract to pass, and
                // altBounds to overlap the player's body box.
                if (GameWorld.player.state != 74
                        && canInteract(this, GameWorld.player)) {
                    if (GameWorld.overlaps(altBounds, GameWorld.player.bodyBox)) {
                        boolean isPickable;
                        // These five subtypes must be picked up with a key press; every other
                        // subtype is taken on contact.
                        switch (params[0]) {
                            case 12:
                            case 20:
                            case 28:
                            case 43:
                            case 47:
                                isPickable = true;
                                break;
                            default:
                                isPickable = false;
                                break;
                        }

                        if (isPickable) {
                            // For press-to-pick items, moveAndFinish runs on every frame of
                            // overlap, before the key test, whether or not the key is pressed.
                            moveAndFinish(116,
                                    GameWorld.player.posX + GameWorld.player.velX,
                                    GameWorld.player.bounds[1]);
                        }

                        // By operator precedence this reads (isPickable && key pressed) ||
                        // !isPickable.
                        if (isPickable && GameWorld.isKeyPressed(16416) || !isPickable) {
                            boolean collect_item = true;
                            // Applies the subtype's effect; when collect_item ends false, the
                            // pickup stays in state 0 and tries again on the next frame of
                            // overlap.
                            switch (params[0]) {
                                case 0:
                                    // Heals a quarter of player params[3] over time, with integer
                                    // division: 200 gives 50, 3 gives 0.
                                    GameWorld.player.addHealOverTime(
                                            GameWorld.player.params[3] / 4);
                                    break;
                                case 4:
                                    if (GameWorld.player.isFirstGroup()) {
                                        collect_item = useItemSlot();
                                    } else {
                                        collect_item = false;
                                    }
                                    break;
                                case 8:
                                    GameWorld.player.setCharge(0);
                                    break;
                                case 12:
                                case 20:
                                case 28:
                                case 47: {
                                    int slot;
                                    // Maps the subtype to a slot: 12 to 0, 20 to 4, 28 to 8 and 47
                                    // to 16.
                                    switch (params[0]) {
                                        case 20:
                                            slot = 4;
                                            break;
                                        case 28:
                                            slot = 8;
                                            break;
                                        case 47:
                                            slot = 16;
                                            break;
                                        default:
                                            slot = 0;
                                            break;
                                    }

                                    GameWorld.player.selectSlot(slot);
                                    int item_type = GameWorld.player.findSlotIndex(
                                            GameWorld.player.currentSlot());
                                    int item_ammo;
                                    // With no index the slot gets the default item and no ammo;
                                    // otherwise the current amount is saved before initSlot and
                                    // added back after it.
                                    if (item_type == -1) {
                                        item_type = GameWorld.player.defaultSlotItem();
                                        item_ammo = 0;
                                    } else {
                                        item_ammo = GameWorld.player.slotAmount();
                                    }
                                    GameWorld.player.initSlot(GameWorld.player.currentSlot(),
                                            item_type);
                                    if (item_ammo > 0) {
                                        GameWorld.player.addSlotRemaining(
                                                GameWorld.player.currentSlot(), item_ammo);
                                    }
                                    GameWorld.player.refreshSlots();
                                    break;
                                }
                                case 16:
                                    GameWorld.player.addReward(96000);
                                    break;
                                case 24:
                                    if (GameWorld.player.isSecondGroup()) {
                                        collect_item = useItemSlot();
                                    } else {
                                        collect_item = false;
                                    }
                                    break;
                                case 32:
                                    if (GameWorld.player.isThirdGroup()) {
                                        collect_item = useItemSlot();
                                    } else {
                                        collect_item = false;
                                    }
                                    break;
                                case 51:
                                    if (GameWorld.player.isFourthGroup()) {
                                        collect_item = useItemSlot();
                                    } else {
                                        collect_item = false;
                                    }
                                    break;
                                case 59:
                                case 63: {
                                    // The gold cap is configValue(26) in mode C and
                                    // configValue(25) otherwise; gold grows by 1 only while below
                                    // the cap, so with a cap of 5 and gold at 5 the coin is left
                                    // on the ground.
                                    int amount = GameWorld.configValue(25);
                                    int limit = GameWorld.player.isModeC() ? GameWorld.configValue(26) : amount;

                                    if (GameWorld.player.getGold() < limit) {
                                        GameWorld.player.addGold(1);
                                    } else {
                                        collect_item = false;
                                    }
                                    break;
                                }
                                case 67:
                                    GameWorld.player.applyStatus(GameWorld.currentBonus());
                                    break;
                                case 71:
                                    PlayerActor.setBonusBoost(100, GameWorld.bonusAmount());
                                    break;
                                default:
                                    break;
                            }

                            if (collect_item) {
                                // Subtypes 39 and 55 play sound 14, subtype 0 plays 19, and all
                                // others play 32.
                                if (params[0] != 39
                                        && params[0] != 55) {
                                    if (params[0] == 0) {
                                        GameWorld.playSound(19);
                                    } else {
                                        GameWorld.playSound(32);
                                    }
                                } else {
                                    GameWorld.playSound(14);
                                }
                                onPickedUp();
                                if (isPickable) {
                                    GameWorld.clearKeys();
                                }
                                // Moves the pickup on, so the next frame takes case 1 and removes
                                // it.
                                state = 1;
                            }
                        }
                    }
                }
                break;
            // Fills in a missing frame key: when params[1] is 209 and the subtype is not 0,
            // getFrameId supplies the key.
            case 1: {
                if (params[0] != 0
                        && params[1] == 209) {
                    params[1] = getFrameId(params[0]);
                }
                // The effect's sprite index is the subtype plus 3, e.g. 6 for subtype 3, and it
                // goes into the data array together with the key.
                int SPRITE = params[0] + 3;
                int key = params[1];

                // The effect is skipped only when OK is pressed, effects are enabled and
                // canShowEffect is true; if any of the three is false it is made.
                if (!GameWorld.isOkPressed() || !GameWorld.effectsEnabled || !GameWorld.canShowEffect()) {
                    short[] datas = new short[]{
                            16,
                            -1,
                            -1,
                            -1,
                            4,
                            (short) SPRITE,
                            2,
                            2060,
                            101,
                            (short) key
                    };
                    // Only one pickup effect exists at a time; an older one is destroyed before
                    // the new one is created.
                    if (GameWorld.pickupEffect != null) {
                        GameWorld.pickupEffect.destroy();
                        GameWorld.pickupEffect = null;
                    }

                    GameWorld.pickupEffect = createActor(16, datas);
                }

                // The pickup is removed from GameWorld's lists and destroyed whether or not an
                // effect was made.
                GameWorld.deactivate(this);
                GameWorld.unregister(this);
                destroy();
                break;
            }

            default:
                break;
        }
        adjustLocation();
    }

    /**
     * Task trigger: type 0 starts script track params[1] once no other script is running; any
     * other type only builds a text naming typeId.
     */
    private void runTask() {
        switch (params[0]) {
            case 0:
                // Drops a finished runner, so a fresh one is made below.
                if (GameWorld.scriptRunner != null && !GameWorld.scriptRunner.isRunning()) {
                    GameWorld.scriptRunner = null;
                }
                if (params[1] > 0) {
                    if (GameWorld.scriptRunner == null) {
                        GameWorld.scriptRunner = new ScriptRunner();
                    }
                    // While a script is still running the trigger waits and retries next frame;
                    // once none is running it is destroyed even when indexOfTrack finds no track
                    // and nothing starts.
                    if (!GameWorld.scriptRunner.isRunning()) {
                        int index_task = ScriptRunner.indexOfTrack(params[1]);
                        if (index_task >= 0) {
                            GameWorld.scriptRunner.start(index_task);
                            GameWorld.scriptRunner.resume();
                        }
                        GameWorld.player.setFlashTimer(0);
                        cooldown2 = 0;
                        destroy();
                    }
                }
                break;
            default:
                StringBuffer buffer = new StringBuffer();
                buffer.append("Unknow Type for TaskTrigger ID : ");
                buffer.append(typeId);
                break;
        }
    }

    /**
     * Action prompt: while the player stands inside bounds and is not busy, it holds the player
     * still and waits for the key set by params[5], in the input mode chosen by params[6].
     */
    private void performAction() {
        boolean executed = false;
        // Bit 0x10 is cleared on every frame and set again only when the player is not inside.
        clearFlags(0x10);

        if (bothCanCross(this, GameWorld.player) && GameWorld.player.isNotBusy()
                && GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
            GameWorld.actionPrompt = true;
            GameWorld.player.clearVelocity();
            GameWorld.player.setState(2);
            if (params[8] != -1) {
                GameWorld.player.playAnimation(params[8], -1);
            }

            // Builds the key mask from bit number params[5]: params[5] = 3 passes 8 to toKeyMask.
            int mask = GameWorld.toKeyMask((1 << params[5]));
            // Modes: 0 is a press that also starts the sequence once (state 8), guarded by
            // sequenceStarted; 1 is a hold; 2 is a release or a press of key 524288, and it closes
            // any dialog; 3 is a plain press. Other values never fire.
            switch (params[6]) {
                case 0:
                    if (GameWorld.isKeyPressed(mask)) {
                        executed = true;
                        GameWorld.actionPrompt = false;
                        if (!GameWorld.sequenceStarted) {
                            GameWorld.player.checkStartAttack();
                            GameWorld.scriptRunner = null;
                            GameWorld.dialogActive = false;
                            GameWorld.dialogIndex = -1;
                            GameWorld.sequenceStarted = true;
                            GameWorld.changeState(8);
                        }
                    }
                    break;
                case 1:
                    if (GameWorld.isKeyHeld(mask)) {
                        executed = true;
                        GameWorld.actionPrompt = false;
                    }
                    break;
                case 2:
                    if (GameWorld.isKeyReleased(mask)
                            || GameWorld.isKeyPressed(524288)) {
                        executed = true;
                        GameWorld.actionPrompt = false;
                        GameWorld.scriptRunner = null;
                        GameWorld.dialogActive = false;
                        GameWorld.dialogIndex = -1;
                    }
                    break;
                case 3:
                    if (GameWorld.isKeyPressed(mask)) {
                        executed = true;
                        GameWorld.actionPrompt = false;
                    }
                    break;
            }
        } else {
            addFlags(0x10);
        }

        // On success it transfers to params[7] when that is positive, destroys the prompt, and
        // clears keys, except in release mode 2.
        if (executed) {
            if (params[7] > 0) {
                transferTo(params[7], false);
            }

            destroy();
            if (params[6] != 2) {
                GameWorld.clearKeys();
            }
        }
    }

    private boolean isInSpecialState() {
        // True only for subtype 31 whose cell x is 5, 6 or 7.
        return params[0] == 31 && (getCellX() == 5 || getCellX() == 6 || getCellX() == 7);
    }

    private static int getDistanceLimit(Actor target) {
        // Limit is 0 for no target, 300 for a kind-0 target and 30 for any other kind.
        if (target == null) {
            return 0;
        }
        return (target.kind == 0) ? 300 : 30;
    }

    private boolean hasAltTargeting() {
        return (params[4] & 0x100) != 0;
    }

    private boolean isTargetable() {
        return (params[4] & 0x80) != 0;
    }

    private boolean canAttack() {
        return (params[4] & 0x20) != 0;
    }

    private boolean canAutoAttack() {
        // Requires canAct, no flag 64, state 0, and both bits 0x80 and 0x400 of params[4].
        return canAct() && !hasFlag(64) && state == 0
                && isTargetable() && (params[4] & 0x400) != 0;
    }

    /**
     * Breakable or trap object: in state 0 it takes hits from attacks, runs its own timed attack
     * cycle, and marks itself as the target of the player or allies; states 1 and 2 only run their
     * attack bits, and state 1 also waits for its animation to end.
     */
    private void updateBehavior4() {
        int state = this.state;
        switch (state) {
            case 0:
                clearChildFlags();
                if (canAttack()) {
                    updateBounds(0);

                    // Stops at the first attack that hits, so at most one hit is queued per frame;
                    // attacks already in state 2 are skipped.
                    for (int i = 0; i < GameWorld.attackCount; i++) {
                        Actor attack = GameWorld.attacks[i];
                        if (attack != null && attack.state != 2) {
                            boolean valid;

                            // These attack subtypes need the 0x100 targeting bit; all others need
                            // the 0x80 bit.
                            switch (attack.params[0]) {
                                case 8:
                                case 9:
                                case 11:
                                case 28:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 16:
                                case 7:
                                case 29:
                                    valid = hasAltTargeting();
                                    break;
                                default:
                                    valid = isTargetable();
                                    break;
                            }

                            if (valid && GameWorld.isInside(attack, altBounds)) {
                                // Scales the base cost by params[22] as a percentage, with
                                // truncation: a cost of 40 at 150 gives 60.
                                int factor = lookupCost(attack.params[0]);
                                factor = factor * attack.params[22] / 100;
                                queueHit(this, factor, attack.params[3], attack.params[4], attack.params[0], attack.params[23]);
                                // Marks the attack as used, so this loop and other objects skip it
                                // from now on.
                                attack.state = 2;
                                break;
                            }
                        }
                    }
                }
                // handleAction(0) needs the animation to be done, a left, right or down press, the
                // object to be in range, and bit 0x4000.
                if (sprite.isFinished()
                        && (GameWorld.isLeftPressed()
                                || GameWorld.isRightPressed()
                                || GameWorld.isDownPressed())
                        && GameWorld.inRange(this)
                        && (params[4] & 0x4000) != 0) {
                    handleAction(0);
                }
                // Bit 1 turns on nearby attacks; with 0x4000 they run as a cycle: count down
                // params[15], play params[12], when it ends play params[13] and load params[17],
                // count it down while attacking, play params[14], and when that ends return to
                // params[1] and reload params[15] from params[16].
                if ((params[4] & 1) != 0) {
                    if ((params[4] & 0x4000) != 0) {
                        switch (cooldown4) {
                            case 0:
                                // The count fires once it drops below zero, so a reload value of
                                // 30 lasts 31 frames.
                                params[15]--;
                                if (params[15] < 0) {
                                    sendState(params[12], 1);
                                    cooldown4 = 1;
                                }
                                break;
                            case 1:
                                if (sprite.isFinished()) {
                                    sendState(params[13], -1);
                                    cooldown4 = 2;
                                    // Subtype 43 gains 10 on cooldown3 during phases 2 and 3,
                                    // takes it back at the end of phase 3, and attacks with 1 in
                                    // place of 14.
                                    if (params[0] == 43) {
                                        cooldown3 += 10;
                                    }
                                    params[17] = params[18];
                                }
                                break;
                            case 2:
                                params[17]--;
                                if (params[17] < 0) {
                                    sendState(params[14], 1);
                                    cooldown4 = 3;
                                }
                                attackNearby((params[0] == 43) ? 1 : 14);
                                break;
                            case 3:
                                if (sprite.isFinished()) {
                                    sendState(params[1], -1);
                                    if (params[0] == 43) {
                                        cooldown3 -= 10;
                                    }
                                    cooldown4 = 0;
                                    params[15] = params[16];
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        attackNearby(14);
                    }
                }
                // When params[6] is zero or less, handleAction(1) runs, and an object showing
                // sprites[12] also attacks at its own position.
                if (params[6] <= 0) {
                    handleAction(1);
                    if (sprite.getSprite() == GameWorld.sprites[12]) {
                        attackAt(posX, posY, 2);
                    }
                }

                // Bits 0x40 and 0x1000 make this object the target of the player, or of kind-1
                // allies, whose position lies inside altBounds; these lines only set the target
                // and never clear it.
                if ((params[4] & 0x40) != 0) {
                    updateBounds(0);
                    if (GameWorld.contains(GameWorld.player.posX, GameWorld.player.posY, altBounds)) {
                        GameWorld.player.target = this;
                    }
                }
                if ((params[4] & 0x1000) != 0) {
                    updateBounds(0);
                    for (int j = 0; j < GameWorld.allyCount; j++) {
                        Actor allyObj = GameWorld.allies[j];
                        if (allyObj != null && allyObj.kind == 1
                                && GameWorld.contains(allyObj.posX, allyObj.posY, altBounds)) {
                            allyObj.target = this;
                        }
                    }
                }
                adjustLocation();
                break;
            case 1:
                // State 1 attacks while bit 2 is set, and when the animation ends it runs
                // handleAction(2) and is deactivated; state 2 only attacks, and only while bit 4
                // is set.
                if ((params[4] & 2) != 0) {
                    attackNearby(13);
                }
                if (sprite.isFinished()) {
                    handleAction(2);
                    GameWorld.deactivate(this);
                }
                break;
            case 2:
                if ((params[4] & 4) != 0) {
                    attackNearby(13);
                }
                break;
        }
    }

    /**
     * Deals 9999 to every enemy of a flying kind or kind 39 that is not disabled, with the call
     * chosen by kind; kind 39 also needs to be targetable, not stunned and without flag 64. The
     * first enemyCount entries must not be null.
     */
    public static void updateEnemies() {
        for (int i = 0; i < GameWorld.enemyCount; i++) {
            Actor e = GameWorld.enemies[i];
            if ((isFlyingType(e.kind) || e.kind == 39) && !isDisabled(e)) {
                if (e.kind == 1) {
                    e.placeAt(9999, 17, -1);
                } else if (e.kind == 22) {
                    e.takeDamage(9999, 0, true);
                } else if (e.kind == 41) {
                    e.tickState(9999, 0, true);
                } else if (e.kind == 39 && e.isTargetable()
                        && !e.isStunned() && !e.hasFlag(64)) {
                    e.applyHit(0, 0, 9999, 0, -1);
                }
            }
        }
    }

    /**
     * Base speed comes from the state (e.g. 2048 in state 23, 1536 mounted in states 38/5/39/44)
     * and is halved while a target slows it: mounted in state 38 gives 768.
     */
    private int getMoveSpeed2() {
        int moveSpeed;
        if (state == 23) {
            moveSpeed = 2048;
        } else if (state == 38 || state == 5 || state == 39 || state == 44) {
            if (isMounted()) {
                moveSpeed = 1536;
            } else {
                if (isCategoryOneActive()) {
                    moveSpeed = 768;
                } else {
                    moveSpeed = 512;
                }
            }
        } else if (state == 12) {
            moveSpeed = 512;
        } else if (state == 26 || state == 37 || state == 45) {
            if (this.params[8] == 2) {
                moveSpeed = 512;
            } else {
                moveSpeed = 256;
            }
        } else if (state == 50 || state == 51) {
            moveSpeed = 1280;
        } else if (state == 65) {
            moveSpeed = 1024;
        } else {
            moveSpeed = 512;
        }

        boolean isSpeedSlow = false;
        if (target != null) {
            // A kind-12 target slows only while in state 2 and within 80; a kind-104 target is
            // kept but never slows; any other slows while this position lies in its altBounds and
            // it is not disabled. A target that fails its test is dropped.
            if (target.kind == 12) {
                if (target.state == 2 && GameWorld.distance(this, target) <= 80) {
                    isSpeedSlow = true;
                } else {
                    target = null;
                }
            } else if (target.kind != 104) {
                target.updateBounds(0);
                if (GameWorld.contains(posX, posY, target.altBounds) && !isDisabled(target)) {
                    isSpeedSlow = true;
                } else {
                    target = null;
                }
            }
        }

        if (isSpeedSlow) {
            moveSpeed >>= 1;
        }
        return moveSpeed;
    }

    private int getCooldown() {
        // Halves the stat on level type 0 while fire or left is held, or on type 1 while up or OK
        // is held: 40 becomes 20.
        int Par5HF = statValue(this, params[5], 1);
        if ((GameWorld.levelType(GameWorld.currentLevel) == 0)
                && (GameWorld.isFirePressed() || GameWorld.isLeftPressed() || GameWorld.isLeftPressed())
                || (GameWorld.levelType(GameWorld.currentLevel) == 1
                        && (GameWorld.isUpPressed() || GameWorld.isOkPressed()))) {
            Par5HF >>= 1;
        }

        return Par5HF;
    }

    /**
     * Positive params[14], or chasing with neither back nor jump pressed, allows the move unless
     * category four is active; otherwise matchesMask decides, and on the last path target2 must
     * not be null and must have no clear line.
     */
    private boolean canReachTarget() {
        Actor tmp = target2;
        boolean hasPayad = params[14] > 0;
        if (hasPayad && !isCategoryFourActive()) {
            return true;
        }
        if (isChasing() && !isCategoryFourActive()) {
            if (!GameWorld.isBackPressed()
                    && !GameWorld.isJumpPressed()) {
                return true;
            }
            return matchesMask(posX, posY);
        }
        return matchesMask(posX, posY)
                && !hasClearLine(posX, posY, tmp.posX, tmp.posY, 0);
    }

    private boolean hasPendingEffect() {
        // A positive params[24] counts as a pending effect.
        return params[24] > 0;
    }

    /**
     * Only on level types 0, 2, 4, 5, 6, 7, 8 and 10: true at the first type-2 node that target2
     * can move toward; otherwise false. target2 must not be null once such a node exists.
     */
    private boolean isNearObject() {
        boolean f = false;
        if (GameWorld.levelType(GameWorld.currentLevel) == 0
                || GameWorld.levelType(GameWorld.currentLevel) == 6
                || GameWorld.levelType(GameWorld.currentLevel) == 7
                || GameWorld.levelType(GameWorld.currentLevel) == 2
                || GameWorld.levelType(GameWorld.currentLevel) == 4
                || GameWorld.levelType(GameWorld.currentLevel) == 5
                || GameWorld.levelType(GameWorld.currentLevel) == 10
                || GameWorld.levelType(GameWorld.currentLevel) == 8) {
            int size = objectCount;
            for (int j = 0; j < size; j++) {
                SearchNode obj = pickups[j];
                if (obj != null && obj.type == 2) {
                    if (target2.moveTowardTarget(target2.posX, target2.posY, obj.x, obj.y)) {
                        return true;
                    }
                }
            }
        }

        return f;
    }

    private boolean isMounted() {
        // Mounted means no blocked flags and params[8] equal to 2, the same value that doubles the
        // speed of states 26, 37 and 45.
        return !hasBlockedFlags() && params[8] == 2;
    }
}
