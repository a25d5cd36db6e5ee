/*
 * Unit runs the per-frame behaviour of game objects, branching on its kind, its state and the
 * slots of its params array. It covers several cases: a zone that cycles through phases and spawns
 * falling effects, an edge-of-screen arrow for off-screen units, contact zones that toggle flag
 * bit 0x10, and pickups that apply a reward to GameWorld.player and show a popup. It also covers
 * script and goal triggers, and hazards that absorb projectiles and slow or capture units through
 * leader2. Most methods read and write GameWorld's static state, and they often refresh attackMask
 * with updateRect(0) before testing overlaps. create is the factory that registers new units with
 * GameWorld.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
    /**
     * Shared by every unit; runTaskTrigger resets it to 0 when it starts a script.
     */
    static int cooldown;
    /**
     * Fixed-point coordinates: they are shifted right by 8 before being passed to
     * GameWorld.getTile.
     */
    int posX, posY;
    int state;
    int velY;
    int kind;
    int screenX;
    int screenY;
    int flags;
    /**
     * Per-kind slots whose meaning depends on the method reading them; for example, updateSpawning
     * uses [17] as the phase, [9] as a countdown and [3] as the intensity, while updateContact
     * uses [7] as the mode.
     */
    int[] params;
    /**
     * Rectangle tested with rectsOverlap and pointInRect; callers run updateRect(0) before reading
     * it.
     */
    int[] attackMask;
    int cooldown2;
    Animator sprite;
    /**
     * Step of the wait/start/loop/end cycle in updateBehavior, running 0 to 3 and wrapping back to
     * 0.
     */
    private int phase = 0;
    /**
     * Linked unit that drives updateFall (kind 104), updateChase (kind 4) and the speed halving in
     * getSpeed; getSpeed sets it to null when the link condition fails.
     */
    Unit leader2;
    int groupId;
    Animator secondaryAnimator;
    /**
     * Four ints used as a rectangle by pointInRect, rectsOverlap and rectInside.
     */
    int[] bounds = new int[4];

    // Zone that, while the player is inside, switches between phases and keeps spawning falling effects
    private void updateSpawning() {
        // Nothing below runs while the player is outside, so the phase countdown in params[9]
        // stays where it is until the player returns.
        if (!GameWorld.pointInRect(GameWorld.player.posX, GameWorld.player.posY, this.bounds)) {
            return;
        }
        // The sound repeats once every 32 frames while the player stays inside.
        if (GLLib.frameCount2 % 32 == 0) {
            GameWorld.playSound(17);
        }
        GameWorld.player.currentZone = this;
        // The phase runs 0 → 1 → 2 → 0; only phases 0 and 2 call updateZone.
        switch (this.params[17]) {
            case 0: {
                // Every 16 frames it rolls against a threshold: params[6] in hard mode, params[7]
                // otherwise. A hit sets the intensity to 1 in hard mode or 2 in normal mode, and
                // starts phase 1 with an 80-tick countdown.
                if (GLLib.frameCount2 % 16 == 0) {
                    int roll = GameWorld.random(0, 100);
                    boolean hard = GameWorld.isHardMode();
                    int cfg_high = hard ? this.params[6] : this.params[7];
                    int new_star = 0;
                    if (roll <= cfg_high) {
                        this.params[3] = hard ? 1 : 2;
                        new_star = 1;
                    }
                    if (new_star != 0) {
                        GameWorld.flashScreen();
                        this.params[17] = 1;
                        this.params[9] = 80;
                    }
                }
                this.updateZone();
                break;
            }
            case 1: {
                // The countdown leaves phase 1 only after it goes negative, so a start value of 80
                // lasts 81 calls; the phase then starts phase 2 with 128 ticks and resets the
                // intensity to 0.
                --this.params[9];
                if (this.params[9] >= 0) break;
                GameWorld.flashScreen();
                this.params[17] = 2;
                this.params[9] = 128;
                this.params[3] = 0;
                break;
            }
            case 2: {
                // When the countdown goes negative the zone returns to phase 0, where it can roll
                // for a new surge.
                --this.params[9];
                if (this.params[9] < 0) {
                    this.params[17] = 0;
                }
                this.updateZone();
                break;
            }
        }
        // The stronger the current intensity, the more often an effect is spawned
        int spawn = 0;
        // Intensity 0 rolls every 16 frames and needs a roll below 50; intensity 1 rolls every 8
        // frames and needs below 70; intensity 2 rolls every 5 frames and needs below 90.
        switch (this.params[3]) {
            case 0: {
                if (GLLib.frameCount2 % 16 != 0) break;
                spawn = GameWorld.random(0, 100) < 50 ? 1 : 0;
                break;
            }
            case 1: {
                if (GLLib.frameCount2 % 8 != 0) break;
                spawn = GameWorld.random(0, 100) < 70 ? 1 : 0;
                break;
            }
            case 2: {
                if (GLLib.frameCount2 % 5 != 0) break;
                spawn = GameWorld.random(0, 100) < 90 ? 1 : 0;
                break;
            }
        }
        if (spawn == 0) return;
        int star_gfx = GameWorld.random(46, 48);
        // The spawn x is random across the 800-pixel width and y sits at 480, the bottom of the
        // same 800 by 480 area that updateTargeting clips against; both are converted to world
        // coordinates.
        int screen_x = GameWorld.random(0, 800);
        GameWorld.spawnEffect(GameWorld.toWorldX(screen_x), GameWorld.toWorldY(480), 56, star_gfx);
    }

    // Shows an arrow at the screen edge pointing toward this unit while it is off screen
    private void updateTargeting() {
        // Returns early for units that GameWorld.needsIndicator rejects.
        if (!GameWorld.needsIndicator(this)) {
            return;
        }
        // Runs before the clip, which reads screenX and screenY.
        this.saveScreenPos();
        // Clips the line from the screen centre (400, 240) to the unit against the 800 by 480
        // screen; a result of 0 means no arrow is drawn.
        int rc = GLLib.clipLineSegment(400, 240, this.screenX, this.screenY, 0, 0, 800, 480);
        if (rc == 0) {
            return;
        }
        this.updateRect(0);
        // No arrow is needed when the unit's rectangle is visible.
        if (this.isVisible(0)) {
            return;
        }
        // Rounds the angle to one of eight 45-degree directions by adding 23 before the division;
        // for example, 0° gives 0, 90° gives 113 / 45 = 2, and 350° gives 373 / 45 = 8.
        int direction = (23 + GLLib.angleToDegrees(GLLib.angleOf(this.screenX - 400, this.screenY - 240))) / 45;
        // The arrow graphic starts at 53 plus the direction. Kind 39 shifts it by 18 and kind 15
        // by 9. Kind 1 in stance 4 shifts it by 135 and uses a 15-pixel inset.
        int effect_id = 53 + direction;
        int offset = 8;
        if (this.kind == 39) {
            effect_id += 18;
            offset = 8;
        } else if (this.kind == 15) {
            effect_id += 9;
            offset = 8;
        } else if (this.kind == 1 && this.isStance4()) {
            effect_id += 135;
            offset = 15;
        }
        // Both x and y come from the same row of affineMatrix: row 0 when the unit's screenX is
        // less than row 0's x, otherwise row 1.
        int sx = this.screenX < GLLib.affineMatrix[0][0] ? GLLib.affineMatrix[0][0] : GLLib.affineMatrix[1][0];
        int sy = this.screenX < GLLib.affineMatrix[0][0] ? GLLib.affineMatrix[0][1] : GLLib.affineMatrix[1][1];
        // Moves a point on or past an edge inward by the inset, so x 0 becomes 8 and x 800 becomes
        // 792 with the default inset.
        sx = sx <= 0 ? (sx += offset) : (sx >= 800 ? (sx -= offset) : sx);
        sy = sy <= 0 ? (sy += offset) : (sy >= 480 ? (sy -= offset) : sy);
        // onIndicatorSpawned runs only when spawnChild2 reports success.
        if (!this.spawnChild2(effect_id, GameWorld.toWorldX(sx), GameWorld.toWorldY(sy))) return;
        this.onIndicatorSpawned();
    }

    private void updateContact() {
        // params[7] selects the mode, and params[3] set to 1 records that the player has touched
        // the zone. The masks 0xFFFFFFEF and the value 16 refer to the same bit, 0x10. Modes not
        // listed here do nothing.
        switch (this.params[7]) {
            case 1: {
                if (this.canInteract(this, GameWorld.player) && GameWorld.rectsOverlap(GameWorld.player.bodyRect, this.bounds)) {
                    // Flag 0x20 freezes bit 0x10. Otherwise bit 0x10 is set when the player's
                    // attachment exists and lacks its own 0x10 bit, and cleared in every other
                    // case.
                    if ((this.flags & 0x20) == 0) {
                        if (GameWorld.player.attachment != null && (GameWorld.player.attachment.flags & 0x10) == 0) {
                            this.flags |= 0x10;
                        } else {
                            this.flags &= 0xFFFFFFEF;
                        }
                    }
                    this.params[3] = 1;
                    break;
                }
                // After the player leaves, the zone is destroyed only if it was touched and
                // params[4] is 1.
                if (this.params[3] != 1 || this.params[4] != 1) break;
                this.destroy();
                this.secondaryAnimator = null;
                break;
            }
            case 0: 
            case 2: 
            case 6: {
                // While the player overlaps, bit 0x10 is cleared. After the player leaves, the
                // zone is either destroyed (params[4] is 1) or gets bit 0x10 set again.
                if (this.canInteract(this, GameWorld.player) && GameWorld.rectsOverlap(GameWorld.player.bodyRect, this.bounds)) {
                    this.flags &= 0xFFFFFFEF;
                    this.params[3] = 1;
                    break;
                }
                if (this.params[3] != 1) break;
                if (this.params[4] == 1) {
                    this.destroy();
                    this.secondaryAnimator = null;
                    break;
                }
                this.flags |= 0x10;
                this.secondaryAnimator = null;
                break;
            }
            case 5: {
                // The reverse of modes 0, 2 and 6: bit 0x10 is set while the player overlaps and
                // cleared after the player leaves, unless params[4] is 1, which destroys the zone.
                if (this.canInteract(this, GameWorld.player) && GameWorld.rectsOverlap(GameWorld.player.bodyRect, this.bounds)) {
                    this.addFlags(16);
                    this.params[3] = 1;
                    break;
                }
                if (this.params[3] != 1) break;
                if (this.params[4] == 1) {
                    this.destroy();
                    break;
                }
                this.clearFlags(16);
                break;
            }
            case 4: {
                // Mode 4 destroys the zone once it can interact and its whole bounds lie inside
                // the view rectangle.
                if (!this.canInteract(this, GameWorld.player) || !GameWorld.rectInside(this.bounds, GameWorld.viewRect)) break;
                this.destroy();
                break;
            }
        }
    }

    private void updateFall() {
        // Runs only while linked to a kind-104 unit whose params[2] is 11; that unit's params[7]
        // supplies the vertical speed.
        if (this.leader2 == null || this.leader2.kind != 104 || this.leader2.params[2] != 11) {
            return;
        }
        this.velY = GLLib.toFixed(this.leader2.params[7]);
        // The addition binds tighter than the shift, so this reads the tile at (posY + velY) >> 8,
        // where the unit would be after the move.
        int tile_id = GameWorld.getTile(this.posX >> 8, this.posY + this.velY >> 8);
        // Flag 512 lets the unit move into tile 1 or 12; when isNormal holds, it moves only into
        // tile 1. Any other tile stops it before it moves.
        if (this.hasFlag(512) && tile_id != 1 && tile_id != 12 || this.isNormal() && tile_id != 1) {
            this.stopMoving();
            return;
        }
        this.applyVelocity();
    }

    private void updateChase() {
        // Without a kind-4 leader whose item type is 55, the unit stops; if it was in state 61, it
        // first takes action 29, 48 or 1 depending on isPassive and isRetreating.
        if (this.leader2 == null || this.leader2.kind != 4 || GameWorld.itemTypes[this.leader2.params[0]] != 55) {
            if (this.state == 61) {
                if (this.isPassive()) {
                    this.setAction(29);
                } else if (this.isRetreating()) {
                    this.setAction(48);
                } else {
                    this.setAction(1);
                }
            }
            this.stopMoving();
            return;
        }
        this.applyVelocity();
        // Within distance 10 of the leader, the unit sets cooldown2 to 9 and strikes itself for
        // 9999.
        if (GameWorld.distance(this, this.leader2) >= 10) return;
        this.cooldown2 = 9;
        this.strike(this, 9999, 17, 0, 0, -1, false);
    }

    private static boolean swapSlotItem() {
        // Returns false and changes nothing when no matching slot is found. Otherwise it credits
        // the current slot with getBonusB of its item, then restores the selection that was active
        // after the search.
        int cur = GameWorld.player.getSlotIndex();
        int found = GameWorld.player.findSlotIndex(cur);
        if (found == -1) {
            return false;
        }
        found = GameWorld.player.getSlotIndex();
        GameWorld.player.selectSlot(cur);
        int item_id = PlayerCharacter.getItemCost(cur);
        int count = GameWorld.player.getBonusB(item_id);
        GameWorld.player.addSlotRemain(GameWorld.player.getSlotIndex(), count);
        GameWorld.player.selectSlot(found);
        return true;
    }

    private void updateState() {
        // updateFall runs before the drop sequence, so a kind-104 leader can move the unit first.
        this.unsyncChild();
        this.updateFall();
        // params[2] drives a drop at 1024 per frame. Stage 1 waits until the tile below is neither
        // 1 nor 12, then moves to stage 2. Stage 2 lands on tile 1 or 12.
        if (this.params[2] != 0) {
            this.velY = 1024;
            int tile_id = GameWorld.getTile(this.posX >> 8, this.posY + this.velY >> 8);
            if (this.params[2] == 1) {
                if (1 != tile_id && 12 != tile_id) {
                    this.params[2] = 2;
                }
            } else if (this.params[2] == 2 && (1 == tile_id || 12 == tile_id)) {
                // On landing the unit moves down by 9216, which is 36 << 8, and the drop ends.
                // Landing on tile 1 also clears flag 512 and sets cooldown2 to 20.
                this.posY += 9216;
                this.stopMoving();
                this.params[2] = 0;
                if (1 == tile_id) {
                    this.clearFlags(512);
                    this.cooldown2 = 20;
                }
            }
            // This addition also runs on the landing frame, using whatever velY holds after
            // stopMoving.
            this.posY += this.velY;
        }
        switch (this.state) {
            case 0: {
                this.updateRect(0);
                // Pickup is skipped while the player is in state 74, and it needs the hostility
                // check and an overlap with attackMask.
                if (GameWorld.player.state != 74 && this.isHostile(this, GameWorld.player, true) && GameWorld.rectsOverlap(this.attackMask, GameWorld.player.bodyRect)) {
                    boolean consumed;
                    boolean should_consume = false;
                    // Types 12, 20, 28, 43 and 47 place an effect (116) at the player's next x and
                    // top edge. They apply only once event 16416 is done, and they refresh the HUD
                    // when taken.
                    switch (this.params[0]) {
                        case 47: 
                        case 43: 
                        case 28: 
                        case 20: 
                        case 12: {
                            should_consume = true;
                            break;
                        }
                    }
                    if (should_consume) {
                        this.placeAt(116, GameWorld.player.posX + GameWorld.player.velX, GameWorld.player.bounds[1]);
                    }
                    boolean applied = should_consume;
                    if (should_consume && GameWorld.isEventDone(16416) || !should_consume) {
                        consumed = true;
                        // consumed starts true, so a type with no case here, such as 43, is taken
                        // with only the sound and removal.
                        switch (this.params[0]) {
                            case 0: {
                                // Adds a quarter of the player's params[3]; for example, 400 gives
                                // 100.
                                GameWorld.player.addRegen(GameWorld.player.params[3] / 4);
                                break;
                            }
                            case 4: {
                                // Types 4, 24, 32 and 51 are taken only when the player is in the
                                // matching slot group and swapSlotItem succeeds; otherwise the
                                // pickup stays in the world.
                                consumed = GameWorld.player.isSlotGroupA() ? Unit.swapSlotItem() : false;
                                break;
                            }
                            case 8: {
                                GameWorld.player.setMode(0);
                                break;
                            }
                            case 12: {
                                int total;
                                // Types 12, 20, 28 and 47 work on slots 0, 4, 8 and 16. An
                                // existing entry keeps its total after initSlot; a new entry gets
                                // a free slot and a total of 0.
                                GameWorld.player.selectSlot(0);
                                int found = GameWorld.player.findSlotIndex(GameWorld.player.getSlotIndex());
                                if (found == -1) {
                                    found = GameWorld.player.findFreeSlot();
                                    total = 0;
                                } else {
                                    total = GameWorld.player.getSlotTotal();
                                }
                                GameWorld.player.initSlot(GameWorld.player.getSlotIndex(), found);
                                if (total > 0) {
                                    GameWorld.player.addSlotRemain(GameWorld.player.getSlotIndex(), total);
                                }
                                GameWorld.player.restart();
                                break;
                            }
                            case 16: {
                                GameWorld.player.setEnergy(96000);
                                break;
                            }
                            case 20: {
                                int total;
                                GameWorld.player.selectSlot(4);
                                int found = GameWorld.player.findSlotIndex(GameWorld.player.getSlotIndex());
                                if (found == -1) {
                                    found = GameWorld.player.findFreeSlot();
                                    total = 0;
                                } else {
                                    total = GameWorld.player.getSlotTotal();
                                }
                                GameWorld.player.initSlot(GameWorld.player.getSlotIndex(), found);
                                if (total > 0) {
                                    GameWorld.player.addSlotRemain(GameWorld.player.getSlotIndex(), total);
                                }
                                GameWorld.player.restart();
                                break;
                            }
                            case 24: {
                                consumed = GameWorld.player.isSlotGroupB() ? Unit.swapSlotItem() : false;
                                break;
                            }
                            case 28: {
                                int total;
                                GameWorld.player.selectSlot(8);
                                int found = GameWorld.player.findSlotIndex(GameWorld.player.getSlotIndex());
                                if (found == -1) {
                                    found = GameWorld.player.findFreeSlot();
                                    total = 0;
                                } else {
                                    total = GameWorld.player.getSlotTotal();
                                }
                                GameWorld.player.initSlot(GameWorld.player.getSlotIndex(), found);
                                if (total > 0) {
                                    GameWorld.player.addSlotRemain(GameWorld.player.getSlotIndex(), total);
                                }
                                GameWorld.player.restart();
                                break;
                            }
                            case 32: {
                                consumed = GameWorld.player.isSlotGroupC() ? Unit.swapSlotItem() : false;
                                break;
                            }
                            case 47: {
                                int total;
                                GameWorld.player.selectSlot(16);
                                int found = GameWorld.player.findSlotIndex(GameWorld.player.getSlotIndex());
                                if (found == -1) {
                                    found = GameWorld.player.findFreeSlot();
                                    total = 0;
                                } else {
                                    total = GameWorld.player.getSlotTotal();
                                }
                                GameWorld.player.initSlot(GameWorld.player.getSlotIndex(), found);
                                if (total > 0) {
                                    GameWorld.player.addSlotRemain(GameWorld.player.getSlotIndex(), total);
                                }
                                GameWorld.player.restart();
                                break;
                            }
                            case 51: {
                                consumed = GameWorld.player.isSlotGroupF() ? Unit.swapSlotItem() : false;
                                break;
                            }
                            case 59: 
                            case 63: {
                                // The cap is config 25, or config 26 while the player's mode is
                                // busy. At or above the cap the pickup is refused; below it, one
                                // point is added.
                                int max = GameWorld.getConfigValue(25);
                                if (GameWorld.player.isModeBusy()) {
                                    max = GameWorld.getConfigValue(26);
                                }
                                if (GameWorld.player.getPoints() >= max) {
                                    consumed = false;
                                    break;
                                }
                                GameWorld.player.addPoints(1);
                                break;
                            }
                            case 67: {
                                GameWorld.player.setGravity(GameWorld.getGravityValue());
                                break;
                            }
                            case 71: {
                                PlayerCharacter.setBoostTimers(100, GameWorld.getBoostValue());
                            }
                        }
                        if (consumed) {
                            // Sound 32 is the default; types 39 and 55 use 14 and type 0 uses 19.
                            int ord = 32;
                            if (this.params[0] == 39 || this.params[0] == 55) {
                                ord = 14;
                            } else if (this.params[0] == 0) {
                                ord = 19;
                            }
                            GameWorld.playSound(ord);
                            this.detachChild();
                            if (applied) {
                                GameWorld.refreshHud();
                            }
                            // State 1 shows the popup and removes the unit on its next update.
                            this.state = 1;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (this.params[0] != 0) {
                    // 209 in params[1] is replaced with the icon for this type before it is shown
                    // as the amount.
                    if (this.params[1] == 209) {
                        this.params[1] = this.getIconId(this.params[0]);
                    }
                }
                int reward_kind = this.params[0] + 3;
                int reward_amount = this.params[1];
                // The popup is skipped when it is blocked, in quiet mode or when the HUD is
                // hidden, but the pickup is still removed and recorded.
                if (!GameWorld.isPopupBlocked() && !GameWorld.quietMode && !GameWorld.isHudHidden()) {
                    short[] data = new short[]{16, -1, -1, -1, 5, (short)reward_kind, 2, 2060, 101, (short)reward_amount};
                    // Only one popup is kept: the previous one is destroyed before create
                    // registers the new kind-16 unit.
                    if (GameWorld.rewardPopup != null) {
                        GameWorld.rewardPopup.destroy();
                        GameWorld.rewardPopup = null;
                    }
                    GameWorld.rewardPopup = Unit.create(16, data);
                }
                GameWorld.removeUnit(this);
                GameWorld.recordPickup(this);
                this.destroy();
                break;
            }
        }
        // Runs in every state, including right after the unit is destroyed in state 1.
        this.updateTargeting();
    }

    private void runTaskTrigger() {
        // Only type 0 is handled; any other type reports its groupId through clearResource.
        switch (this.params[0]) {
            case 0: {
                // A finished script is dropped so a new one can start.
                if (GameWorld.activeScript != null && !GameWorld.activeScript.isRunning()) {
                    GameWorld.activeScript = null;
                }
                // If a script is still running, the trigger stays alive and retries on a later
                // call. Once nothing is running, the trigger starts the matching track if one
                // exists, resets the player's flash time and the shared cooldown, and destroys
                // itself even when no track matched.
                if (this.params[1] > 0) {
                    if (GameWorld.activeScript == null) {
                        GameWorld.activeScript = new ScriptTrack();
                    }
                    if (!GameWorld.activeScript.isRunning()) {
                        int index = ScriptTrack.indexOfTrack(this.params[1]);
                        if (index >= 0) {
                            GameWorld.activeScript.startTrack(index);
                            GameWorld.activeScript.resume();
                        }
                        GameWorld.player.setFlashTime(0);
                        Unit.cooldown = 0;
                        this.destroy();
                        break;
                    }
                }
                break;
            }
            default: {
                GLLib.clearResource(new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(this.groupId).toString());
            }
        }
    }

    private void checkTaskGoal() {
        // Bit 16 ends up set whenever the goal does not fire this frame.
        this.clearFlags(16);
        boolean fired = this.canInteract(this, GameWorld.player) && GameWorld.player.isNotSpecial() && GameWorld.pointInRect(GameWorld.player.posX, GameWorld.player.posY, this.bounds);
        if (!fired) {
            this.addFlags(16);
        } else {
            // The player is stopped and put in state 2 as soon as they stand inside. If the event
            // test below fails, goalPending stays true.
            GameWorld.goalPending = true;
            GameWorld.player.stopMoving();
            GameWorld.player.setState(2);
            if (this.params[8] != -1) {
                GameWorld.player.playAnim(this.params[8], -1);
            }
            // The event bit comes from params[5]; for example, 3 gives 1 << 3 = 8.
            int check = GameWorld.eventMask(1 << this.params[5]);
            // params[6] picks the test: 0 and 3 need the event done, 1 needs it seen, and 2 needs
            // it cleared or event 524288 done. Any other value never fires.
            switch (this.params[6]) {
                case 0: {
                    if (GameWorld.isEventDone(check)) {
                        GameWorld.goalPending = false;
                        // The levelFinished guard makes the level-end sequence and setGameState(8)
                        // run at most once.
                        if (!GameWorld.levelFinished) {
                            GameWorld.player.checkMode();
                            GameWorld.activeScript = null;
                            GameWorld.scriptPlaying = false;
                            GameWorld.scriptIndex = -1;
                            GameWorld.levelFinished = true;
                            GameWorld.setGameState(8);
                        }
                        break;
                    }
                    fired = false;
                    break;
                }
                case 2: {
                    if (GameWorld.isEventCleared(check) || GameWorld.isEventDone(524288)) {
                        GameWorld.goalPending = false;
                        GameWorld.activeScript = null;
                        GameWorld.scriptPlaying = false;
                        GameWorld.scriptIndex = -1;
                        break;
                    }
                    fired = false;
                    break;
                }
                case 1: {
                    if (GameWorld.isEventSeen(check)) {
                        GameWorld.goalPending = false;
                        break;
                    }
                    fired = false;
                    break;
                }
                case 3: {
                    if (GameWorld.isEventDone(check)) {
                        GameWorld.goalPending = false;
                        break;
                    }
                    fired = false;
                    break;
                }
                default: {
                    fired = false;
                }
            }
        }
        if (!fired) return;
        // On firing, the goal hands over to params[7] when it is positive, destroys itself, and
        // refreshes the HUD unless the mode is 2.
        if (this.params[7] > 0) {
            this.transferTo(this.params[7], false);
        }
        this.destroy();
        if (this.params[6] == 2) return;
        GameWorld.refreshHud();
    }

    private boolean isBusy() {
        // True only for type 35 whose column is 4, 5 or 6.
        return this.params[0] == 35 && (this.getColumn() == 4 || this.getColumn() == 5 || this.getColumn() == 6);
    }

    public static Unit create(int kind, short[] data) {
        Unit u;
        // Kind 0 builds a PlayerCharacter. Kind 2 returns null once 60 or more projectiles exist,
        // so callers must handle null. Kind 102 is built but not added to GameWorld.
        if (kind == 0) {
            Unit player = new PlayerCharacter();
            player.init(kind, data);
            GameWorld.addUnit(player);
            u = player;
        } else if (kind == 2 && GameWorld.projectileCount >= 60) {
            u = null;
        } else {
            Unit unit = new Unit();
            unit.init(kind, data);
            if (kind != 102) {
                GameWorld.addUnit(unit);
            }
            u = unit;
        }
        return u;
    }

    private boolean isLocked() {
        // Bit 0x100 of params[4]; the next two methods test bits 0x80 and 0x20 in the same way.
        if ((this.params[4] & 0x100) == 0) return false;
        return true;
    }

    private boolean isActive2() {
        if ((this.params[4] & 0x80) == 0) return false;
        return true;
    }

    private boolean isAggressive() {
        if ((this.params[4] & 0x20) == 0) return false;
        return true;
    }

    private boolean isReadyToAttack() {
        // Needs isActive, no flag 64, state 0, bit 0x80 and bit 0x400 all at once.
        if (!this.isActive() || this.hasFlag(64) || this.state != 0 || !this.isActive2() || (this.params[4] & 0x400) == 0) return false;
        return true;
    }

    private void updateBehavior() {
        switch (this.state) {
            case 0: {
                this.unsyncChild();
                // At most one projectile is absorbed per frame. Projectile types 7, 8, 9, 11, 16,
                // 20 to 23, 28 and 29 need bit 0x100, other types need bit 0x80, and the
                // projectile must lie inside attackMask.
                if (this.isAggressive()) {
                    this.updateRect(0);
                    for (int i = 0; i < GameWorld.projectileCount; ++i) {
                        Unit target = GameWorld.projectiles[i];
                        if (target == null || target.state == 2 || !(target.params[0] == 8 || target.params[0] == 9 || target.params[0] == 11 || target.params[0] == 28 || target.params[0] == 20 || target.params[0] == 21 || target.params[0] == 22 || target.params[0] == 23 || target.params[0] == 16 || target.params[0] == 7 || target.params[0] == 29 ? this.isLocked() : this.isActive2()) || !GameWorld.unitInRect(target, this.attackMask)) continue;
                        int damage = this.getDamage(target.params[0]);
                        // The damage is scaled by the projectile's params[22] as a percentage; for
                        // example, 40 at 50 gives 20.
                        this.dealDamage(this, damage * target.params[22] / 100, 0, target.params[3], target.params[4], target.params[0], target.params[23]);
                        // Setting state 2 stops this projectile from being absorbed again by any
                        // unit's scan.
                        target.state = 2;
                        break;
                    }
                }
                // With bit 0x4000, pressing fire, jump or action near the unit restarts phase 0
                // once the current animation has finished.
                if (this.sprite.isFinished() && (GameWorld.isFirePressed() || GameWorld.isJumpPressed() || GameWorld.isActionPressed()) && GameWorld.isNearPlayer(this) && (this.params[4] & 0x4000) != 0) {
                    this.enterPhase(0);
                }
                if ((this.params[4] & 1) != 0) {
                    if ((this.params[4] & 0x4000) != 0) {
                        // Cycle: wait, start animation, active loop, end animation
                        switch (this.phase) {
                            case 0: {
                                // params[16] reloads the wait in params[15], params[18] reloads
                                // the active length in params[17], params[12] to params[14] are
                                // the three animations, and params[1] is the idle animation.
                                this.params[15]--;
                                if (this.params[15] >= 0) break;
                                this.setAnimation(this.params[12], 1);
                                this.phase = 1;
                                break;
                            }
                            case 1: {
                                if (!this.sprite.isFinished()) break;
                                this.setAnimation(this.params[13], -1);
                                this.phase = 2;
                                if (this.params[0] == 53) {
                                    // For type 53, cooldown2 is raised by 10 during the active
                                    // loop and lowered by 10 when it ends, so the two changes
                                    // balance.
                                    this.cooldown2 += 10;
                                }
                                this.params[17] = this.params[18];
                                break;
                            }
                            case 2: {
                                this.params[17]--;
                                if (this.params[17] < 0) {
                                    this.setAnimation(this.params[14], 1);
                                    this.phase = 3;
                                }
                                // The effect is applied on every active tick, including the tick
                                // that starts the end animation.
                                this.applyEffect(this.params[0] == 53 ? 1 : 14);
                                break;
                            }
                            case 3: {
                                if (!this.sprite.isFinished()) break;
                                this.setAnimation(this.params[1], -1);
                                if (this.params[0] == 53) {
                                    this.cooldown2 -= 10;
                                }
                                this.phase = 0;
                                this.params[15] = this.params[16];
                                break;
                            }
                        }
                    } else {
                        this.applyEffect(14);
                    }
                }
                // A params[6] value of 0 or below starts phase 1; units using sprite set 14 also
                // start a build at their position.
                if (this.params[6] <= 0) {
                    this.enterPhase(1);
                    if (this.sprite.getSpriteSet() == GameWorld.spriteSets[14]) {
                        this.startBuild(this.posX, this.posY, -1, true, true, false, 2);
                    }
                }
                Unit o;
                // Bit 0x40 links the player, and bit 0x1000 links each kind-1 actor, inside
                // attackMask to this unit through leader2, which getSpeed then reads.
                if ((this.params[4] & 0x40) != 0) {
                    this.updateRect(0);
                    if (GameWorld.pointInRect(GameWorld.player.posX, GameWorld.player.posY, this.attackMask)) {
                        GameWorld.player.leader2 = this;
                    }
                }
                if ((this.params[4] & 0x1000) != 0) {
                    this.updateRect(0);
                    for (int i2 = 0; i2 < GameWorld.actorCount; ++i2) {
                        o = GameWorld.actors[i2];
                        if (o == null || o.kind != 1 || !GameWorld.pointInRect(o.posX, o.posY, this.attackMask)) continue;
                        o.leader2 = this;
                    }
                }
                this.updateTargeting();
                break;
            }
            case 1: {
                if ((this.params[4] & 2) != 0) {
                    this.applyEffect(13);
                }
                // Once the phase-1 animation finishes, the unit enters phase 2 and is removed from
                // GameWorld.
                if (!this.sprite.isFinished()) break;
                this.enterPhase(2);
                GameWorld.removeUnit(this);
                break;
            }
            case 2: {
                if ((this.params[4] & 4) == 0) break;
                this.applyEffect(13);
            }
        }
    }

    public static void expireFarAgents() {
        // Every entry below enemyCount must be non-null, because its kind is read without a check.
        // Depleted units and units that are neither an enemy kind nor kind 39 are skipped.
        for (int looped = 0; looped < GameWorld.enemyCount; ++looped) {
            Unit o = GameWorld.enemies[looped];
            if (!Unit.isEnemyKind(o.kind) && o.kind != 39 || Unit.isDepleted(o)) continue;
            // Each kind has its own path, all using 9999; kind 39 is hit only if bit 0x80 is set,
            // it is not frozen and it lacks flag 64.
            if (o.kind == 1) {
                o.applyHit(9999, 17, -1, -1);
                continue;
            }
            if (o.kind == 22) {
                o.tickTimer(9999, 0, true);
                continue;
            }
            if (o.kind == 41) {
                o.runCommand(9999, 0, true);
                continue;
            }
            if (o.kind != 39) continue;
            if (o.isActive2()) {
                if (!o.isFrozen() && !o.hasFlag(64)) {
                    o.takeDamage(0, 0, 9999, 0, -1);
                }
            }
        }
    }

    private int getSpeed() {
        int base;
        // For example, state 38 gives 1536 when ready, 768 when aggressive and 512 otherwise;
        // states 26, 37 and 45 give 512 only when params[8] is 2.
        if (this.state == 23) {
            base = 2048;
        } else if (this.state == 38 || this.state == 5 || this.state == 39 || this.state == 44) {
            base = this.isReady() ? 1536 : (this.isAggressive2() ? 768 : 512);
        } else if (this.state == 12) {
            base = 512;
        } else if (this.state == 26 || this.state == 37 || this.state == 45) {
            base = this.params[8] == 2 ? 512 : 256;
        } else if (this.state == 50 || this.state == 51) {
            base = 1280;
        } else if (this.state == 65) {
            base = 1024;
        } else {
            base = 512;
        }
        // Half speed while held by a nearby leader
        boolean ok = false;
        // A kind-12 leader must be in state 2 and within 180. A kind-104 leader is kept but never
        // halves the speed. Any other kind needs this unit inside its attackMask and must not be
        // depleted. A failed check also clears leader2.
        if (this.leader2 != null) {
            if (this.leader2.kind == 12) {
                ok = this.leader2.state == 2 && GameWorld.distance(this, this.leader2) <= 180;
                if (!ok) {
                    this.leader2 = null;
                }
            } else if (this.leader2.kind != 104) {
                this.leader2.updateRect(0);
                ok = GameWorld.pointInRect(this.posX, this.posY, this.leader2.attackMask) && !Unit.isDepleted(this.leader2);
                if (!ok) {
                    this.leader2 = null;
                }
            }
        }
        if (ok) {
            // For example, 1536 becomes 768.
            base >>= 1;
        }
        return base;
    }
}
