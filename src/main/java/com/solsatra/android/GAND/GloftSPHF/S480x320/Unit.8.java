package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit {
    /**
     * Shared by all units; the task trigger resets it.
     */
    static int freezeTimer;
    int[] attrs;
    int[] bounds = new int[4];
    int[] bounds2;
    int cooldown3;
    /**
     * Stage index 0 to 3 of the animation cycle in updateDestructible.
     */
    private int cooldown4 = 0;
    TileMapManager sprite;
    TileMapManager altSprite;
    int state;
    int id;
    int flags;
    int kind;
    Unit target;
    int posX;
    int posY;
    int velY;
    int screenX;
    int screenY;

    private void updateBehavior2() {
        if (Game.pointInRect(Game.player.posX, Game.player.posY, this.bounds)) {
            if (GLLib.frameCounter % 32 == 0) {
                Game.playSound(17);
            }
            // Re-assigned every frame while the player stands inside bounds.
            Game.player.partner = this;
            // attrs[17] is a phase with attrs[9] as its countdown. Phase 0 rolls every 16 frames.
            // Phase 1 holds for 81 frames (80 down to -1) without calling updateMovement, then
            // clears attrs[3]. Phase 2 lasts 129 frames and then returns to 0.
            switch (this.attrs[17]) {
                case 0:
                    if (GLLib.frameCounter % 16 == 0) {
                        int roll = Game.random(0, 100);
                        boolean order = false;
                        if (Game.isAlternateMode()) {
                            // attrs[6] sets the chance in alternate mode and attrs[7] sets it
                            // otherwise. A success picks effect rate 1 or 2 in attrs[3].
                            if (roll <= this.attrs[6]) {
                                this.attrs[3] = 1;
                                order = true;
                            }
                        } else if (roll <= this.attrs[7]) {
                            this.attrs[3] = 2;
                            order = true;
                        }
                        if (order) {
                            Game.signalPhaseChange();
                            this.attrs[17] = 1;
                            this.attrs[9] = 80;
                        }
                    }
                    updateMovement();
                    break;
                case 1:
                    this.attrs[9]--;
                    if (this.attrs[9] < 0) {
                        Game.signalPhaseChange();
                        this.attrs[17] = 2;
                        this.attrs[9] = 128;
                        this.attrs[3] = 0;
                        break;
                    }
                    break;
                case 2:
                    this.attrs[9]--;
                    if (this.attrs[9] < 0) {
                        this.attrs[17] = 0;
                    }
                    updateMovement();
                    break;
            }
            // attrs[3] selects how often random effects are spawned
            boolean shoot = false;
            switch (this.attrs[3]) {
                case 0:
                    if (GLLib.frameCounter % 16 == 0 && Game.random(0, 100) < 50) {
                        shoot = true;
                    }
                    break;
                case 1:
                    if (GLLib.frameCounter % 8 == 0 && Game.random(0, 100) < 70) {
                        shoot = true;
                    }
                    break;
                case 2:
                    if (GLLib.frameCounter % 5 == 0 && Game.random(0, 100) < 90) {
                        shoot = true;
                    }
                    break;
            }
            if (shoot) {
                // The effect appears at a random x across the 480-wide screen on the bottom edge
                // (y = 320), converted to world coordinates.
                int tx = Game.random(46, 48);
                Game.spawnEffect(Game.screenToWorldX(Game.random(0, 480)), Game.screenToWorldY(320), 66, tx);
            }
        }
    }

    // Places an indicator at the screen edge pointing towards this unit when it is off screen.
    private void updateContact() {
        if (Game.isTracked(this)) {
            saveScreenPos();
            // The segment runs from the screen centre (240, 160) to the unit. GLLib.clipPoints is
            // read below only after this call has filled it.
            int delta0 = GLLib.clipLineToRect(240, 160, this.screenX, this.screenY, 0, 0, 480, 320);
            if (delta0 != 0) {
                updateBounds(0);
                if (!checkRectContains(0)) {
                    int delta = GLLib.atan2(this.screenX - 240, this.screenY - 160);
                    // Rounds the angle to the nearest multiple of 45, so an angle of 100 gives
                    // (100 + 23) / 45 = 2. The sector is then added to a per-kind base id.
                    int size = (GLLib.normalizeAngle(delta) + 23) / 45;
                    // Units of other kinds use base 53. Kinds 39, 15 and role-4 kind 1 swap in
                    // bases 71, 62 and 188, so size and exp end up equal.
                    int exp = size + 53;
                    int bulletBlood = 8;
                    if (this.kind == 39) {
                        size += 71;
                        exp = size;
                    } else if (this.kind == 15) {
                        size += 62;
                        exp = size;
                    } else if (this.kind == 1 && isRole4Direct()) {
                        size += 188;
                        exp = size;
                        bulletBlood = 15;
                    }
                    int tx;
                    int ty;
                    // The unit is off screen, so it lies beyond one end of the clipped segment.
                    // The clip point on its side becomes the indicator position.
                    if (this.screenX < GLLib.clipPoints[0][0]) {
                        tx = GLLib.clipPoints[0][0];
                        ty = GLLib.clipPoints[0][1];
                    } else {
                        tx = GLLib.clipPoints[1][0];
                        ty = GLLib.clipPoints[1][1];
                    }
                    // Pulls the indicator inward by 8, or by 15 for role-4 kind 1, so it is not
                    // drawn past the edge: tx = 480 becomes 472.
                    if (tx <= 0) {
                        tx += bulletBlood;
                    } else if (tx >= 480) {
                        tx -= bulletBlood;
                    }
                    if (ty <= 0) {
                        ty += bulletBlood;
                    } else if (ty >= 320) {
                        ty -= bulletBlood;
                    }
                    // onIndicatorSpawned runs only when spawnCompanion reports success.
                    if (spawnCompanion(exp, Game.screenToWorldX(tx), Game.screenToWorldY(ty))) {
                        onIndicatorSpawned();
                    }
                }
            }
        }
    }

    private void updateInteraction() {
        switch (this.attrs[7]) {
            case 0:
            case 2:
            case 6:
                if (canInteract(this, Game.player) && Game.rectsOverlap(Game.player.hitBox, this.bounds)) {
                    // -17 is ~16, so only flag bit 16 is cleared.
                    this.flags &= -17;
                    // attrs[3] = 1 marks that the player has touched this unit. It is never reset
                    // here, so after the player leaves, the branch below runs on every frame.
                    this.attrs[3] = 1;
                    return;
                } else if (this.attrs[3] == 1) {
                    if (this.attrs[4] == 1) {
                        finish();
                        this.altSprite = null;
                    } else {
                        this.flags |= 16;
                        this.altSprite = null;
                    }
                    return;
                } else {
                    return;
                }
            case 1:
                if (canInteract(this, Game.player) && Game.rectsOverlap(Game.player.hitBox, this.bounds)) {
                    // Flag bit 32 freezes bit 16 at its current value. Otherwise bit 16 is set
                    // only while the player has a companion that lacks bit 16.
                    if ((this.flags & 32) == 0) {
                        if (Game.player.companion == null || (Game.player.companion.flags & 16) != 0) {
                            this.flags &= -17;
                        } else {
                            this.flags |= 16;
                        }
                    }
                    this.attrs[3] = 1;
                    return;
                } else if (this.attrs[3] == 1 && this.attrs[4] == 1) {
                    finish();
                    this.altSprite = null;
                    return;
                } else {
                    return;
                }
            case 4:
                // This kind reacts only when its bounds contain Game.activeRect, not when the
                // player overlaps it.
                if (canInteract(this, Game.player) && Game.rectContains(this.bounds, Game.activeRect)) {
                    finish();
                    return;
                }
                return;
            case 5:
                if (canInteract(this, Game.player) && Game.rectsOverlap(Game.player.hitBox, this.bounds)) {
                    // Inverse of cases 0, 2 and 6: bit 16 is set while touched and cleared after
                    // leaving, unless attrs[4] == 1 finishes the unit.
                    addFlag(16);
                    this.attrs[3] = 1;
                    return;
                } else if (this.attrs[3] == 1) {
                    if (this.attrs[4] == 1) {
                        finish();
                        return;
                    } else {
                        clearFlags(16);
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void updateRiding() {
        if (this.target != null && this.target.kind == 104 && this.target.attrs[2] == 11) {
            // While riding a kind-104 target whose attrs[2] is 11, vertical speed comes from the
            // target's attrs[7]. The tile checked is the one at the next vertical position.
            this.velY = GLLib.toFixed(this.target.attrs[7]);
            // Positions carry 8 fractional bits, so >> 8 gives the coordinate passed to
            // getTileType.
            int tx = this.posX >> 8;
            int ty = (this.posY + this.velY) >> 8;
            int downBlockType = Game.getTileType(tx, ty);
            // With flag 512, motion stops unless the tile below is type 1 or 12. When grounded,
            // only type 1 keeps it moving.
            if (hasFlag(512) && downBlockType != 1 && downBlockType != 12) {
                clearMotion();
            } else if (isGrounded() && downBlockType != 1) {
                clearMotion();
            } else {
                applyForces();
            }
        }
    }

    private void updateChase() {
        // Chasing a kind-4 target of enemy type 65 returns before clearMotion. Within distance 10,
        // cooldown3 is set to 9.
        if (this.target != null && this.target.kind == 4 && Game.enemyTypes[this.target.attrs[0]] == 65) {
            applyForces();
            if (Game.distance(this, this.target) < 10) {
                this.cooldown3 = 9;
                interactWith(this, 9999, 17, 0, 0, -1, false);
                return;
            }
            return;
        }
        if (this.state == 61) {
            if (isBlocked()) {
                setSpeed(29);
            } else if (hasRole5()) {
                setSpeed(48);
            } else {
                setSpeed(1);
            }
        }
        clearMotion();
    }

    private static boolean transferItem() {
        int key = Game.player.getSlot();
        boolean transform = Game.player.lookupSlot(key) != -1;
        // Returns false with no slot change when lookupSlot gives -1. The selected slot is
        // restored afterwards.
        if (transform) {
            int curSlot = Game.player.getSlot();
            Game.player.selectSlot(key);
            int item = Player.resolveDir(key);
            int bonus = Game.player.percentBonusTwo(item);
            Game.player.addSlotLimit(Game.player.getSlot(), bonus);
            Game.player.selectSlot(curSlot);
        }
        return transform;
    }

    private void updateByState() {
        releaseLinked();
        updateRiding();
        if (this.attrs[2] != 0) {
            // 1024 is 4 whole units per frame in this 8-bit fixed point.
            this.velY = 1024;
            int tx = this.posX >> 8;
            int ty = (this.posY + this.velY) >> 8;
            int downBlockType = Game.getTileType(tx, ty);
            // attrs[2] = 1 waits until the tile below is neither 1 nor 12, then falls as 2 until
            // it reaches type 1 or 12.
            if (this.attrs[2] == 1) {
                if (downBlockType != 1 && 12 != downBlockType) {
                    this.attrs[2] = 2;
                }
            } else if (this.attrs[2] == 2 && (downBlockType == 1 || downBlockType == 12)) {
                // Adds 28 whole units (7168 >> 8) on landing. Only landing on type 1 clears flag
                // 512 and sets cooldown3.
                this.posY += 7168;
                clearMotion();
                this.attrs[2] = 0;
                if (downBlockType == 1) {
                    clearFlags(512);
                    this.cooldown3 = 20;
                }
            }
            this.posY += this.velY;
        }
        switch (this.state) {
            case 0:
                updateBounds(0);
                if (Game.player.state != 74 && isHostile(this, Game.player, true) && Game.rectsOverlap(this.bounds2, Game.player.hitBox)) {
                    // Items 12, 20, 28, 43 and 47 need a key press while overlapping; all others
                    // are collected on contact.
                    boolean flag = false;
                    switch (this.attrs[0]) {
                        case 12:
                        case 20:
                        case 28:
                        case 43:
                        case 47:
                            flag = true;
                            break;
                    }
                    if (flag) {
                        tryStep(116, Game.player.posX + Game.player.velX, Game.player.bounds[1]);
                    }
                    // Equivalent to !flag || key pressed.
                    if ((flag && Game.isKeyPressed(16416)) || !flag) {
                        boolean succeed = true;
                        switch (this.attrs[0]) {
                            case 0:
                                Game.player.addRegen(Game.player.attrs[3] / 4);
                                break;
                            case 4:
                                if (Game.player.isGroupA()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 8:
                                Game.player.setMode(0);
                                break;
                            case 12:
                                // Slot pickups 12, 20, 28 and 47 differ only in the slot index (0,
                                // 4, 8, 16). An empty slot gets a free one with no limit added. An
                                // existing one keeps its total as added limit.
                                Game.player.selectSlot(0);
                                int slotBonus = Game.player.lookupSlot(Game.player.getSlot());
                                int limit = 0;
                                if (slotBonus == -1) {
                                    slotBonus = Game.player.findFreeSlot();
                                } else {
                                    limit = Game.player.getSlotTotal();
                                }
                                Game.player.assignSlot(Game.player.getSlot(), slotBonus);
                                if (limit > 0) {
                                    Game.player.addSlotLimit(Game.player.getSlot(), limit);
                                }
                                Game.player.reset();
                                break;
                            case 16:
                                Game.player.setMana(96000);
                                break;
                            case 20:
                                Game.player.selectSlot(4);
                                int slotBonus2 = Game.player.lookupSlot(Game.player.getSlot());
                                int limit2 = 0;
                                if (slotBonus2 == -1) {
                                    slotBonus2 = Game.player.findFreeSlot();
                                } else {
                                    limit2 = Game.player.getSlotTotal();
                                }
                                Game.player.assignSlot(Game.player.getSlot(), slotBonus2);
                                if (limit2 > 0) {
                                    Game.player.addSlotLimit(Game.player.getSlot(), limit2);
                                }
                                Game.player.reset();
                                break;
                            case 24:
                                if (Game.player.isGroupB()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 28:
                                Game.player.selectSlot(8);
                                int slotBonus3 = Game.player.lookupSlot(Game.player.getSlot());
                                int limit3 = 0;
                                if (slotBonus3 == -1) {
                                    slotBonus3 = Game.player.findFreeSlot();
                                } else {
                                    limit3 = Game.player.getSlotTotal();
                                }
                                Game.player.assignSlot(Game.player.getSlot(), slotBonus3);
                                if (limit3 > 0) {
                                    Game.player.addSlotLimit(Game.player.getSlot(), limit3);
                                }
                                Game.player.reset();
                                break;
                            case 32:
                                if (Game.player.isGroupC()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 47:
                                Game.player.selectSlot(16);
                                int slotBonus4 = Game.player.lookupSlot(Game.player.getSlot());
                                int limit4 = 0;
                                if (slotBonus4 == -1) {
                                    slotBonus4 = Game.player.findFreeSlot();
                                } else {
                                    limit4 = Game.player.getSlotTotal();
                                }
                                Game.player.assignSlot(Game.player.getSlot(), slotBonus4);
                                if (limit4 > 0) {
                                    Game.player.addSlotLimit(Game.player.getSlot(), limit4);
                                }
                                Game.player.reset();
                                break;
                            case 51:
                                if (Game.player.isGroupE()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 59:
                            case 63:
                                int value = Game.getConstant(25);
                                if (Game.player.isModeTwo()) {
                                    value = Game.getConstant(26);
                                }
                                // The cap is constant 25, or 26 in mode two. At the cap the pickup
                                // fails and stays in place.
                                if (Game.player.getBonusA() >= value) {
                                    succeed = false;
                                    break;
                                } else {
                                    Game.player.addBonusA(1);
                                    succeed = true;
                                    break;
                                }
                            case 67:
                                Game.player.sendCommand(Game.getBonusValue());
                                break;
                            case 71:
                                Player.setSpeedBoost(100, Game.getBonusDuration());
                                break;
                        }
                        // On failure the unit stays in state 0 and retries on every frame of
                        // overlap.
                        if (succeed) {
                            if (this.attrs[0] == 39 || this.attrs[0] == 55) {
                                Game.playSound(14);
                            } else if (this.attrs[0] == 0) {
                                Game.playSound(19);
                            } else {
                                Game.playSound(32);
                            }
                            clearLinked();
                            if (flag) {
                                Game.clearPrompt();
                            }
                            this.state = 1;
                        }
                    }
                }
                break;
            case 1:
                // 209 is replaced by the item's default message id.
                if (this.attrs[0] != 0 && this.attrs[1] == 209) {
                    this.attrs[1] = defaultMessageId(this.attrs[0]);
                }
                int slot = this.attrs[0] + 3;
                int dir = this.attrs[1];
                // The popup is skipped only when tutorial mode, the shown-hint flag and an active
                // hint are all true.
                if (!Game.isTutorialMode() || !Game.pickupHintShown || !Game.isHintActive()) {
                    short[] params = {16, -1, -1, -1, 5, (short) slot, 2, 2060, 101, (short) dir};
                    // The previous popup is finished first so that only one pickup popup exists.
                    if (Game.pickupPopup != null) {
                        Game.pickupPopup.finish();
                        Game.pickupPopup = null;
                    }
                    Game.pickupPopup = createActor(16, params);
                }
                // The unit is removed from both lists and finished in the same frame it enters
                // state 1.
                Game.removeFromUpdate(this);
                Game.removeFromDraw(this);
                finish();
                break;
            default:
                break;
        }
        updateContact();
    }

    private void updateTaskTrigger() {
        switch (this.attrs[0]) {
            case 0:
                Game.currentTask = null;
                // With attrs[1] <= 0 the trigger never finishes and clears currentTask on every
                // frame.
                if (this.attrs[1] > 0) {
                    if (Game.currentTask == null) {
                        Game.currentTask = new Task();
                    }
                    if (!Game.currentTask.isRunning()) {
                        int index = Task.indexOf(this.attrs[1]);
                        // An unknown task id skips select and start, but progress and freezeTimer
                        // are still reset and the trigger finishes.
                        if (index >= 0) {
                            Game.currentTask.select(index);
                            Game.currentTask.start();
                        }
                        Game.player.setTaskProgress(0);
                        freezeTimer = 0;
                        finish();
                    }
                }
                break;
            default:
                GLLib.debugPrint("Unknow Type for TaskTrigger ID : " + this.id);
                break;
        }
    }

    // Fires once the player stands inside the area and the configured key condition is met.
    private void updateKeyTrigger() {
        // Bit 16 stays clear only while the player is inside the area. It is set again on any
        // frame the player is outside.
        clearFlags(16);
        boolean triggered;
        if (canInteract(this, Game.player) && Game.player.isReady() && Game.pointInRect(Game.player.posX, Game.player.posY, this.bounds)) {
            Game.promptActive = true;
            // The player is stopped and held in state 2 on every frame inside the area, even
            // before the key condition is met.
            Game.player.clearMotion();
            Game.player.setState(2);
            if (this.attrs[8] != -1) {
                Game.player.playAction(this.attrs[8], -1);
            }
            // attrs[5] is a bit index, so 3 maps key mask 1 << 3 = 8.
            int key = Game.mapKey(1 << this.attrs[5]);
            switch (this.attrs[6]) {
                case 0:
                    if (Game.isKeyPressed(key)) {
                        Game.promptActive = false;
                        // leavingStage guards against saving and switching screens twice.
                        if (!Game.leavingStage) {
                            Game.player.saveProgress();
                            Game.currentTask = null;
                            Game.taskPending = false;
                            Game.taskId = -1;
                            Game.leavingStage = true;
                            Game.switchScreen(8);
                        }
                        triggered = true;
                    } else {
                        triggered = false;
                    }
                    break;
                case 1:
                    if (Game.isKeyDown(key)) {
                        Game.promptActive = false;
                        triggered = true;
                    } else {
                        triggered = false;
                    }
                    break;
                case 2:
                    // Mode 2 also fires on key mask 524288, and it clears the current task instead
                    // of the prompt.
                    if (!Game.isKeyReleased(key) && !Game.isKeyPressed(524288)) {
                        triggered = false;
                        break;
                    }
                    Game.promptActive = false;
                    Game.currentTask = null;
                    Game.taskPending = false;
                    Game.taskId = -1;
                    triggered = true;
                    break;
                case 3:
                    if (Game.isKeyPressed(key)) {
                        Game.promptActive = false;
                        triggered = true;
                    } else {
                        triggered = false;
                    }
                    break;
                default:
                    triggered = false;
                    break;
            }
        } else {
            addFlag(16);
            triggered = false;
        }
        if (triggered) {
            if (this.attrs[7] > 0) {
                triggerEvent(this.attrs[7], false);
            }
            finish();
            // Mode 2 leaves the prompt as is.
            if (this.attrs[6] != 2) {
                Game.clearPrompt();
            }
        }
    }

    private boolean isAttackPhase() {
        return this.attrs[0] == 46 && (getPhase() == 4 || getPhase() == 5 || getPhase() == 6);
    }

    private boolean isSpecialHittable() {
        return (this.attrs[4] & 0x100) != 0;
    }

    private boolean isNormalHittable() {
        return (this.attrs[4] & 0x80) != 0;
    }

    private boolean detectsHits() {
        return (this.attrs[4] & 0x20) != 0;
    }

    private boolean isTargetable() {
        // Requires both bit 0x80 and bit 0x400 of attrs[4], as well as state 0.
        return isEnabled() && !hasFlag(64) && this.state == 0 && isNormalHittable() && (this.attrs[4] & 0x400) != 0;
    }

    private void updateDestructible() {
        switch (this.state) {
            case 0:
                releaseLinked();
                if (detectsHits()) {
                    updateBounds(0);
                    for (int i = 0; i < Game.bulletCount; i++) {
                        Unit bullet = Game.bullets[i];
                        // Bullets whose attrs[0] is 7, 8, 9, 11, 16, 20, 21, 22, 23, 28 or 29 hit
                        // only when bit 0x100 of attrs[4] is set. Every other bullet needs bit
                        // 0x80. At most one bullet lands per frame because of the break below.
                        if (bullet != null && bullet.state != 2 && (bullet.attrs[0] != 8 && bullet.attrs[0] != 9 && bullet.attrs[0] != 11
                                && bullet.attrs[0] != 28 && bullet.attrs[0] != 20 && bullet.attrs[0] != 21 && bullet.attrs[0] != 22
                                && bullet.attrs[0] != 23 && bullet.attrs[0] != 16 && bullet.attrs[0] != 7 && bullet.attrs[0] != 29
                                ? isNormalHittable() : isSpecialHittable())
                                && Game.unitInRect(bullet, this.bounds2)) {
                            // Damage is scaled by the bullet's attrs[22] as a percentage and
                            // truncated: a base of 40 with attrs[22] = 150 gives 40 * 150 / 100 =
                            // 60.
                            takeDamage(this, baseDamage(bullet.attrs[0]) * bullet.attrs[22] / 100, 0, bullet.attrs[3], bullet.attrs[4], bullet.attrs[0], bullet.attrs[23]);
                            // Setting state 2 stops the same bullet from hitting here again on
                            // later frames.
                            bullet.state = 2;
                            break;
                        }
                    }
                }
                if (this.sprite.isAnimationDone() && (Game.isStoryMode() || Game.isSurvivalMode() || Game.isChallengeMode())
                        && Game.isVisible(this) && (this.attrs[4] & 0x4000) != 0) {
                    enterPhase(0);
                }
                if ((this.attrs[4] & 1) != 0) {
                    if ((this.attrs[4] & 0x4000) != 0) {
                        // Cycles through four animation stages with timers kept in attrs[15..18]
                        switch (this.cooldown4) {
                            case 0:
                                this.attrs[15]--;
                                if (this.attrs[15] < 0) {
                                    setAnimation(this.attrs[12], 1);
                                    this.cooldown4 = 1;
                                }
                                break;
                            case 1:
                                if (this.sprite.isAnimationDone()) {
                                    setAnimation(this.attrs[13], -1);
                                    this.cooldown4 = 2;
                                    if (this.attrs[0] == 35) {
                                        // Kind 35 adds 10 to cooldown3 for the active stage, and
                                        // stage 3 removes it. Both steps must stay paired, or
                                        // cooldown3 drifts.
                                        this.cooldown3 += 10;
                                    }
                                    // The stage timers are reloaded from attrs[18] and attrs[16]
                                    // on entry, so each cycle repeats the same lengths.
                                    this.attrs[17] = this.attrs[18];
                                }
                                break;
                            case 2:
                                this.attrs[17]--;
                                if (this.attrs[17] < 0) {
                                    setAnimation(this.attrs[14], 1);
                                    this.cooldown4 = 3;
                                }
                                emitParticles(this.attrs[0] == 35 ? 1 : 14);
                                break;
                            case 3:
                                if (this.sprite.isAnimationDone()) {
                                    setAnimation(this.attrs[1], -1);
                                    if (this.attrs[0] == 35) {
                                        this.cooldown3 -= 10;
                                    }
                                    this.cooldown4 = 0;
                                    this.attrs[15] = this.attrs[16];
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        emitParticles(14);
                    }
                }
                // attrs[6] at or below zero starts phase 1. Debris spawns only when the current
                // animation is animationIds[14].
                if (this.attrs[6] <= 0) {
                    enterPhase(1);
                    if (this.sprite.getAnimation() == Game.animationIds[14]) {
                        spawnDebris(this.posX, this.posY, -1, true, true, false, 2);
                    }
                }
                if ((this.attrs[4] & 0x40) != 0) {
                    updateBounds(0);
                    if (Game.pointInRect(Game.player.posX, Game.player.posY, this.bounds2)) {
                        Game.player.target = this;
                    }
                }
                if ((this.attrs[4] & 0x1000) != 0) {
                    updateBounds(0);
                    for (int i = 0; i < Game.actorCount; i++) {
                        Unit actor = Game.actors[i];
                        // Every kind-1 actor inside bounds2 is re-targeted on every frame.
                        if (actor != null && actor.kind == 1 && Game.pointInRect(actor.posX, actor.posY, this.bounds2)) {
                            actor.target = this;
                        }
                    }
                }
                updateContact();
                break;
            case 1:
                if ((this.attrs[4] & 2) != 0) {
                    emitParticles(13);
                }
                if (this.sprite.isAnimationDone()) {
                    enterPhase(2);
                    Game.removeFromUpdate(this);
                }
                break;
            case 2:
                if ((this.attrs[4] & 4) != 0) {
                    emitParticles(13);
                }
                break;
            default:
                break;
        }
    }

    public static void clearInactive() {
        for (int i = 0; i < Game.unitCount; i++) {
            Unit actor = Game.units[i];
            // Every entry below unitCount is dereferenced, so none may be null. Kind 39 is
            // affected only when bit 0x80 is set, it is not frozen, and flag 64 is clear.
            if ((isMovableKind(actor.kind) || actor.kind == 39) && !isDead(actor)) {
                if (actor.kind == 1) {
                    actor.placeAt(9999, 17, -1, -1);
                } else if (actor.kind == 22) {
                    actor.updateState(9999, 0, true);
                } else if (actor.kind == 41) {
                    actor.updateAction(9999, 0, true);
                } else if (actor.kind == 39 && actor.isNormalHittable() && !actor.isFrozen() && !actor.hasFlag(64)) {
                    actor.setRange(0, 0, 9999, 0, -1);
                }
            }
        }
    }

    private int getMoveSpeed() {
        int run;
        if (this.state == 23) {
            run = 2048;
        } else if (this.state == 38 || this.state == 5 || this.state == 39 || this.state == 44) {
            if (isMoving2()) {
                run = 1536;
            } else if (hasRole1()) {
                run = 768;
            } else {
                run = 512;
            }
        } else if (this.state == 12) {
            run = 512;
        } else if (this.state == 26 || this.state == 37 || this.state == 45) {
            if (this.attrs[8] == 2) {
                run = 512;
            } else {
                run = 256;
            }
        } else if (this.state == 50 || this.state == 51) {
            run = 1280;
        } else if (this.state == 65) {
            run = 1024;
        } else {
            run = 512;
        }
        boolean escape = false;
        // Side effect: a kind-12 target that has left state 2 or is more than 140 away is dropped,
        // as is any other non-104 target that is dead or no longer contains this unit. Kind-104
        // targets are kept and never halve speed.
        if (this.target != null) {
            if (this.target.kind == 12) {
                if (this.target.state != 2 || Game.distance(this, this.target) > 140) {
                    this.target = null;
                } else {
                    escape = true;
                }
            } else if (this.target.kind != 104) {
                this.target.updateBounds(0);
                if (Game.pointInRect(this.posX, this.posY, this.target.bounds2) && !isDead(this.target)) {
                    escape = true;
                } else {
                    this.target = null;
                }
            }
        }
        if (escape) {
            // Halves the speed near a valid target: 1536 becomes 768.
            run >>= 1;
        }
        return run;
    }

    private int getCooldown() {
        int act2 = getAttackValue(this, this.attrs[5], 1);
        if ((Game.getLevelType(Game.currentLevel) == 0 && (Game.isTrainingMode() || Game.isStoryMode() || Game.isStoryMode()))
                || (Game.getLevelType(Game.currentLevel) == 1 && (Game.isBossMode() || Game.isTutorialMode()))) {
            // Halved for these level and mode pairs, truncating: 31 becomes 15.
            return act2 >> 1;
        }
        return act2;
    }
}
