/*
 * Runs the per-tick logic for several kinds of actors: trigger zones that react to the player's
 * hitbox, pickups that apply an effect and then despawn, task triggers that start a ScriptTrack,
 * and combat actors that absorb projectiles and drive a timed animation cycle. Most routines read
 * their configuration and progress from the params array, and they pass information through bit 16
 * of flags, the anchor link and static Game state. A pickup moves from state 0 to state 1 when its
 * effect succeeds and is removed on the next call, so the effect is applied only once. Speed and
 * range helpers derive their values from state, anchor validity and level lighting.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

// Per-tick behaviour of actors: off-screen indicators, trigger and task handling, item and
// slot actions, and combat state checks. Members used here without a declaration are
// declared in the other sections of this class.
class Actor {
    /**
     * Fixed-capacity item table read by isNearWaypoint. Only the first currentLevelItemCount
     * entries are scanned, and those entries may be null.
     */
    public static Item[] currentLevelItems = new Item[1000];
    /**
     * Count of leading entries in currentLevelItems that isNearWaypoint scans. A count of 0 makes
     * that scan find nothing.
     */
    public static int currentLevelItemCount = 0;
    /**
     * Reset to 0 by runTaskTrigger whenever it starts a script track.
     */
    static int chainCount;
    int state;
    int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    int flags;
    /**
     * Per-actor integer slots whose meaning depends on the routine reading them. For example,
     * updateTriggerState uses index 7 as the mode, index 3 as an entered latch and index 4 as a
     * one-shot switch, while updateCombat treats index 4 as a bit set.
     */
    int[] params;
    Actor target;
    /**
     * Rectangle tested against the player and other actors after updateBounds(0) refreshes it.
     * Each routine here that reads it calls updateBounds(0) first.
     */
    int[] hitBox2;
    /**
     * Adjusted directly here: set to 9 in updateAction and 20 on landing in updateTask, and raised
     * or lowered by 10 for type 43 in the combat animation cycle.
     */
    int cooldown2;
    Sprite sprite;
    Sprite effectAnimation;
    int ownerId;
    /**
     * Actor this one is tied to. getMoveSpeed clears it once it is no longer valid, and
     * updateCombat sets itself as the anchor of actors standing inside its hitBox2.
     */
    Actor anchor;
    /**
     * Four-int rectangle tested against the player's hitBox, against points and against
     * Game.activeZone.
     */
    int[] bounds = new int[4];
    /**
     * Phase index of the four-step animation cycle in updateCombat, moving 0, 1, 2, 3 and back to
     * 0. It is not a tick counter.
     */
    private int idleTicks = 0;

    // Shows a marker at the screen edge pointing toward this actor while it is off screen.
    private void updateOffscreenIndicator() {
        // Only actors that Game tracks get a marker.
        if (Game.isTracked(this)) {
            this.toTilePos();
            // Intersects the line from the screen centre (160,120) to the actor's screen position
            // with the 320x240 screen rectangle. A nonzero result means the line crosses an edge,
            // and the crossing points are then read from GLLib.intersectPoints below.
            if (GLLib.lineRectIntersect(160, 120, this.screenX, this.screenY, 0, 0, 320, 240) != 0) {
                this.updateBounds(0);
                // No marker is shown when isBoxAtTarget(0) reports true after the bounds have been
                // refreshed.
                if (!this.isBoxAtTarget(0)) {
                    // Rounds the direction to the nearest 45-unit sector by adding 23 before
                    // dividing. For example, a normalised angle of 100 gives (100 + 23) / 45 = 2.
                    int v5 = (GLLib.normalizeAngle((GLLib.angleOf(this.screenX - 160, this.screenY - 120))) + 23) / 45;
                    // The child frame is the sector plus a base of 53 by default. Kind 39 uses
                    // base 71, kind 15 uses base 62, and kind 1 with a wide marker uses base 188.
                    // v1 is the inset from the edge: 8 normally and 15 for the wide marker.
                    int v3 = v5 + 53;
                    int v1 = 8;
                    if (this.kind == 39) {
                        v5 += 71;
                        v3 = v5;
                    }
                    else {
                        if (this.kind == 15) {
                            v5 += 62;
                            v3 = v5;
                        }
                        else if (this.kind == 1) {
                            if (this.usesWideMarker()) {
                                v5 += 188;
                                v3 = v5;
                                v1 = 15;
                            }
                        }
                    }
                    // Of the two crossing points, the second is used when the actor's screen X is
                    // at or right of the first point's X. Both coordinates are taken from the same
                    // point.
                    int v10 = this.screenX >= GLLib.intersectPoints[0][0] ? GLLib.intersectPoints[1][0] : GLLib.intersectPoints[0][0];
                    int v11 = this.screenX >= GLLib.intersectPoints[0][0] ? GLLib.intersectPoints[1][1] : GLLib.intersectPoints[0][1];
                    // Pushes a point that lies on or past an edge inward by v1 so the marker stays
                    // on screen. For example, v10 = 320 with v1 = 8 becomes 312. X and Y are
                    // handled independently, so a corner point moves on both axes.
                    if (v10 <= 0) {
                        v10 += v1;
                    }
                    else if (v10 >= 320) {
                        v10 -= v1;
                    }
                    if (v11 <= 0) {
                        v11 += v1;
                    }
                    else if (v11 >= 240) {
                        v11 -= v1;
                    }
                    // Converts the clamped screen point back to world coordinates. syncMount runs
                    // only when showChild accepts the child.
                    if (this.showChild(v3, Game.toWorldX(v10), Game.toWorldY(v11))) {
                        this.syncMount();
                    }
                }
            }
        }
    }

    /**
     * Requests child 116 at the actor's next horizontal position (posX + velX) with bounds[1] as
     * the vertical coordinate. syncMount follows only when showChild returns true.
     */
    private void interactWithPlayer() {
        if (this.showChild(116, this.posX + this.velX, this.bounds[1])) {
            this.syncMount();
        }
    }

    // --- Trigger dispatch ---

    private void updateTriggerState() {
        // params[7] selects the trigger mode. Modes 3, and any value not listed, do nothing.
        switch (this.params[7]) {
            case 0:
            case 2:
            case 6:
                // While the player overlaps bounds on a shared route, flag 16 is cleared (-17 is
                // the complement of 16) and params[3] latches 1 to record that the player entered.
                if (Actor.sharesRoute(this, Game.player) && Game.rectsOverlap(Game.player.hitBox, this.bounds)) {
                    this.flags &= -17;
                    this.params[3] = 1;
                    return;
                }
                else {
                    // After the player leaves, nothing happens unless entry was latched. params[4]
                    // == 1 makes the trigger one-shot and removes it; otherwise flag 16 is set
                    // again. params[3] is never reset here, so this exit branch runs again on
                    // every tick the player stays outside.
                    if (this.params[3] != 1) {
                        return;
                    }
                    else if (this.params[4] != 1) {
                        this.flags |= 16;
                        this.effectAnimation = null;
                    }
                    else {
                        this.markRemoved();
                        this.effectAnimation = null;
                    }
                    return;
                }
            case 1:
                // Mode 1: when flag 32 is set, flags are left untouched. Otherwise flag 16 is set
                // if the player's linkedActor exists and lacks flag 16, and cleared in every other
                // case, including a null linkedActor. The entry latch is set either way.
                if (Actor.sharesRoute(this, Game.player) && Game.rectsOverlap(Game.player.hitBox, this.bounds)) {
                    if ((this.flags & 32) == 0) {
                        if (Game.player.linkedActor != null) {
                            if ((Game.player.linkedActor.flags & 16) == 0) {
                                this.flags |= 16;
                                this.params[3] = 1;
                                return;
                            }
                        }
                        this.flags &= -17;
                    }
                    this.params[3] = 1;
                    return;
                }
                else {
                    // In mode 1, leaving only matters for a one-shot trigger (params[4] == 1).
                    // Otherwise flag 16 keeps whatever value it had while the player was inside.
                    if (this.params[3] != 1) {
                        return;
                    }
                    else if (this.params[4] != 1) {
                        return;
                    }
                    else {
                        this.markRemoved();
                        this.effectAnimation = null;
                        return;
                    }
                }
            case 5:
                // Mode 5 inverts mode 0: flag 16 is set while the player is inside and removed
                // after the player leaves, unless the trigger is one-shot. effectAnimation is not
                // cleared in this mode.
                if (Actor.sharesRoute(this, Game.player) && Game.rectsOverlap(Game.player.hitBox, this.bounds)) {
                    this.addFlags(16);
                    this.params[3] = 1;
                    return;
                }
                else {
                    if (this.params[3] != 1) {
                        return;
                    }
                    else if (this.params[4] != 1) {
                        this.removeFlags(16);
                        return;
                    }
                    else {
                        this.markRemoved();
                        return;
                    }
                }
            case 4:
                // Mode 4 ignores player overlap. It is removed once its bounds fall inside
                // Game.activeZone, checked only while it shares the player's route.
                if (Actor.sharesRoute(this, Game.player)) {
                    if (Game.rectInZone(this.bounds, Game.activeZone)) {
                        this.markRemoved();
                    }
                    return;
                }
                else {
                    return;
                }
            default:
                return;
        }
    }

    // --- Movement and action updates ---

    private void updateMovement2() {
        // Acts only when anchored to a kind-104 actor whose params[2] is 11, taking vertical
        // velocity from that actor's params[7]. In posY + velY >> 8, the addition binds first, so
        // the predicted position is shifted rather than velY alone.
        if (this.anchor != null && this.anchor.kind == 104 && this.anchor.params[2] == 11) {
            this.velY = GLLib.scaleValue(this.anchor.params[7]);
            int v1 = Game.tileAt(this.posX >> 8, this.posY + this.velY >> 8);
            // Stops instead of moving when flag 512 is set and the next tile is neither 1 nor 12,
            // or when isFree() holds and the next tile is not 1. Tile 12 therefore lets the actor
            // pass only when it is not free.
            if (this.hasFlag(512) && v1 != 1 && v1 != 12 || this.isFree() && v1 != 1) {
                this.stopAll();
                return;
            }
            this.applyMotion();
        }
    }

    private void updateAction() {
        // When anchored to a kind-4 actor of object type 21, the actor keeps moving toward it.
        // Within distance 10 it sets cooldown2 to 9 and dispatches action 17 on itself.
        if (this.anchor != null && this.anchor.kind == 4 && Game.objectTypes[this.anchor.params[0]] == 21) {
            this.applyMotion();
            if (Game.distance(this, this.anchor) < 10) {
                this.cooldown2 = 9;
                this.dispatchEntityAction(this, 9999, 17, 0, 0, -1, false);
            }
        }
        else {
            // In state 61, one action is chosen by priority: 29 if blocking flags are set,
            // otherwise 48 if mode five is ready, otherwise 1. stopAll follows in every
            // non-anchored case.
            if (this.state == 61) {
                if (this.hasBlockingFlags()) {
                    this.performAction(29);
                }
                else if (this.isModeFiveReady()) {
                    this.performAction(48);
                }
                else {
                    this.performAction(1);
                }
            }
            this.stopAll();
        }
    }

    /**
     * Returns false, and changes nothing, when the current slot has no index.
     */
    private static boolean tryMoveItem() {
        boolean v0 = true;
        int v1 = Game.player.getSlot();
        if (Game.player.findSlotIndex(v1) == -1) {
            v0 = false;
        }
        else {
            // Saves the selection in v2, selects v1, credits the selected slot with the discounted
            // price of item v1, and then restores v2. The selection therefore ends as it was
            // before this branch.
            int v2 = Game.player.getSlot();
            Game.player.selectSlot(v1);
            int v3 = Player.getItemPrice(v1);
            int v4 = Game.player.getDiscount(v3);
            Game.player.addSlotCount(Game.player.getSlot(), v4);
            Game.player.selectSlot(v2);
        }
        return v0;
    }

    private void updateTask() {
        int v0_2;
        // Counters are reset and anchored motion applied before the fall phase and the state
        // switch run.
        this.resetCounters();
        this.updateMovement2();
        // params[2] is a landing phase. In phase 1 the actor waits until the tile 1024 units below
        // is neither 1 nor 12, then moves to phase 2. In phase 2 it waits for tile 1 or 12, then
        // jumps down 4096, stops and returns to phase 0.
        if (this.params[2] != 0) {
            this.velY = 1024;
            int v1 = Game.tileAt(this.posX >> 8, this.posY + this.velY >> 8);
            if (this.params[2] == 1) {
                if (v1 != 1 && 12 != v1) {
                    this.params[2] = 2;
                }
            }
            else if (this.params[2] == 2 && (v1 == 1 || v1 == 12)) {
                this.posY += 4096;
                this.stopAll();
                this.params[2] = 0;
                // Landing on tile 1, but not on tile 12, also clears flag 512 and starts cooldown2
                // at 20.
                if (v1 == 1) {
                    this.removeFlags(512);
                    this.cooldown2 = 20;
                }
            }
            // Applied on every tick the phase was nonzero at the check, including the landing
            // tick. velY is read after stopAll.
            this.posY += this.velY;
        }
        switch (this.state) {
            case 1: {
                // params[1] == 209 is replaced by defaultValueFor(params[0]) before it goes into
                // the popup, except for type 0.
                if (this.params[0] != 0 && this.params[1] == 209) {
                    this.params[1] = Actor.defaultValueFor(this.params[0]);
                }
                int v0_1 = this.params[0] + 3;
                // The popup is created unless isHeavyFog, popupDisabled and isPopupBlocked all
                // hold. Any existing popup is removed first, so Game.popupActor holds at most one.
                // The array embeds params[0] + 3 and params[1] as the configuration for the new
                // kind-16 actor.
                if (!Game.isHeavyFog() || !Game.popupDisabled || !Game.isPopupBlocked()) {
                    short[] v2_1 = new short[]{16, -1, -1, -1, 4, ((short)v0_1), 2, 2060, 101, ((short)this.params[1])};
                    if (Game.popupActor != null) {
                        Game.popupActor.markRemoved();
                        Game.popupActor = null;
                    }
                    Game.popupActor = Actor.create(16, v2_1);
                }
                // Whether or not a popup was shown, the pickup is despawned, recorded and removed,
                // so state 1 lasts a single call.
                Game.despawn(this);
                Game.recordPickup(this);
                this.markRemoved();
                break;
            }
            case 0: {
                // State 0 waits for contact. It does nothing while the player is in state 74, when
                // isBlocked is false, or when hitBox2 does not overlap the player's hitBox.
                this.updateBounds(0);
                if (Game.player.state != 74 && Actor.isBlocked(this, Game.player)) {
                    if (!Game.rectsOverlap(this.hitBox2, Game.player.hitBox)) {
                        break;
                    }
                    // Types 12, 20, 28, 43 and 47 need confirmation (v0_2 = 1). They call
                    // tryMoveCell at the player's position every tick and apply only when key mask
                    // 16416 is pressed. Other types apply on contact.
                    switch (this.params[0]) {
                        case 12: 
                        case 20: 
                        case 28: 
                        case 43: 
                        case 47: {
                            v0_2 = 1;
                            break;
                        }
                        default: {
                            v0_2 = 0;
                            break;
                        }
                    }
                    if (v0_2 != 0) {
                        this.tryMoveCell(116, Game.player.posX + Game.player.velX, Game.player.bounds[1]);
                    }
                    if (v0_2 == 0 || Game.keyPressed(16416)) {
                        int v0_3;
                        switch (this.params[0]) {
                            case 0: {
                                // Restores a quarter of the player's params[3] by integer
                                // division. For example, 200 restores 50 and 7 restores 1.
                                Game.player.restoreHealth(Game.player.params[3] / 4);
                                v0_3 = 1;
                                break;
                            }
                            case 4: {
                                // Types 4, 24, 32 and 51 apply only to a player in the matching
                                // group and only if tryMoveItem succeeds. On failure the pickup
                                // stays in state 0 and is tried again on the next call.
                                if (Game.player.isGroupOne()) {
                                    v0_3 = Actor.tryMoveItem() ? 1 : 0;
                                    break;
                                }
                                v0_3 = 0;
                                break;
                            }
                            case 8: {
                                Game.player.setMode(0);
                                v0_3 = 1;
                                break;
                            }
                            case 12: {
                                // Types 12, 20, 28 and 47 share this pattern with slots 0, 4, 8
                                // and 16. The code selects the slot and uses its existing index,
                                // or a free one if it has none. When an index already existed, the
                                // total read before insertSlot is added back afterwards.
                                Game.player.selectSlot(0);
                                int v3_0 = Game.player.findSlotIndex(Game.player.getSlot());
                                int v2_0 = 0;
                                if (v3_0 == -1) {
                                    v3_0 = Game.player.findFreeSlot();
                                }
                                else {
                                    v2_0 = Game.player.getSlotTotal();
                                }
                                Game.player.insertSlot(Game.player.getSlot(), v3_0);
                                if (v2_0 > 0) {
                                    Game.player.addSlotCount(Game.player.getSlot(), v2_0);
                                }
                                Game.player.resetIdleUi();
                                v0_3 = 1;
                                break;
                            }
                            case 16: {
                                Game.player.addTime(96000);
                                v0_3 = 1;
                                break;
                            }
                            case 20: {
                                Game.player.selectSlot(4);
                                int v3_1 = Game.player.findSlotIndex(Game.player.getSlot());
                                int v2_2 = 0;
                                if (v3_1 == -1) {
                                    v3_1 = Game.player.findFreeSlot();
                                }
                                else {
                                    v2_2 = Game.player.getSlotTotal();
                                }
                                Game.player.insertSlot(Game.player.getSlot(), v3_1);
                                if (v2_2 > 0) {
                                    Game.player.addSlotCount(Game.player.getSlot(), v2_2);
                                }
                                Game.player.resetIdleUi();
                                v0_3 = 1;
                                break;
                            }
                            case 24: {
                                if (Game.player.isGroupTwo()) {
                                    v0_3 = Actor.tryMoveItem() ? 1 : 0;
                                    break;
                                }
                                v0_3 = 0;
                                break;
                            }
                            case 28: {
                                Game.player.selectSlot(8);
                                int v3_4 = Game.player.findSlotIndex(Game.player.getSlot());
                                int v2_4 = 0;
                                if (v3_4 == -1) {
                                    v3_4 = Game.player.findFreeSlot();
                                }
                                else {
                                    v2_4 = Game.player.getSlotTotal();
                                }
                                Game.player.insertSlot(Game.player.getSlot(), v3_4);
                                if (v2_4 > 0) {
                                    Game.player.addSlotCount(Game.player.getSlot(), v2_4);
                                }
                                Game.player.resetIdleUi();
                                v0_3 = 1;
                                break;
                            }
                            case 32: {
                                if (Game.player.isGroupThree()) {
                                    v0_3 = Actor.tryMoveItem() ? 1 : 0;
                                    break;
                                }
                                v0_3 = 0;
                                break;
                            }
                            case 47: {
                                Game.player.selectSlot(16);
                                int v3_2 = Game.player.findSlotIndex(Game.player.getSlot());
                                int v2_3 = 0;
                                if (v3_2 == -1) {
                                    v3_2 = Game.player.findFreeSlot();
                                }
                                else {
                                    v2_3 = Game.player.getSlotTotal();
                                }
                                Game.player.insertSlot(Game.player.getSlot(), v3_2);
                                if (v2_3 > 0) {
                                    Game.player.addSlotCount(Game.player.getSlot(), v2_3);
                                }
                                Game.player.resetIdleUi();
                                v0_3 = 1;
                                break;
                            }
                            case 51: {
                                if (Game.player.isGroupSix()) {
                                    v0_3 = Actor.tryMoveItem() ? 1 : 0;
                                    break;
                                }
                                v0_3 = 0;
                                break;
                            }
                            case 67: {
                                Game.player.sendCommand(Game.rewardValue());
                                v0_3 = 1;
                                break;
                            }
                            case 59: 
                            case 63: {
                                // The gold cap comes from config 25, or config 26 in mode 2. At or
                                // above the cap, the pickup fails and stays. For example, with a
                                // cap of 99 and 99 gold, nothing is collected.
                                int v4 = Game.configValue(25);
                                if (Game.player.isMode2()) {
                                    v4 = Game.configValue(26);
                                }
                                if (Game.player.getGold() >= v4) {
                                    v0_3 = 0;
                                    break;
                                }
                                Game.player.addGold(1);
                                v0_3 = 1;
                                break;
                            }
                            case 71: {
                                Player.addBonus(100, Game.bonusValue());
                                v0_3 = 1;
                                break;
                            }
                            default: {
                                v0_3 = 1;
                                break;
                            }
                        }
                        // On success, types 39 and 55 play sound 14, type 0 plays 19, and all
                        // others play 32. The HUD is refreshed only for confirmed types. State 1
                        // makes the next call finish the pickup.
                        if (v0_3 != 0) {
                            if (this.params[0] != 39 && this.params[0] != 55) {
                                if (this.params[0] == 0) {
                                    Game.playSound(19);
                                }
                                else {
                                    Game.playSound(32);
                                }
                            }
                            else {
                                Game.playSound(14);
                            }
                            this.releaseMount();
                            if (v0_2 != 0) {
                                Game.refreshHud();
                            }
                            this.state = 1;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Runs after the state switch in every state, including on a call where the pickup has
        // just been marked removed.
        this.updateOffscreenIndicator();
    }

    private void runTaskTrigger() {
        // Only type 0 is handled: it starts a script track.
        switch (this.params[0]) {
            case 0: {
                // A stopped activeTrack is cleared just below, so a new ScriptTrack is created
                // unless one is still playing.
                if (Game.activeTrack != null && !Game.activeTrack.isPlaying()) {
                    Game.activeTrack = null;
                }
                // params[1] is the track id, and zero or negative ids do nothing. While a track is
                // playing, the trigger waits and retries on later calls. An id that findTrackIndex
                // cannot resolve skips starting the track, but the cooldown reset, chainCount
                // reset and removal still happen.
                if (this.params[1] > 0) {
                    if (Game.activeTrack == null) {
                        Game.activeTrack = new ScriptTrack();
                    }
                    if (!Game.activeTrack.isPlaying()) {
                        int v1 = ScriptTrack.findTrackIndex(this.params[1]);
                        if (v1 >= 0) {
                            Game.activeTrack.startTrack(v1);
                            Game.activeTrack.resume();
                        }
                        Game.player.setGlobalCooldown(0);
                        Actor.chainCount = 0;
                        this.markRemoved();
                    }
                }
                break;
            }
            default: {
                new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(this.ownerId);
            }
        }
    }

    // --- Interactive trigger effects ---

    private void updateTriggerAction() {
        boolean v0 = false;
        // Flag 16 is cleared first and set again only when the player is outside, so it reflects
        // the current tick.
        this.removeFlags(16);
        // The player must share the route, be able to move, and have its position inside bounds.
        if (Actor.sharesRoute(this, Game.player) && Game.player.canMove() && Game.pointInRect(Game.player.posX, Game.player.posY, this.bounds)) {
            // While the player is inside, they are frozen, stopped and put in state 2 on every
            // tick. Action params[8] also starts unless it is -1.
            Game.playerFrozen = true;
            Game.player.stopAll();
            Game.player.setState(2);
            if (this.params[8] != -1) {
                Game.player.startAction(this.params[8], -1);
            }
            // params[5] is the bit index of the key, mapped through Game.mapKeys. params[6] picks
            // the completion rule: 3 completes on press, 1 while held, 0 on press plus a one-time
            // event, and 2 on release or key mask 524288. Any other value never completes.
            int v1 = Game.mapKeys(1 << this.params[5]);
            switch (this.params[6]) {
                case 3: {
                    if (Game.keyPressed(v1)) {
                        Game.playerFrozen = false;
                        v0 = true;
                    }
                    break;
                }
                case 1: {
                    if (Game.keyHeld(v1)) {
                        Game.playerFrozen = false;
                        v0 = true;
                    }
                    break;
                }
                case 0: {
                    if (Game.keyPressed(v1)) {
                        Game.playerFrozen = false;
                        // eventTriggered makes the script reset and changeState(8) happen only
                        // once, even if several triggers complete.
                        if (!Game.eventTriggered) {
                            Game.player.checkTrigger();
                            Game.activeTrack = null;
                            Game.scriptRunning = false;
                            Game.scriptStep = -1;
                            Game.eventTriggered = true;
                            Game.changeState(8);
                        }
                        v0 = true;
                    }
                    break;
                }
                case 2: {
                    // Mode 2 also clears the active track and script state, but it does not touch
                    // eventTriggered or change game state.
                    if (Game.keyReleased(v1) || Game.keyPressed(524288)) {
                        Game.playerFrozen = false;
                        Game.activeTrack = null;
                        Game.scriptRunning = false;
                        Game.scriptStep = -1;
                        v0 = true;
                    }
                    break;
                }
            }
        }
        else {
            this.addFlags(16);
        }
        // On completion, the trigger hands off to target params[7] when that value is positive,
        // then removes itself. Every mode except 2 refreshes the HUD.
        if (v0) {
            if (this.params[7] > 0) {
                this.transferTo(this.params[7], false);
            }
            this.markRemoved();
            if (this.params[6] != 2) {
                Game.refreshHud();
            }
        }
    }

    private boolean isInSpecialState() {
        // True only for type 31 when the cell X is 5, 6 or 7.
        return this.params[0] == 31 && (this.getCellX() == 5 || (this.getCellX() == 6) || (this.getCellX() == 7)) ? true : false;
    }

    private static int getDetectRange(Actor a) {
        // Returns 300 for a kind-0 actor, 30 for any other kind, and 0 for null.
        int v0 = 300;
        if (a == null) {
            v0 = 0;
        }
        else if (a.kind != 0) {
            v0 = 30;
        }
        return v0;
    }

    // --- NPC attack behaviors ---

    private boolean isFlag100Set() {
        // Tests bit 256 of params[4]. The next two helpers test bits 128 and 32, and updateCombat
        // tests other bits inline.
        return (this.params[4] & 256) != 0 ? true : false;
    }

    private boolean isFlag80Set() {
        return (this.params[4] & 128) != 0 ? true : false;
    }

    private boolean isFlag20Set() {
        return (this.params[4] & 32) != 0 ? true : false;
    }

    private boolean canAttackNow() {
        // True only when canAct holds, flag 64 is clear, state is 0, and bits 128 and 1024 of
        // params[4] are both set.
        boolean v0 = !this.canAct() || (this.hasFlag(64)) || this.state != 0 || !(this.isFlag80Set()) || (this.params[4] & 1024) == 0 ? false : true;
        return v0;
    }

    private void updateCombat() {
        switch (this.state) {
            case 0: {
                this.resetCounters();
                // With bit 32, the actor scans projectiles for the first live one (state not 2)
                // inside hitBox2 whose type is accepted. Listed types need bit 256 and all others
                // need bit 128. Damage is actionCost(type) * params[22] / 100; for example, a cost
                // of 40 at 150 gives 60.
                if (this.isFlag20Set()) {
                    this.updateBounds(0);
                    int v3 = 0;
                    while (v3 < Game.projectileCount) {
                        Actor v1 = Game.projectiles[v3];
                        if (v1 != null && v1.state != 2 && (v1.params[0] == 8 || v1.params[0] == 9 || v1.params[0] == 11 || v1.params[0] == 28 || v1.params[0] == 20 || v1.params[0] == 21 || v1.params[0] == 22 || v1.params[0] == 23 || v1.params[0] == 16 || v1.params[0] == 7 || v1.params[0] == 29 ? (this.isFlag100Set()) : (this.isFlag80Set())) && Game.actorInRect(v1, this.hitBox2)) {
                            this.sendHit(this, Actor.actionCost(v1.params[0]) * v1.params[22] / 100, v1.params[3], v1.params[4], v1.params[0], v1.params[23]);
                            // Marking the projectile with state 2 stops it from hitting again, and
                            // the break limits this actor to one hit per tick.
                            v1.state = 2;
                            break;
                        }
                        else {
                            ++v3;
                            continue;
                        }
                    }
                }
                // Updates facing 0 once the sprite has finished, under darkness, alert or search,
                // while the actor is visible and bit 16384 is set.
                if (this.sprite.isFinished() && (Game.isDark() || (Game.isAlerted()) || (Game.isSearching())) && Game.isVisible(this) && (this.params[4] & 16384) != 0) {
                    this.updateFacing(0);
                }
                if ((this.params[4] & 1) != 0) {
                    if ((this.params[4] & 16384) != 0) {
                        // Bits 1 and 16384 together drive a cycle. Phase 0 counts params[15] down,
                        // then plays params[12]. Phase 1 waits for it to finish and starts
                        // params[13]. Phase 2 counts params[17] down, then plays params[14]. Phase
                        // 3 waits and restores params[1].
                        switch (this.idleTicks) {
                            case 2: {
                                // The count starts from params[18] and fires when it drops below
                                // zero, calling alertNearby on each of those ticks. For example,
                                // params[18] = 3 gives four ticks of alerts before phase 3.
                                this.params[17] -= 1;
                                if (this.params[17] < 0) {
                                    this.setAnimation(this.params[14], 1);
                                    this.idleTicks = 3;
                                }
                                // Type 43 alerts with 1 and every other type with 14. Type 43 also
                                // has cooldown2 raised by 10 entering phase 2 and lowered by 10
                                // leaving phase 3.
                                this.alertNearby(this.params[0] == 43 ? 1 : 14);
                                break;
                            }
                            case 3: {
                                if (this.sprite.isFinished()) {
                                    this.setAnimation(this.params[1], -1);
                                    if (this.params[0] == 43) {
                                        this.cooldown2 -= 10;
                                    }
                                    this.idleTicks = 0;
                                    this.params[15] = this.params[16];
                                }
                                break;
                            }
                            case 0: {
                                this.params[15] -= 1;
                                if (this.params[15] < 0) {
                                    this.setAnimation(this.params[12], 1);
                                    this.idleTicks = 1;
                                }
                                break;
                            }
                            case 1: {
                                if (this.sprite.isFinished()) {
                                    this.setAnimation(this.params[13], -1);
                                    this.idleTicks = 2;
                                    if (this.params[0] == 43) {
                                        this.cooldown2 += 10;
                                    }
                                    this.params[17] = this.params[18];
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    else {
                        // Bit 1 without bit 16384 skips the cycle and alerts with 14 on every
                        // tick.
                        this.alertNearby(14);
                    }
                }
                // When params[6] is zero or less, the actor updates facing 1 and restarts its
                // animation if the current sequence is sprite set 12.
                if (this.params[6] <= 0) {
                    this.updateFacing(1);
                    if (this.sprite.getSequence() == Game.spriteSets[12]) {
                        this.startAnimation(this.posX, this.posY, 2);
                    }
                }
                // Bit 64 makes this actor the anchor of the player whenever the player's position
                // is inside hitBox2. getMoveSpeed then halves the anchored actor's speed while it
                // stays inside.
                if ((this.params[4] & 64) != 0) {
                    this.updateBounds(0);
                    if (Game.pointInRect(Game.player.posX, Game.player.posY, this.hitBox2)) {
                        Game.player.anchor = this;
                    }
                }
                // Bit 4096 does the same for every kind-1 actor in Game.actors.
                if ((this.params[4] & 4096) != 0) {
                    this.updateBounds(0);
                    int v3_1 = 0;
                    while (v3_1 < Game.actorCount) {
                        Actor v1_1 = Game.actors[v3_1];
                        if (v1_1 != null && v1_1.kind == 1 && Game.pointInRect(v1_1.posX, v1_1.posY, this.hitBox2)) {
                            v1_1.anchor = this;
                        }
                        ++v3_1;
                    }
                }
                // Only state 0 refreshes the off-screen marker. States 1 and 2 skip it.
                this.updateOffscreenIndicator();
                return;
            }
            case 1: {
                // State 1 alerts on bit 2 and despawns once the sprite has finished, after
                // updating facing 2.
                if ((this.params[4] & 2) != 0) {
                    this.alertNearby(13);
                }
                if (this.sprite.isFinished()) {
                    this.updateFacing(2);
                    Game.despawn(this);
                }
                break;
            }
            case 2: {
                // State 2 only alerts, on bit 4, on every tick.
                if ((this.params[4] & 4) != 0) {
                    this.alertNearby(13);
                }
                break;
            }
        }
    }

    /**
     * Visits every trigger of a mobile kind or kind 39 that is not inert, passing 9999 to a
     * per-kind call. Kind 39 is included only when bit 128 is set, it is not grounded and flag 64
     * is clear. Entries below triggerCount are dereferenced without a null check.
     */
    public static void updateAllTriggers() {
        int v0 = 0;
        while (v0 < Game.triggerCount) {
            Actor v1 = Game.triggers[v0];
            if (Actor.isMobileKind(v1.kind) || v1.kind == 39) {
                if (!Actor.isInert(v1)) {
                    if (v1.kind == 1) {
                        v1.placeAt(9999, 17, -1);
                    }
                    else if (v1.kind == 22) {
                        v1.applyHitTick(9999, 0, true);
                    }
                    else if (v1.kind == 41) {
                        v1.applyStrikeTick(9999, 0, true);
                    }
                    else if (v1.kind == 39 && (v1.isFlag80Set()) && !(v1.isGrounded()) && !(v1.hasFlag(64))) {
                        v1.takeDamage(0, 0, 9999, 0, -1);
                    }
                }
            }
            ++v0;
        }
    }

    /**
     * The base speed depends on state. State 23 gives 2048. States 38, 5, 39 and 44 give 1536 if
     * engaged, else 768 if mode one is ready, else 512. States 26, 37 and 45 give 512 or 256,
     * states 50 and 51 give 1280, and state 65 gives 1024.
     */
    private int getMoveSpeed() {
        int v5_3;
        int v4 = 1536;
        if (this.state == 23) {
            v5_3 = 2048;
        }
        else if (this.state != 38 && this.state != 5 && this.state != 39 && this.state != 44) {
            if (this.state == 12) {
                v5_3 = 512;
            }
            else if (this.state != 26 && this.state != 37 && this.state != 45) {
                if (this.state == 50) {
                    v5_3 = 1280;
                }
                else if (this.state == 51) {
                    v5_3 = 1280;
                }
                else if (this.state == 65) {
                    v5_3 = 1024;
                }
                else {
                    v5_3 = 512;
                }
            }
            else if (this.params[8] == 2) {
                v5_3 = 512;
            }
            else {
                v5_3 = 256;
            }
        }
        else {
            if (!this.isEngaged()) {
                if (this.isModeOneReady()) {
                    v4 = 768;
                }
                else {
                    v4 = 512;
                }
            }
            v5_3 = v4;
        }
        int v0 = 1;
        // Checks whether the anchor is valid. A kind-12 anchor counts while it is in state 2 and
        // within distance 80. A kind-104 anchor is kept but never slows the actor. Any other
        // anchor counts while this actor's position lies in its hitBox2 and it is not inert. An
        // invalid anchor is cleared.
        if (this.anchor != null) {
            if (this.anchor.kind == 12) {
                if (this.anchor.state != 2 || Game.distance(this, this.anchor) > 80) {
                    this.anchor = null;
                    v0 = 0;
                }
            }
            else if (this.anchor.kind == 104) {
                v0 = 0;
            }
            else {
                this.anchor.updateBounds(0);
                if (!Game.pointInRect(this.posX, this.posY, this.anchor.hitBox2) || Actor.isInert(this.anchor)) {
                    this.anchor = null;
                    v0 = 0;
                }
                else {
                    v0 = 1;
                }
            }
        }
        else {
            v0 = 0;
        }
        // A valid anchor halves the speed. For example, 2048 in state 23 becomes 1024.
        if (v0 != 0) {
            v5_3 >>= 1;
        }
        return v5_3;
    }

    private int getRange() {
        // Halved in world 0 under low light or darkness, and in world 1 under fog or heavy fog.
        // For example, 120 becomes 60.
        int v0 = Actor.pickHitValue(this, this.params[5], 1);
        if (Game.worldOf(Game.currentLevel) == 0 && (Game.isLowLight() || (Game.isDark()) || (Game.isDark())) || Game.worldOf(Game.currentLevel) == 1 && (Game.isFoggy() || (Game.isHeavyFog()))) {
            v0 >>= 1;
        }
        return v0;
    }

    private boolean canMoveTowardTarget() {
        boolean v1;
        boolean v0 = false;
        Actor v2 = this.target;
        // Priority order: a positive params[14] without mode four ready allows the move. Otherwise
        // a suspended actor without mode four ready is allowed, limited to testFlag at its own
        // position during lockdown or curfew. Otherwise the move needs testFlag at its own
        // position and no line of sight to the target.
        if (this.params[14] > 0) {
            v1 = true;
        }
        else {
            v1 = false;
        }
        if (v1 && !this.isModeFourReady()) {
            v0 = true;
        }
        else if ((this.isSuspended()) && !this.isModeFourReady()) {
            if (Game.isLockedDown() || (Game.isCurfew())) {
                v0 = Actor.testFlag(this.posX, this.posY);
            }
            else {
                v0 = true;
            }
        }
        else if (Actor.testFlag(this.posX, this.posY) && !this.hasLineOfSight(this.posX, this.posY, v2.posX, v2.posY, 0)) {
            v0 = true;
        }
        return v0;
    }

    private boolean hasTimer() {
        // True while params[24] is positive.
        return this.params[24] > 0 ? true : false;
    }

    private boolean isNearWaypoint() {
        boolean v2 = false;
        // Only worlds 0, 2, 4, 5, 6, 7, 8 and 10 are checked, and every other world returns false
        // without scanning. The result is true when the target can reach any type-2 item from its
        // own position, and the early break leaves v1 below the count.
        if (Game.worldOf(Game.currentLevel) == 0 || Game.worldOf(Game.currentLevel) == 6 || Game.worldOf(Game.currentLevel) == 7 || Game.worldOf(Game.currentLevel) == 2 || Game.worldOf(Game.currentLevel) == 4 || Game.worldOf(Game.currentLevel) == 5 || Game.worldOf(Game.currentLevel) == 10 || Game.worldOf(Game.currentLevel) == 8) {
            int v1 = 0;
            while (v1 < Actor.currentLevelItemCount) {
                Item v0 = Actor.currentLevelItems[v1];
                if (v0 != null && v0.type == 2 && this.target.canReach(this.target.posX, this.target.posY, v0.x, v0.y)) {
                    break;
                }
                ++v1;
            }
            if (v1 < Actor.currentLevelItemCount) {
                v2 = true;
            }
        }
        return v2;
    }

    private boolean isEngaged() {
        // Engaged means no blocking flags and params[8] equal to 2. getMoveSpeed uses this to keep
        // the 1536 base speed.
        boolean v0 = !this.hasBlockingFlags() && this.params[8] == 2 ? true : false;
        return v0;
    }
}
