/*
 * Drives the player unit frame by frame: update ticks timers and animations, handles automatic
 * reloading, projectile hits, auto-aim, regeneration and healing items, then branches on the
 * numeric state to a handler that moves, attacks or calls setState to change state. setState plays
 * the entry animation and applies the entry effects for the new state before storing it, so code
 * inside its switch still sees the old state. Weapons live in a 24-entry slot table of item id,
 * loaded count and reserve, looked up by item id and refilled from the reserve. Movement flows
 * from handleMove, which turns held keys into velocity, through resolveDirectionalBlocks, which
 * tests camera bounds, blockers and tiles, into updateMovementFrame, which commits position and
 * snaps to cell centres in states 3, 59 and 111. Static fields hold camera bounds, the boost and
 * stun timers and the shared effect sprites, and startLevel must run before play so that the slot
 * table and weapon stats are filled.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

/**
 * As used in this class, the inherited params array holds: 3 maximum health, 4 health, 7 a pool
 * that absorbs damage before health, 12 energy capped at 96000, 13 focus capped at 720, 14 and 15
 * magic and its delay counter, 16 and 17 stamina and its delay counter, 24 points, 25 coins, 27
 * and 28 the regeneration pool and its per-frame amount, 32 the reload countdown, 35 facing, 36
 * the facing written this frame (reset to -1 each update), and 37 and 38 blink counters.
 */
final class PlayerCharacter extends Unit
{
    /**
     * Percentage added to melee damage by getSellPrice while a boost is running; startLevel sets
     * it to 100, which doubles the damage for the boost's duration.
     */
    static int speedBoostPercent;
    /**
     * Frames left on the boost; tickTimers3 counts it down once per update and isBoosted treats
     * any positive value as an active boost.
     */
    private static int speedBoostTicks;
    /**
     * Counted down by tickTimers3 each update and set to zero by startLevel.
     */
    private static int slowTicks;
    /**
     * While positive, applyModifier skips the slowing-zone test entirely, so the two-thirds speed
     * cut does not apply and leader2 is left untouched.
     */
    private static int stunTicks;
    /**
     * Four pixel-unit edges (left, top, right, bottom) that resolveDirectionalBlocks compares
     * against the next position shifted right by 8; resetCameraBounds puts them back to 0, 0 and
     * the level's own right and bottom edges.
     */
    public static int[] cameraBounds;
    static int cameraX;
    static int cameraY;
    /**
     * Consecutive updates in which the player stands ready with a partly loaded slot and reserve
     * left; at 32 the automatic reload starts, and takeDamage resets it to zero.
     */
    private static int idleFrames;
    /**
     * When set, update refills energy in params[12] every frame and checkMode in mode 0 can start
     * the blast state 34 once energy reaches 32000; setMode(0) sets it and startLevel clears it.
     */
    private static boolean autoPlay;
    /**
     * While set, update drains one focus point per frame and, once focus is used up, ten health
     * per frame; setInvulnerable also refills focus to 720, so the drain lasts 720 frames before
     * health starts to fall.
     */
    private static boolean invulnerable;
    /**
     * softReset runs the timer and cooldown ticks only when this equals 9999; the static
     * initialiser sets it to -1.
     */
    private static long lastTickTime;
    private static int flagCountA;
    private static int flagCountB;
    /**
     * -1 means no locked target; update resets it to -1 whenever the current target is out of
     * range or no longer valid, which sends it into the nearest-target search.
     */
    private static int targetIndex;
    /**
     * Fixed-point drop distance at or beyond which entering the fall state 24 is fatal; passing 0
     * to setFallHeightLimit selects 92160, which is 360 pixels or ten 36-pixel cells.
     */
    private static int fallHeightLimit;
    /**
     * Frame numbers, one row per upgrade level minus one, at which state 42 advances the sprite an
     * extra frame, so higher levels finish the charge animation sooner.
     */
    private static int[][] comboSequences;
    /**
     * Control points, in fixed-point world units, of the quadratic flight path built by
     * prepareMove; the mid point sits one cell above the higher of the two ends.
     */
    private int startX;
    private int startY;
    private int midX;
    private int midY;
    private int endX;
    private int endY;
    /**
     * drawLerp advances stepCounter from 0 up to stepTotal, the entry animation length, so a
     * flight takes stepTotal + 1 updates before the landing state is set.
     */
    private int stepCounter;
    private int stepTotal;
    /**
     * Cell offsets set through setOffset; prepareMove adds them to the start cell for sideways
     * flights (facing 2 or 6) and, in mode 7 facing 4, uses offsetY instead of scanning for ground
     * when it is nonzero.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Set to posY at the start of update and cleared before the state handlers; the end of update
     * refills it with the current posY when it is still 0.
     */
    int lastY;
    /**
     * Shared overlay animations created on first use and ticked in update; A plays after revive
     * items and healing items, B only after healing items.
     */
    static TileMapRenderer effectSpriteA;
    static TileMapRenderer effectSpriteB;
    int moveIndex;
    /**
     * Facing picked by setMoveState; startLevel sets -1 so that the first call adopts a direction
     * even when no lane is open.
     */
    int facingDir;
    /**
     * Bits 0, 2, 4 and 6 set by computeNearbyTiles, using the facing numbering in which 0 moves
     * toward negative y, 2 toward positive x, 4 toward positive y and 6 toward negative x.
     */
    private int blockedMask;
    /**
     * Bits built by setMoveState from the velocity signs, in the same numbering as blockedMask:
     * 0x1 for negative y, 0x4 for positive x, 0x10 for positive y and 0x40 for negative x.
     */
    private int inputMask;
    private int targetAngle;
    /**
     * When false, resolveDirectionalBlocks zeroes the blocked axis and cancels any slide it just
     * chose, so lane sliding only takes effect while this is set.
     */
    private boolean keepVelocity;
    /**
     * Selected slot number 0 to 23, or -1 for none; slots form six groups of four consecutive
     * numbers tested by the isSlotGroup methods, and each number also indexes a five-int row of
     * AnimationTables.frameDurations.
     */
    int slotIndex;
    /**
     * Cleared by setGuard while a guard unit holds the player; tryAction does nothing while it is
     * false.
     */
    boolean canAct;
    private boolean flagA;
    /**
     * When false, update clears key 16010 every frame before any handler reads it.
     */
    private boolean canUseSlot;
    /**
     * When false, tryAction still records prevState but starts no attack.
     */
    private boolean canMove;
    /**
     * Slide direction chosen by resolveDirectionalBlocks (1 negative y, 2 positive y, 3 negative
     * x, 4 positive x, 0 none); updateMovementFrame turns it into velocity, and update clears it
     * outside states 3 and 7.
     */
    private int autoMoveDir;
    /**
     * Per-state counter: state 7 adds GLLib.frameDelta to it each update, and state 14 counts
     * frames while the partner condition holds.
     */
    private int stateTicks;
    /**
     * 24 entries of three ints each: item id (-1 for a free entry), loaded count, and reserve;
     * getSlotIndexOf finds an entry by item id.
     */
    int[] slotTable;
    /**
     * Number of consecutive updates the action key has been held, reset when it is released or
     * input is blocked.
     */
    private int holdFrames;
    /**
     * Frames during which takeDamage ignores hits entirely; update decrements it and clamps at 0,
     * and setAttackCooldown only starts a new period once the old one has run out.
     */
    public int attackCooldown;
    /**
     * While positive, takeDamage still plays the reaction but removes no health; healing items
     * start it through setHitCooldown.
     */
    public int hitCooldown;
    private int modeIndex;
    /**
     * -1 for none; values 1 to 4 switch on getBonusA, getBonusB, getBonusC and the regeneration
     * bonus, and the value also indexes the armour and offset tables.
     */
    private int weaponType;
    private int subWeaponType;
    /**
     * While set, applyModifier drops speed to zero outside a slowing zone, dashes stop,
     * applyInputFacing adds no nudge, the third combo hit is not chained and key 16010 cannot
     * start a dash.
     */
    private boolean hidden;
    /**
     * Frames since the action key was last pressed during a combo; canContinueCombo chains the
     * next hit while it is at most 3.
     */
    private int comboStep;
    /**
     * Set to 1 by startLevel; isStanceTwo tests for 2.
     */
    private int phase4;
    /**
     * Aim angle toward the current target; lastPathAngle is the copy used as the projectile
     * direction in states 37, 11 and 38.
     */
    private int pathAngle;
    private int lastPathAngle;
    public int lastPosX;
    public int lastPosY;
    /**
     * True when health is nonzero and at most a fifth of maximum; refreshed every update outside
     * state 74.
     */
    boolean lowHealth;
    int deathFrame;
    /**
     * targetEntity is the auto-aim target chosen in update; grabEntity is finished off by state
     * 49; partnerEntity drives the fighting states 14 to 16; guardEntity is released in state 35;
     * a non-null carriedEntity cuts speed to 512.
     */
    Unit targetEntity;
    Unit grabEntity;
    Unit partnerEntity;
    Unit guardEntity;
    Unit carriedEntity;
    Unit pendingEntity;
    private boolean needsRedraw;
    public boolean pendingRefresh;
    private boolean pendingSync;
    /**
     * Set when the fall state 24 is entered with a drop of at least fallHeightLimit; health is
     * zeroed at once and the landing then runs revive items, respawn or game over.
     */
    private boolean fellTooFar;
    static int speedModTicks;
    
    PlayerCharacter() {
        // slotTable gets 72 ints, 24 entries of three; startLevel later marks every entry free
        // with -1, and comboStep starts at 3 so no combo chains before a press.
        this.canAct = true;
        this.flagA = false;
        this.canUseSlot = true;
        this.canMove = true;
        this.autoMoveDir = 0;
        this.stateTicks = 0;
        this.slotTable = new int[72];
        this.holdFrames = 0;
        this.attackCooldown = 0;
        this.hitCooldown = 0;
        this.hidden = false;
        this.comboStep = 3;
        this.lastPosX = 0;
        this.lastPosY = 0;
        this.fellTooFar = false;
    }
    
    private boolean isFacingTarget(final Unit unit) {
        // Bearing from this unit to the other, tested against the facing arc around params[35];
        // shots in states 11 and 38 fall back to the facing angle when this is false.
        final int n = GLLib.angleOf(unit.posX - this.posX, unit.posY - this.posY);
        return Unit.isInFacingArc(this.params[35], n);
    }
    
    public static void setAutoPlay(final boolean autoPlay) {
        PlayerCharacter.autoPlay = autoPlay;
    }
    
    private void addSlotCount(final int n, final int n2) {
        // Adds to the loaded count of the entry holding item n; a negative n2 spends ammunition,
        // as the shooting states do with the slot price.
        final int slotIndexOf = this.getSlotIndexOf(n);
        this.slotTable[slotIndexOf * 3 + 1] += n2;
    }
    
    static void setBoostTimers(final int speedBoostPercent, final int speedBoostTicks) {
        // Sets the damage bonus percentage and its duration in frames together; startLevel calls
        // it with (0, 0) to cancel any boost.
        PlayerCharacter.speedBoostPercent = speedBoostPercent;
        PlayerCharacter.speedBoostTicks = speedBoostTicks;
    }
    
    private void setMoveState(final int n, final int n2) {
        // Rebuilds blockedMask first, so the open lanes reflect the current cell before the facing
        // is chosen.
        this.computeNearbyTiles();
        this.inputMask = 0;
        if (this.velX > 0) {
            this.inputMask |= 0x4;
        }
        else if (this.velX < 0) {
            this.inputMask |= 0x40;
        }
        if (this.velY > 0) {
            this.inputMask |= 0x10;
        }
        else if (this.velY < 0) {
            this.inputMask |= 0x1;
        }
        int n3 = this.blockedMask;
        // Either vertical bit opens both vertical directions, and either horizontal bit both
        // horizontal ones, so moving in positive y counts as allowed when only the negative-y lane
        // is clear.
        if ((n3 & 0x11) != 0x0) {
            n3 |= 0x11;
        }
        if ((n3 & 0x44) != 0x0) {
            n3 |= 0x44;
        }
        int facingDir;
        if ((this.inputMask & n3) != 0x0) {
            // Picks the lowest direction bit present in both masks; for example moving in positive
            // x with the x lane open leaves 0x4, giving facing 2.
            for (facingDir = 0; (this.inputMask & n3 & 1 << facingDir) == 0x0; ++facingDir) {}
        }
        else {
            facingDir = 0;
        }
        // The stored facing changes only when it is unset or when the player moves into an allowed
        // direction, so standing still or pushing into a wall keeps the previous facing.
        if (this.facingDir == -1 || (this.inputMask != 0 && (n3 & this.inputMask) != 0x0)) {
            this.facingDir = facingDir;
        }
        this.setFacing(this.facingDir);
        // n2 is not passed on; the animation loops because -1 is given.
        this.playAnim(n, -1);
    }
    
    private int getSlotIndexOf(final int n) {
        // Linear scan over the 24 entries comparing the item id at every third int; returns -1
        // when the id is absent, and the callers use the result directly as an entry index.
        int n2;
        int n3;
        for (n2 = 0; n2 < 24; ++n2) {
            if (n == this.slotTable[n2 * 3]) {
                n3 = n2;
                return n3;
            }
        }
        n3 = -1;
        return n3;
    }
    
    public static int getItemCost(final int n) {
        return GameWorld.itemCost(n);
    }
    
    private static int getZoneIndex(final int n) {
        // Maps an animation base number to a range index: 2 to 445 gives 0, 450 to 517 gives 1,
        // anything else gives 2; for example 454 gives 1, 58 gives 0 and -1 gives 2.
        return (n > 1 && n < 446) ? 0 : ((n > 449 && n < 518) ? 1 : 2);
    }
    
    private int applyModifier(int n) {
        // Returns the speed n after modifiers: two thirds of it inside a live kind 39 or 4 leader2
        // whose attack rectangle contains the player, zero when hidden and outside such a zone,
        // and any nonzero result then increased by getItemOffset.
        int n2;
        if (PlayerCharacter.stunTicks > 0) {
            n2 = 0;
        }
        else if (this.leader2 != null && (this.leader2.kind == 39 || this.leader2.kind == 4)) {
            this.leader2.updateRect(0);
            if (GameWorld.containsPoint(this.posX, this.posY, this.leader2.attackMask) && !Unit.isDead(this.leader2)) {
                n2 = 1;
            }
            else {
                this.leader2 = null;
                n2 = 0;
            }
        }
        else {
            n2 = 0;
        }
        if (n2 != 0) {
            // Integer scaling inside the zone: 4096 becomes 2730 and 512 becomes 341; being hidden
            // does not zero speed while in the zone.
            n = n * 2 / 3;
        }
        else if (this.hidden) {
            n = 0;
        }
        if (n != 0) {
            // The bonus is added only to moving speeds, so a zero result stays zero and the bonus
            // cannot start movement on its own.
            n += this.getItemOffset();
        }
        return n;
    }
    
    private boolean isDirectionBlocked(final int n) {
        // Returns true when the tiles bound to the direction are not blocked; directions 1 and 3
        // each need three bindings clear (1, 4, 5 and 3, 6, 7), any other direction just
        // keyBindings[n].
        if (n == 1) {
            return !this.isTileBlocked(this.keyBindings[1]) && !this.isTileBlocked(this.keyBindings[4]) && !this.isTileBlocked(this.keyBindings[5]);
        }
        if (n == 3) {
            return !this.isTileBlocked(this.keyBindings[3]) && !this.isTileBlocked(this.keyBindings[6]) && !this.isTileBlocked(this.keyBindings[7]);
        }
        final boolean tileBlocked = this.isTileBlocked(this.keyBindings[n]);
        int n2 = 0;
        if (!tileBlocked) {
            n2 = 1;
        }
        return n2 != 0;
    }
    
    private boolean isTileBlocked(final int n) {
        // In a cutscene the answer comes only from bit 0x80 of n, which marks a tile as passable;
        // otherwise checkTileKey decides with that bit masked off.
        final boolean defeatedState = this.isDefeatedState();
        if (this.isCutscene()) {
            boolean b = false;
            if ((n & 0x80) == 0x0) {
                b = true;
            }
            return b;
        }
        boolean b2;
        if (!this.checkTileKey(n & 0xFFFFFF7F)) {
            b2 = true;
        }
        else {
            b2 = false;
        }
        // Every call also refreshes flag 512 and the timer from the tile under the player: tile 12
        // sets the flag with timer 70, tile 1 clears it with timer 20, and tile 13 picks between
        // the two by isDefeatedState, so collision probes also keep the layer flag current.
        final int currentTile = this.getCurrentTile();
        if (currentTile == 12) {
            this.setFlags(512);
            this.setTimer(70);
        }
        else if (currentTile != 1) {
            if (currentTile == 13) {
                if (defeatedState) {
                    this.setFlags(512);
                    this.setTimer(70);
                }
                else {
                    this.clearFlags(512);
                    this.setTimer(20);
                }
            }
        }
        else {
            this.clearFlags(512);
            this.setTimer(20);
        }
        return b2;
    }
    
    private boolean handleMove(final int n) {
        // Returns true while the move key 16010 is held, or in state 14 while key 4096 or 8192 is
        // held; on release it stops the unit and switches to state n.
        boolean b = GameWorld.isKeyDown(16010);
        if (this.state == 14 && (GameWorld.isKeyDown(4096) || GameWorld.isKeyDown(8192))) {
            b = true;
        }
        if (b) {
            boolean isTileBlocked = false;
            if (!this.isCutscene()) {
                this.getCurrentTile();
                // Velocity is only rebuilt while the current cell passes checkTileKey for
                // keyBindings[8], or in a cutscene while the pixel under the player has bit 0x80;
                // otherwise velX and velY keep their previous values.
                isTileBlocked = this.checkTileKey(this.keyBindings[8]);
            }
            else {
                isTileBlocked = ((GameWorld.tileMaskAt(this.posX >> 8, this.posY >> 8) & 0x80) != 0x0);
            }
            if (isTileBlocked) {
                final int n2 = this.velX = 0;
                this.velY = n2;
                final int moveSpeed3 = this.getMoveSpeed3();
                final int moveSpeedAlt = this.getMoveSpeedAlt();
                // Diagonals, whether a single diagonal key or a vertical plus horizontal pair,
                // scale both axes by 707/1000, about one over root two, so a speed of 4096 becomes
                // 2895 on each axis; the first matching branch wins.
                if (GameWorld.isKeyDown(2) || (GameWorld.isKeyDown(1024) && GameWorld.isKeyDown(4096))) {
                    this.velX = -moveSpeed3 * 707 / 1000;
                    this.velY = -moveSpeedAlt * 707 / 1000;
                }
                else if (GameWorld.isKeyDown(128) || (GameWorld.isKeyDown(2048) && GameWorld.isKeyDown(4096))) {
                    this.velX = -moveSpeed3 * 707 / 1000;
                    this.velY = moveSpeedAlt * 707 / 1000;
                }
                else if (GameWorld.isKeyDown(8) || (GameWorld.isKeyDown(1024) && GameWorld.isKeyDown(8192))) {
                    this.velX = moveSpeed3 * 707 / 1000;
                    this.velY = -moveSpeedAlt * 707 / 1000;
                }
                else if (GameWorld.isKeyDown(512) || (GameWorld.isKeyDown(2048) && GameWorld.isKeyDown(8192))) {
                    this.velX = moveSpeed3 * 707 / 1000;
                    this.velY = moveSpeedAlt * 707 / 1000;
                }
                else if (GameWorld.isKeyDown(1024)) {
                    this.velY = -moveSpeedAlt;
                }
                else if (GameWorld.isKeyDown(2048)) {
                    this.velY = moveSpeedAlt;
                }
                else if (GameWorld.isKeyDown(4096)) {
                    this.velX = -moveSpeed3;
                }
                else if (GameWorld.isKeyDown(8192)) {
                    this.velX = moveSpeed3;
                }
                // The fighting state 14 moves horizontally only.
                if (this.state == 14) {
                    this.stopVertical();
                }
                // Standing on a moving leader2 adds its velocity: kind 4 while blocking adds both
                // axes, kind 104 while airborne adds only the vertical one.
                if (this.leader2 != null && this.leader2.kind == 4 && this.leader2.isBlockingFlag()) {
                    this.velX += this.leader2.velX;
                    this.velY += this.leader2.velY;
                }
                if (this.leader2 != null && this.leader2.kind == 104 && this.leader2.isAirborneFlag()) {
                    this.velY += this.leader2.velY;
                }
                if (this.state != 14) {
                    // Collision is resolved here before the facing is taken from the result, so a
                    // blocked axis does not turn the player toward the wall.
                    this.resolveDirectionalBlocks();
                }
                if (this.velX == 0 && this.velY == 0) {
                    // When collision stopped all movement, the facing still follows the held keys.
                    this.setDirectionFromInput();
                }
                else {
                    this.setFacing(Unit.directionOf(this.velX, this.velY));
                }
                // Picks the moving animation for the current state; states 7 and 37 keep the
                // animation their own handlers set.
                if (!this.isCutscene()) {
                    if (this.state == 14) {
                        this.handleFinishDelay();
                    }
                    else if (this.state != 7 && this.state != 37) {
                        if (this.state == 22) {
                            this.playAnim(454, -1);
                        }
                        else if (this.state == 73) {
                            this.handleSpecial();
                        }
                        else {
                            this.handleAttackAnim();
                        }
                    }
                }
                if (this.state != 14) {
                    this.updateMovementFrame();
                }
                if (this.isCutscene()) {
                    // Cutscene movement picks its animation through setMoveState, which also
                    // recomputes the open lanes.
                    this.setMoveState(496, -1);
                }
            }
            return true;
        }
        // Releasing the move key hands control to state n, which is where the caller wants to go
        // when movement ends.
        this.stopMoving();
        this.setState(n);
        return false;
    }
    
    private void startAttack(final int n) {
        // Case 37 starts the held secondary attack; otherwise the animation base is 28 for group A
        // or no group, 33 for B, 288 for C, 363 for F, and 525 whenever n is 9.
        if (n == 37) {
            this.handleSecondary();
        }
        else {
            int n2 = 28;
            if (this.isSlotGroupB()) {
                n2 = 33;
            }
            else if (this.isSlotGroupC()) {
                n2 = 288;
            }
            else if (this.isSlotGroupF()) {
                n2 = 363;
            }
            if (n == 9) {
                n2 = 525;
            }
            this.playAnim(n2, -1);
        }
    }
    
    private void tryAction(final int n) {
        // Starts the attack that fits the selected slot and its counts; nothing happens while
        // canAct is false or while the slot has reserve but nothing loaded.
        if (this.canAct) {
            // A slot with no ammunition left at all switches to state 45, the close-range strike,
            // instead of shooting.
            if (this.getSlotTotal() <= 0 && !this.hasNoSlot()) {
                this.stopMoving();
                this.setState(45);
            }
            else if (this.getSlotTimer() > 0) {
                // Groups E and D go to their own states 42 and 46 unless the gauge they fill is
                // already full, in which case sound 18 plays instead.
                if (this.isSlotGroupE()) {
                    if (!this.isMagicFull()) {
                        this.stopMoving();
                        this.setState(42);
                    }
                    else {
                        GameWorld.playSound(18);
                    }
                }
                else if (this.isSlotGroupD()) {
                    if (!this.isStaminaFull()) {
                        this.stopMoving();
                        this.setState(46);
                    }
                    else {
                        GameWorld.playSound(18);
                    }
                }
                else if (this.isSlotGroupC() && !GameWorld.isKeyDown(16010)) {
                    this.stopMoving();
                    this.setState(39);
                }
                else {
                    // States 38, 11 and 37 are attacks themselves, so they are not stored as the
                    // state to return to after the attack.
                    if (n != 38 && n != 11 && n != 37) {
                        this.prevState = n;
                    }
                    if (this.targetEntity == null) {
                        // The state is assigned directly rather than through setState, so
                        // setState's entry effects are skipped; startAttack supplies the
                        // animation.
                        if (!this.canMove) {
                            return;
                        }
                        this.stopMoving();
                        if (n == 9) {
                            // Entry state 9 leads to shot state 11; otherwise holding the move key
                            // gives the moving secondary 37 except for groups A and F, and the
                            // rest give the standing shot 38.
                            this.state = 11;
                        }
                        else if (GameWorld.isKeyDown(16010) && !this.isSlotGroupA() && !this.isSlotGroupF()) {
                            this.state = 37;
                        }
                        else {
                            this.state = 38;
                        }
                        // Without a target the shot follows the current facing; with one, the
                        // facing turns toward GameWorld.aimTarget when one exists.
                        this.elevation = 12800;
                        this.pathAngle = Unit.angleFromDirection(this.params[35]);
                        this.startAttack(n);
                    }
                    else {
                        if (!this.canMove) {
                            return;
                        }
                        this.stopMoving();
                        this.elevation = 12800;
                        if (n == 9) {
                            this.state = 11;
                        }
                        else if (GameWorld.isKeyDown(16010) && !this.isSlotGroupA() && !this.isSlotGroupF()) {
                            this.state = 37;
                        }
                        else {
                            this.state = 38;
                        }
                        int pathAngle = this.pathAngle;
                        if (!GameWorld.noAimTarget()) {
                            pathAngle = GLLib.angleOf(GameWorld.aimTarget.posX - this.posX, GameWorld.aimTarget.posY - this.posY);
                        }
                        this.setFacing(Unit.directionFromAngle(pathAngle));
                        this.startAttack(n);
                    }
                    // Copies the aim so the shooting states use it as the projectile angle.
                    this.lastPathAngle = this.pathAngle;
                }
            }
        }
    }
    
    private void addStamina(final int n) {
        // When stamina reaches the maximum it is clamped there and params[17] is set to 48, which
        // keeps the per-frame adjustment in update idle for the next 49 updates (48 counting down
        // to -1); below zero it is clamped to 0.
        this.params[16] += n;
        if (this.isStaminaFull()) {
            this.params[17] = 48;
            this.params[16] = getMaxHealth();
        }
        else if (this.params[16] < 0) {
            this.params[16] = 0;
        }
    }
    
    private void setAttackCooldown(final int hitCooldown) {
        // A new cooldown only starts when the previous one has run out, so repeated calls cannot
        // extend it.
        if (this.attackCooldown <= 0 && hitCooldown > 0) {
            this.attackCooldown = hitCooldown;
        }
    }
    
    private void addEnergy(final int n) {
        // Energy is capped at 96000, enough for three blasts of 32000; there is no lower clamp.
        this.params[12] += n;
        if (this.params[12] >= 96000) {
            this.params[12] = 96000;
        }
    }
    
    private void applyAction(final int n) {
        // Plays the one-shot animation for combo states 46 to 48; state 48 picks one of three
        // animations at random and falls back to the first for any other value.
        final int n3 = 1;
        switch (n) {
            case 46: {
                this.playAnim(409, n3);
                break;
            }
            case 47: {
                this.playAnim(414, n3);
                break;
            }
            case 48: {
                int n4;
                switch (GameWorld.random(0, 2)) {
                    case 0: {
                        n4 = 419;
                        break;
                    }
                    case 1: {
                        n4 = 424;
                        break;
                    }
                    case 2: {
                        n4 = 429;
                        break;
                    }
                    default: {
                        n4 = 419;
                        break;
                    }
                }
                this.playAnim(n4, n3);
                break;
            }
        }
    }
    
    private void addMagic(final int n) {
        // Same rule as addStamina for magic: at the maximum it clamps and sets params[15] to 48,
        // below zero it clamps to 0.
        this.params[14] += n;
        if (this.isMagicFull()) {
            this.params[15] = 48;
            this.params[14] = getMaxHealth();
        }
        else if (this.params[14] < 0) {
            this.params[14] = 0;
        }
    }
    
    public static void setFallHeightLimit(final int n) {
        // 0 selects the default of 92160, 360 pixels, as state 14 does before dropping into the
        // fall.
        if (n == 0) {
            PlayerCharacter.fallHeightLimit = 92160;
        }
        else {
            PlayerCharacter.fallHeightLimit = n;
        }
    }
    
    private void prepareMove(final int n) {
        // Builds the flight path for the warp states: mode 6 for state 26, 7 for state 29 and 8
        // for state 32, each from the current position to the centre of a target cell.
        this.stepCounter = 0;
        this.stepTotal = this.getAnimLength();
        this.startX = this.posX;
        this.startY = this.posY;
        final int n2 = this.params[35];
        // Cells are 36 pixels wide; the end point uses the cell centre, so cell 5 gives 5 * 36 +
        // 18 = 198 pixels before conversion to fixed point.
        int i = GLLib.roundFixed(this.posX) / 36;
        int j = GLLib.roundFixed(this.posY) / 36;
        if (n == 6) {
            if (n2 == 0) {
                // Facing 0 in mode 6 scans toward negative y until a cell of type 12 and keeps the
                // current x.
                do {
                    --j;
                } while (GameWorld.cellTypeAt(i, j) != 12);
            }
            else if (n2 == 2 || n2 == 6) {
                i += this.offsetX;
                j += this.offsetY;
            }
            if (n2 == 0) {
                this.endX = this.posX;
            }
            else if (n2 == 2 || n2 == 6) {
                this.endX = GLLib.toFixed(i * 36 + 18);
            }
            this.endY = GLLib.toFixed(j * 36 + 18);
        }
        else if (n == 7) {
            if (n2 == 4) {
                if (this.offsetY != 0) {
                    j += this.offsetY;
                }
                else {
                    // Mode 7 facing 4 scans toward positive y until a cell of type 1 unless
                    // offsetY gives the distance directly.
                    do {
                        ++j;
                    } while (GameWorld.cellTypeAt(i, j) != 1);
                }
            }
            else if (n2 == 2 || n2 == 6) {
                i += this.offsetX;
                j += this.offsetY;
            }
            if (n2 == 4) {
                this.endX = this.posX;
            }
            else if (n2 == 2 || n2 == 6) {
                this.endX = GLLib.toFixed(i * 36 + 18);
            }
            this.endY = GLLib.toFixed(j * 36 + 18);
        }
        else if (n == 8) {
            int cellType;
            // Mode 8 steps one cell at a time in the facing direction until it finds type 1 or 13
            // while the grounded flag is set, or type 12 or 13 in the defeated state; vertical
            // facings keep x and sideways facings keep y.
            do {
                if (n2 == 0) {
                    --j;
                }
                else if (n2 == 4) {
                    ++j;
                }
                else if (n2 == 6) {
                    --i;
                }
                else if (n2 == 2) {
                    ++i;
                }
                cellType = GameWorld.cellTypeAt(i, j);
            } while ((!this.isGroundedFlag() || (cellType != 1 && cellType != 13)) && (!this.isDefeatedState() || (cellType != 12 && cellType != 13)));
            if (n2 != 0 && n2 != 4) {
                if (n2 == 6 || n2 == 2) {
                    this.endX = GLLib.toFixed(i * 36 + 18);
                    this.endY = this.posY;
                }
            }
            else {
                this.endX = this.posX;
                this.endY = GLLib.toFixed(j * 36 + 18);
            }
        }
        this.midX = (this.startX + this.endX) / 2;
        // The mid point is halfway across and 9216, one 36-pixel cell in fixed point, above the
        // higher end, which gives the path its arc.
        this.midY = ((this.startY < this.endY) ? this.startY : this.endY) - 9216;
    }
    
    public static void resetPlayer() {
        // Forgets the tracked object and opens the camera bounds to the whole level.
        GameWorld.trackedObject = null;
        resetCameraBounds();
    }
    
    public static void resetCameraBounds() {
        // Pixel edges taken from GameWorld.levelBounds[2] and [3]; left and top are 0.
        PlayerCharacter.cameraBounds[0] = 0;
        PlayerCharacter.cameraBounds[1] = 0;
        PlayerCharacter.cameraBounds[2] = GameWorld.levelBounds[2];
        PlayerCharacter.cameraBounds[3] = GameWorld.levelBounds[3];
    }
    
    private int getSlotBaseX() {
        // Row layout of frameDurations per slot, five ints: 0 is the magazine capacity, 1
        // getSlotDamage, 2 the reload countdown placed in params[32], 3 the price of one shot, 4
        // the total ammunition given by initSlotEntry.
        return AnimationTables.frameDurations[this.slotIndex * 5];
    }
    
    private int getSlotPriceInternal() {
        return AnimationTables.frameDurations[this.slotIndex * 5 + 3];
    }
    
    private static boolean isActionPressed() {
        return GameWorld.isKeyPressed(16416);
    }
    
    private boolean updateHold() {
        // Counts hold frames only while no dialog is open and input is not locked; any of those
        // conditions resets the count and reports not held.
        if (GameWorld.isKeyDown(16416) && GameWorld.activeDialog == null && !GameWorld.inputLocked) {
            ++this.holdFrames;
            return true;
        }
        this.holdFrames = 0;
        return false;
    }
    
    public static int getCameraX() {
        return PlayerCharacter.cameraX;
    }
    
    public static int getCameraY() {
        return PlayerCharacter.cameraY;
    }
    
    private static int getSellPrice() {
        // Melee damage for the current slot: the item's weapon power, adjusted by getBonusC, then
        // raised by the boost percentage while a boost runs; a power of 40 with a 100 percent
        // boost gives 80. It always reads GameWorld.player rather than this.
        final int power = GameWorld.weaponPower(GameWorld.weaponItem(GameWorld.player.slotIndex));
        final int bonus = GameWorld.player.getBonusC(power);
        return isBoosted() ? (bonus * (PlayerCharacter.speedBoostPercent + 100) / 100) : bonus;
    }
    
    private static int getMaxHealth() {
        // The slot item's gauge maximum times 16; it caps magic and stamina, so a gauge maximum of
        // 10 gives 160.
        return GameWorld.gaugeMax(GameWorld.weaponItem(GameWorld.player.slotIndex)) << 4;
    }
    
    static int getFullHealth() {
        return getMaxHealth();
    }
    
    static int getFullHealthAlt() {
        return getMaxHealth();
    }
    
    static boolean isBoosted() {
        return PlayerCharacter.speedBoostTicks > 0;
    }
    
    private static void tickTimers3() {
        // Each of the three timers counts down by one per call and stops at zero.
        if (PlayerCharacter.speedBoostTicks > 0) {
            --PlayerCharacter.speedBoostTicks;
        }
        if (PlayerCharacter.slowTicks > 0) {
            --PlayerCharacter.slowTicks;
        }
        if (PlayerCharacter.stunTicks > 0) {
            --PlayerCharacter.stunTicks;
        }
    }
    
    private boolean isFrozenState() {
        // True in the summon phases 118 to 120 and in state 121; update uses it to skip the HUD
        // refresh and the target search.
        return this.isSummonPhase() || this.isSpecialStateB();
    }
    
    private boolean hasPendingAction() {
        // True when hasKeyPress(-1) reports a press; the target search uses it to keep the current
        // target rather than switch to a nearer one.
        return this.hasKeyPress(-1) || this.hasKeyPress(-1);
    }
    
    public static boolean isAutoPlay() {
        return PlayerCharacter.autoPlay;
    }
    
    public static boolean isInvulnerable() {
        return PlayerCharacter.invulnerable;
    }
    
    private boolean hasNoMainWeapon() {
        return this.weaponType == -1;
    }
    
    private boolean hasNoSubWeapon() {
        return this.subWeaponType == -1;
    }
    
    private void applyHealItems() {
        // Consumes one revive item, trying 4, then 5, then 6, healing a percentage of maximum
        // health and starting a hit cooldown; health is not clamped here, and with none left
        // health stays as it was so the caller ends the game.
        int n = 0;
        for (int i = 4; i <= 6; ++i) {
            n += GameWorld.inventoryCount(i);
        }
        if (n != 0) {
            int n2 = 1;
            if (GameWorld.inventoryCount(4) > 0) {
                GameWorld.addInventory(4, -1);
                // Heal is a percentage of maximum health: with a maximum of 1000 and a heal value
                // of 30, health rises by 300.
                this.params[4] += this.params[3] * GameWorld.reviveHealSmall() / 100;
                this.setHitCooldown(GameWorld.reviveGuardSmall());
            }
            else if (GameWorld.inventoryCount(5) > 0) {
                GameWorld.addInventory(5, -1);
                this.params[4] += this.params[3] * GameWorld.reviveHealMedium() / 100;
                this.setHitCooldown(GameWorld.reviveGuardMedium());
            }
            else if (GameWorld.inventoryCount(6) > 0) {
                GameWorld.addInventory(6, -1);
                this.params[4] += this.params[3] * GameWorld.reviveHealLarge() / 100;
                this.setHitCooldown(GameWorld.reviveGuardLarge());
            }
            else {
                n2 = 0;
            }
            if (n2 != 0) {
                GameWorld.playSound(19);
                if (PlayerCharacter.effectSpriteA == null) {
                    PlayerCharacter.effectSpriteA = new TileMapRenderer(GameWorld.spriteSets[5], 0, 0);
                }
                PlayerCharacter.effectSpriteA.play(79, 1);
                // Dropping the secondary animator ends any overlay the revive should replace.
                this.secondaryAnimator = null;
            }
        }
    }
    
    private void handleInteract2() {
        // Idle-with-target animation per slot group; state 9 writes facing 0 to params[35] only,
        // leaving params[36] untouched.
        if (this.state == 9) {
            this.setDirectionValue(0);
            this.playAnim(524, -1);
        }
        else if (this.isSlotGroupA()) {
            this.playAnim(18, -1);
        }
        else if (this.isSlotGroupB()) {
            this.playAnim(23, -1);
        }
        else if (this.isSlotGroupC()) {
            this.playAnim(283, -1);
        }
        else if (this.isSlotGroupF()) {
            this.playAnim(358, -1);
        }
    }
    
    private void createSummon() {
        // Spawns a kind 53 companion at the player's position facing the same way; its timer is
        // one above getStartSlot and it inherits flag 512 in the defeated state.
        this.companion = GameWorld.spawnUnit(GameWorld.player.posX, GameWorld.player.posY, 53, 0);
        final int j = this.companion.animIndex(0, 0, this.params[35]);
        this.companion.startAnimation(j, -1);
        this.companion.setTimer(this.getStartSlot() + 1);
        this.companion.setFlags(6144);
        if (this.isDefeatedState()) {
            this.companion.setFlags(512);
        }
        GameWorld.playSound(35);
    }
    
    private void updateSummon() {
        // Keeps the companion following the player for group C slots: slot 8 to 11 gives row 0 to
        // 3 of summonFrames, and the column is the slot's upgrade level. The companion must
        // already exist.
        final int n = this.slotIndex - 8;
        final int level = GameWorld.upgradeLevel(n + 8, 3);
        final int n2 = AnimationTables.summonFrames[n][level];
        final int j = this.companion.animIndex(n2, 0, this.params[35]);
        this.companion.setAnimation(j, -1);
        // The companion is placed where the player will be after this frame's velocity is applied.
        this.companion.posX = this.posX + this.velX;
        this.companion.posY = this.posY + this.velY;
        if (this.isDefeatedState()) {
            this.companion.setFlags(512);
        }
        else {
            this.companion.clearFlags(512);
        }
        // The companion costs one shot price every third frame while anything is loaded.
        if (this.getSlotTimer() > 0 && GLLib.frameCount2 % 3 == 0) {
            this.addSlotCount(this.slotIndex, -this.getSlotPriceInternal());
        }
    }
    
    private void handleSecondary() {
        // Secondary attack animation per group; group C also creates the companion the first time
        // and keeps it in step.
        if (this.isSlotGroupA()) {
            this.playAnim(144, -1);
        }
        else if (this.isSlotGroupB()) {
            this.playAnim(154, -1);
        }
        else if (this.isSlotGroupC()) {
            if (this.companion == null) {
                this.createSummon();
            }
            this.updateSummon();
            this.playAnim(308, -1);
        }
    }
    
    private void handleWait() {
        // State 92: when the animation ends the player returns to climbing state 58 or idle 2;
        // until then every frame with a non-empty allyIds rectangle turns a point into a coin,
        // unless cheat mode is on, and walks toward the target or along the facing.
        if (this.sprite.isFinished()) {
            if (this.isOnClimbTile()) {
                this.setState(58);
            }
            else {
                this.setState(2);
            }
        }
        else {
            this.updateRect(2);
            if (!GameWorld.isEmpty(this.allyIds)) {
                if (!GameWorld.cheatMode) {
                    this.addPoints(-1);
                    this.addCoins(1);
                }
                GameWorld.playSound(33);
                if (this.targetEntity != null) {
                    this.walkTo(7, this.targetEntity.posX, this.targetEntity.posY);
                }
                else {
                    final int angle = Unit.angleFromDirection(this.params[35]);
                    // Without a target the walk goes 216 times the facing cosine and sine beyond
                    // the current position.
                    this.walkTo(7, GLLib.cosAngle(angle) * 216 + this.posX, GLLib.sinAngle(angle) * 216 + this.posY);
                }
            }
        }
    }
    
    private void tickCooldowns() {
        // Both counters drop by one per frame until zero; isBlinking and isFlashing read their
        // parity, so a value of 16 gives eight on-off cycles.
        if (this.params[37] > 0) {
            final int[] params = this.params;
            final int n = 37;
            --params[n];
        }
        if (this.params[38] > 0) {
            final int[] params2 = this.params;
            final int n2 = 38;
            --params2[n2];
        }
    }
    
    private void handleSpecial() {
        // Moving-reload animation for state 73 per group; groups B and C share base 343.
        if (this.isSlotGroupA()) {
            this.playAnim(338, -1);
        }
        else if (this.isSlotGroupB()) {
            this.playAnim(343, -1);
        }
        else if (this.isSlotGroupC()) {
            this.playAnim(343, -1);
        }
        else if (this.isSlotGroupF()) {
            this.playAnim(383, -1);
        }
    }
    
    private void refillSlot() {
        // Moves ammunition from reserve to the loaded count, at most what fits and at most what is
        // left: capacity 6, loaded 2 and reserve 3 moves 3, leaving 5 loaded and 0 in reserve.
        int n = this.getSlotBaseX() - this.getSlotTimer();
        if (this.getSlotRemain() < n) {
            n = this.getSlotRemain();
        }
        this.addSlotRemain(this.slotIndex, -n);
        this.addSlotCount(this.slotIndex, n);
    }
    
    private void respawn() {
        // Returns to the cutscene idle 51 when dying in cutscene state 54, otherwise to idle 2,
        // then moves to the respawn point when one exists and sets the layer flag from the terrain
        // there, as isTileBlocked does.
        this.clearFlags(16);
        if (this.state == 54) {
            this.setState(51);
        }
        else {
            this.setState(2);
        }
        if (GameWorld.respawnPoint != null) {
            this.posX = GameWorld.respawnPoint.x;
            this.posY = GameWorld.respawnPoint.y;
            if (GameWorld.terrainAt(this.posX >> 8, this.posY >> 8) == 12) {
                this.setFlags(512);
                this.setTimer(70);
            }
            else {
                this.clearFlags(512);
                this.setTimer(20);
            }
            GameWorld.startRespawnEffect(this, 30);
        }
    }
    
    private void handleRespawn() {
        // Waits for the death animation to finish, then tries a revive item; with health still
        // zero the game ends.
        this.stopMoving();
        if (this.sprite.isFinished()) {
            this.applyHealItems();
            if (this.params[4] > 0) {
                this.respawn();
            }
            else {
                GameWorld.gameOver();
            }
        }
    }
    
    private void attackNearbyUnits() {
        // Landing damage after states 29 and 32: every living enemy whose attack rectangle
        // overlaps the player's bounds takes 30 damage of type 18 through the receive method for
        // its kind; kinds other than 1, 22 and 41 only hear the sound.
        for (int i = 0; i < GameWorld.unitCount; ++i) {
            final Unit unit = GameWorld.units[i];
            if (Unit.isEnemyKind(unit.kind)) {
                if (!Unit.isDead(unit)) {
                    unit.updateRect(0);
                    if (!GameWorld.isEmpty(unit.attackMask) && GameWorld.intersects(unit.attackMask, this.bounds)) {
                        GameWorld.playSound(49);
                        if (unit.kind == 1) {
                            unit.receiveHit(30, 18, -1, -1);
                        }
                        else if (unit.kind == 22) {
                            unit.receiveStrike(30, 18, -1);
                        }
                        else if (unit.kind == 41) {
                            unit.receiveBlow(30, 18, -1);
                        }
                    }
                }
            }
        }
    }
    
    private boolean isSummonPhase() {
        // True in states 118, 119 and 120; setState uses it to restore screen mode -4 when leaving
        // these states.
        return this.state == 120 || this.state == 118 || this.state == 119;
    }
    
    private boolean isSpecialStateB() {
        return this.state == 121;
    }
    
    public static boolean isInWarpStatic() {
        // True when the player exists, stands in state 2, 6, 58 or 51, and interaction is enabled.
        return GameWorld.player != null && (GameWorld.player.state == 2 || GameWorld.player.state == 6 || GameWorld.player.state == 58 || GameWorld.player.state == 51) && GameWorld.interactionEnabled;
    }
    
    public static void cycleSlot() {
        // Moves the selection to the first slot of the next group: group index plus one, wrapping
        // after 5, times four. From slot 9 (group 2) the next slot is 12; with no slot selected it
        // starts at 0.
        final int slotIndex = GameWorld.player.slotIndex;
        int n;
        if (slotIndex == -1) {
            n = 0;
        }
        else {
            n = GameWorld.itemGroup(GameWorld.slotItem(slotIndex)) + 1;
            if (n >= 6) {
                n = 0;
            }
        }
        final int n2 = (n << 2) + 0;
        GameWorld.player.selectSlot(n2);
        // A slot without an entry takes a free one and carries nothing; otherwise its full total
        // is read before initSlotEntry rewrites the entry and is then added back to the reserve.
        int slotIndex2 = GameWorld.player.findSlotIndex(GameWorld.player.slotIndex);
        int slotTotal;
        if (slotIndex2 == -1) {
            slotIndex2 = GameWorld.player.findFreeSlot();
            slotTotal = 0;
        }
        else {
            slotTotal = GameWorld.player.getSlotTotal();
        }
        GameWorld.player.initSlotEntry(GameWorld.player.slotIndex, slotIndex2);
        if (slotTotal > 0) {
            GameWorld.player.addSlotRemain(GameWorld.player.slotIndex, slotTotal);
        }
        GameWorld.player.resetAction(true);
    }
    
    private void setDirectionFromInput() {
        // The first held key in this order sets the facing; the single horizontal keys are checked
        // before the diagonal and vertical ones.
        if (GameWorld.isKeyDown(4096)) {
            this.setFacing(6);
        }
        else if (GameWorld.isKeyDown(8192)) {
            this.setFacing(2);
        }
        else if (GameWorld.isKeyDown(2)) {
            this.setFacing(7);
        }
        else if (GameWorld.isKeyDown(128)) {
            this.setFacing(5);
        }
        else if (GameWorld.isKeyDown(512)) {
            this.setFacing(3);
        }
        else if (GameWorld.isKeyDown(8)) {
            this.setFacing(1);
        }
        else if (GameWorld.isKeyDown(1024)) {
            this.setFacing(0);
        }
        else if (GameWorld.isKeyDown(2048)) {
            this.setFacing(4);
        }
    }
    
    private int getMoveSpeed3() {
        // Horizontal speed before applyModifier: 2560 while attacking on the move (7, 37, 73),
        // 1268 in a cutscene, 1536 in the fighting states, 512 when carrying or in state 57, else
        // 4096. The branch order decides ties.
        if (this.state == 7 || this.state == 37 || this.state == 73) {
            return this.applyModifier(2560);
        }
        if (this.isCutscene()) {
            return this.applyModifier(1268);
        }
        if (this.isFighting()) {
            return this.applyModifier(1536);
        }
        if (this.hasCarry()) {
            return this.applyModifier(512);
        }
        if (this.state == 57) {
            return this.applyModifier(512);
        }
        return this.applyModifier(4096);
    }
    
    private int getMoveSpeedAlt() {
        // Vertical counterpart of getMoveSpeed3; it has no fighting-state branch, which matters
        // little because state 14 removes vertical movement.
        if (this.state == 7 || this.state == 37 || this.state == 73) {
            return this.applyModifier(2560);
        }
        if (this.isCutscene()) {
            return this.applyModifier(1268);
        }
        if (this.hasCarry()) {
            return this.applyModifier(512);
        }
        if (this.state == 57) {
            return this.applyModifier(512);
        }
        return this.applyModifier(4096);
    }
    
    private void handleCast() {
        // Casting animation for state 7 per group; groups E and D have none.
        if (this.isSlotGroupA()) {
            this.playAnim(139, -1);
        }
        else if (this.isSlotGroupB()) {
            this.playAnim(149, -1);
        }
        else if (this.isSlotGroupC()) {
            this.playAnim(303, -1);
        }
        else if (this.isSlotGroupF()) {
            this.playAnim(368, -1);
        }
    }
    
    private void handleAttackAnim() {
        // Walking animation for state 3; the first matching group wins, so a slot in no group
        // keeps the current animation.
        if (this.hasNoSlot()) {
            this.playAnim(58, -1);
        }
        else if (this.isSlotGroupA()) {
            this.playAnim(63, -1);
        }
        else if (this.isSlotGroupB()) {
            this.playAnim(68, -1);
        }
        else if (this.isSlotGroupC()) {
            this.playAnim(313, -1);
        }
        else if (this.isSlotGroupE()) {
            this.playAnim(323, -1);
        }
        else if (this.isSlotGroupF()) {
            this.playAnim(373, -1);
        }
        else if (this.isSlotGroupD()) {
            this.playAnim(399, -1);
        }
    }
    
    // Marks each of the four directions whose next three cells are all walkable.
    private void computeNearbyTiles() {
        // Bit k is set only when all three cells, starting with the player's own and stepping away
        // in direction k, have bit 0x80 in the cell mask.
        this.blockedMask = 0;
        final int n2 = (this.posX >> 8) / 36;
        final int n3 = (this.posY >> 8) / 36;
        int n4 = 0;
        int n5 = 0;
        for (int k = 0; k <= 6; k += 2) {
            if (k == 0) {
                n4 = -1;
                n5 = 0;
            }
            else if (k == 2) {
                n4 = 0;
                n5 = 1;
            }
            else if (k == 4) {
                n4 = 1;
                n5 = 0;
            }
            else if (k == 6) {
                n4 = 0;
                n5 = -1;
            }
            int l;
            for (l = 0; l < 3; ++l) {
                if ((GameWorld.cellMaskAt(n5 * l + n2, n4 * l + n3) & 0x80) == 0x0) {
                    break;
                }
            }
            if (l == 3) {
                this.blockedMask |= 1 << k;
            }
        }
    }
    
    private void handleFinishDelay() {
        // State 14 uses a fixed animation and mirrors it when facing 6 rather than choosing
        // per-direction animations.
        this.setAnimation(548, -1);
        this.setFacingIsLeft(this.params[35] == 6);
    }
    
    private int getTargetType() {
        // Projectile type passed to spawnProjectile: 3 for group F, 0 for every other group.
        return this.isSlotGroupF() ? 3 : 0;
    }
    
    private void canQueryAndAttack() {
        // Melee hit pass: every living enemy, lockable kind 12 unit and kind 39 unit that is in
        // range (or any distance in level type 1) and whose attack rectangle overlaps the player's
        // allyIds rectangle takes one hit, unless it has flag 64. It runs on every call, so
        // callers control how often a unit is hit.
        for (int i = 0; i < GameWorld.unitCount; ++i) {
            final Unit unit = GameWorld.units[i];
            if (Unit.isEnemyKind(unit.kind) || (unit.kind == 12 && unit.canBeLockedOn()) || unit.kind == 39) {
                if (!Unit.isDead(unit)) {
                    if (GameWorld.levelType(GameWorld.currentLevel) == 1 || Unit.isInRange(unit, this, true)) {
                        unit.updateRect(0);
                        if (!GameWorld.isEmpty(unit.attackMask)) {
                            if (GameWorld.intersects(unit.attackMask, this.allyIds)) {
                                if (!unit.hasFlag(64)) {
                                    // Default is 30 damage of type 17 with a 5 percent chance to
                                    // make a kind 1 unit chase; group E deals getSellPrice damage
                                    // of type 19 without chasing, group D deals it as type 20,
                                    // always allows the chase and starts a 3-frame cooldown on
                                    // both sides against enemies.
                                    boolean b = GameWorld.random(0, 100) < 5;
                                    int type = 17;
                                    int n = 30;
                                    int type2 = -1;
                                    if (this.isSlotGroupE()) {
                                        n = getSellPrice();
                                        type2 = 3;
                                        type = 19;
                                        b = false;
                                    }
                                    else if (this.isSlotGroupD()) {
                                        n = getSellPrice();
                                        if (Unit.isEnemyKind(unit.kind)) {
                                            this.startCooldown(3);
                                            unit.startCooldown(3);
                                        }
                                        type2 = 3;
                                        type = 20;
                                        b = true;
                                    }
                                    if (unit.kind == 1) {
                                        // Kind 1 is first pulled toward the player, then hit, and
                                        // only chases when it survives and none of the listed
                                        // conditions blocks it.
                                        unit.moveToUnit(this);
                                        unit.receiveHit(n, type, -1, type2);
                                        if (b && !Unit.isDead(unit) && !unit.isLocked2() && !unit.isFortified() && !unit.isRetreating() && !unit.isEvasive() && !unit.isImmobile()) {
                                            unit.chaseTarget(this);
                                        }
                                    }
                                    else if (unit.kind == 12) {
                                        unit.receiveDamage(n, -1);
                                    }
                                    else if (unit.kind == 22) {
                                        unit.receiveStrike(n, type, -1);
                                    }
                                    else if (unit.kind == 41) {
                                        unit.receiveBlow(n, type, -1);
                                    }
                                    else if (unit.kind == 39) {
                                        unit.receiveAttack(0, 0, n, 17, -1);
                                    }
                                    // Sound 51 plays only for the default type 17.
                                    if (type == 17) {
                                        GameWorld.playSound(51);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void applyInputFacing() {
        // Replaces velocity with a nudge of 512 per axis in the facing direction, used when
        // entering combo states 46 and 47; diagonals get 512 on both axes, not scaled.
        if (!this.hidden) {
            this.stopMoving();
            switch (this.params[35]) {
                case 0: {
                    this.velY = -512;
                    break;
                }
                case 1: {
                    this.velX = 512;
                    this.velY = -512;
                    break;
                }
                case 2: {
                    this.velX = 512;
                    break;
                }
                case 3: {
                    this.velX = 512;
                    this.velY = 512;
                    break;
                }
                case 4: {
                    this.velY = 512;
                    break;
                }
                case 5: {
                    this.velX = -512;
                    this.velY = 512;
                    break;
                }
                case 6: {
                    this.velX = -512;
                    break;
                }
                case 7: {
                    this.velX = -512;
                    this.velY = -512;
                    break;
                }
            }
        }
    }
    
    private boolean canContinueCombo() {
        // advanceCombo resets the counter to 0 on a press and adds one each frame, so a press in
        // any of the last four frames of the hit (counter 0 to 3 at the end) chains the next one.
        return this.comboStep <= 3;
    }
    
    private void advanceCombo() {
        // Incremented before the press check, so a press on this frame leaves 0.
        ++this.comboStep;
        if (isActionPressed()) {
            this.comboStep = 0;
        }
    }
    
    // Moves along a quadratic curve from the start point through the mid point to the end point.
    private void drawLerp() {
        // The parameter runs from 0 to GLLib.trigScale as stepCounter goes from 0 to stepTotal;
        // the results come back through GLLib.lightX and lightY and are written straight to the
        // screen position.
        if (this.stepCounter <= this.stepTotal) {
            GLLib.quadBezier(GameWorld.toScreenX(this.startX), GameWorld.toScreenY(this.startY), GameWorld.toScreenX(this.midX), GameWorld.toScreenY(this.midY), GameWorld.toScreenX(this.endX), GameWorld.toScreenY(this.endY), this.stepCounter * GLLib.trigScale / this.stepTotal);
            this.screenX = GLLib.lightX;
            this.screenY = GLLib.lightY;
            this.updateScreenPos();
            ++this.stepCounter;
        }
        else if (this.state == 26) {
            this.setFlags(512);
            this.setTimer(70);
            this.setState(27);
        }
        else if (this.state == 29) {
            this.clearFlags(512);
            this.setTimer(20);
            this.setState(30);
            this.attackNearbyUnits();
        }
        else if (this.state == 32) {
            this.setState(33);
            this.attackNearbyUnits();
        }
    }
    
    private boolean isValidTarget(final Unit unit) {
        // Allies never qualify; otherwise a unit qualifies when its kind-specific check passes, it
        // is alive, it is either in the facing arc or within a distance of 108, and nothing
        // obstructs the line.
        if (Unit.isAlly(unit, this)) {
            return false;
        }
        int d = 0;
        // In map mode distance is measured from the point 400, 240 pixels into the view rather
        // than from the player.
        if (this.isMapMode()) {
            final int n = GameWorld.viewX + 400 << 8;
            final int n2 = GameWorld.viewY + 240 << 8;
            d = GameWorld.distance(unit.posX, unit.posY, n, n2);
        }
        else {
            d = GameWorld.unitDistance(unit, this);
        }
        // A kind 19 unit qualifies only with a sprite, params[0] of 14, column 2 or 12, and the
        // player standing still.
        final boolean b = unit.kind == 19 && unit.sprite != null && unit.params[0] == 14 && (unit.getColumn() == 2 || unit.getColumn() == 12) && this.velX == 0 && this.velY == 0;
        return (b || (unit.kind == 12 && unit.canBeLockedOn()) || (unit.kind == 1 && unit.isLockable()) || (unit.kind == 22 && unit.isTargetAvailable()) || (unit.kind == 41 && unit.isExposedTarget()) || (unit.kind == 39 && unit.isAttackableTarget())) && !Unit.isDead(unit) && (this.isFacingTarget(unit) || d <= 108) && !this.isObstructed(this, unit, 0);
    }
    
    final boolean isWithinAngle(final Unit unit) {
        final int n = GLLib.angleOf(unit.posX - this.posX, unit.posY - this.posY);
        final int n2 = this.params[35];
        // Facing values of 8 and above are folded back by 8 before the front-arc test.
        final int n3 = (n2 >= 8) ? (n2 - 8) : n2;
        return Unit.isInFrontArc(n3, n);
    }
    
    public final void faceTarget(final Unit unit) {
        // Does nothing for null; otherwise snaps the facing to the nearest of the eight directions
        // toward the unit.
        if (unit != null) {
            final int posX = unit.posX;
            final int posY = unit.posY;
            this.setFacing(Unit.directionOf(posX - this.posX, posY - this.posY));
        }
    }
    
    public final void setInvulnerable(final boolean b) {
        // Also refills focus to 720, so an invulnerable period lasts 720 frames before update
        // starts taking health.
        PlayerCharacter.invulnerable = b;
        this.params[13] = 720;
    }
    
    public final void resetAction(final boolean b) {
        // Drops any carried unit, stops and aligns to the tile, then returns to cutscene idle 51
        // when b is set and the previous state was 51, or to climbing 58 or idle 2 depending on
        // the tile.
        this.carriedEntity = null;
        this.stopMoving();
        this.alignToTile();
        if (b && this.prevState == 51) {
            this.setState(51);
            return;
        }
        if (this.isOnClimbTile()) {
            this.setState(58);
        }
        else {
            this.setState(2);
        }
    }
    
    public final void setHeld(final boolean hidden) {
        this.hidden = hidden;
    }
    
    final void setKeepVelocity(final boolean keepVelocity) {
        this.keepVelocity = keepVelocity;
    }
    
    final void setGuard(final Unit guardEntity, final boolean b) {
        // While guarded the player cannot act, and state 35 releases the guard unit when its hit
        // frame comes.
        if (b) {
            this.canAct = false;
            this.guardEntity = guardEntity;
        }
        else {
            this.canAct = true;
            this.guardEntity = null;
        }
    }
    
    public final void setSlotCount(final int n, final int n2) {
        // Overwrites the loaded count of the entry holding item n; the next two methods do the
        // same for the reserve.
        final int slotIndexOf = this.getSlotIndexOf(n);
        this.slotTable[slotIndexOf * 3 + 1] = n2;
    }
    
    public final void setSlotRemain(final int n, final int n2) {
        final int slotIndexOf = this.getSlotIndexOf(n);
        this.slotTable[slotIndexOf * 3 + 2] = n2;
    }
    
    public final void addSlotRemain(final int n, final int n2) {
        final int slotIndexOf = this.getSlotIndexOf(n);
        this.slotTable[slotIndexOf * 3 + 2] += n2;
    }
    
    public final void playAnim(final int n, final int n2) {
        // Animation index from the base number, its range from getZoneIndex and the current
        // facing; n2 is passed through as the loop setting.
        this.setAnimation(this.animIndex(n, getZoneIndex(n), this.params[35]), n2);
    }
    
    public final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    public final void initSlotEntry(final int n, final int n2) {
        // Selects slot n just long enough to read its table row, fills entry n2 with a full
        // magazine and the rest of the total as reserve, then selects the previous slot again;
        // capacity 6 and total 20 give 6 loaded and 14 in reserve. Each selectSlot call also
        // selects the item in GameWorld.
        final int slotIndex = this.slotIndex;
        this.selectSlot(n);
        final int n3 = n2 * 3;
        this.slotTable[n3] = n;
        this.slotTable[n3 + 1] = this.getSlotBaseX();
        this.slotTable[n3 + 2] = AnimationTables.frameDurations[this.slotIndex * 5 + 4] - this.getSlotBaseX();
        this.selectSlot(slotIndex);
    }
    
    final void takeDamage(final Unit u, int n, final int n2) {
        // Applies a hit of n damage of type n2 from unit u: ignored during attackCooldown, for
        // zero damage, and in the states excluded by canUseSlotState unless the type is 24. It
        // then reduces health, plays a sound, and either starts the death state or a knockback
        // chosen by type.
        if (this.attackCooldown <= 0) {
            if (n > 0) {
                if (this.canUseSlotState() || n2 == 24) {
                    GameWorld.onPlayerHit();
                    if (!this.hasNoMainWeapon()) {
                        // Armour reduces damage by a percentage: 50 damage with 20 percent armour
                        // becomes 40.
                        n = (100 - GameWorld.armorReduction(GameWorld.armorItem(this.weaponType))) * n / 100;
                    }
                    PlayerCharacter.idleFrames = 0;
                    if (!GameWorld.cheatMode && this.hitCooldown <= 0 && !GameWorld.isDemoMode()) {
                        // While the absorbing pool in params[7] is positive the whole hit goes
                        // there, even if it drives the pool below zero, and health is untouched.
                        if (this.params[7] > 0) {
                            final int[] params = this.params;
                            final int n3 = 7;
                            params[n3] -= n;
                        }
                        else {
                            final int[] params2 = this.params;
                            final int n4 = 4;
                            params2[n4] -= n;
                        }
                    }
                    this.flagA = false;
                    this.deathFrame = 0;
                    if (n2 == 8) {
                        GameWorld.playSound(21);
                    }
                    else if (n2 == 23 || n2 == 4) {
                        GameWorld.playSound(16);
                    }
                    else {
                        GameWorld.playSound(20);
                    }
                    if (n2 == 21 || n2 == 3) {
                        this.setFlashTime(16);
                    }
                    if (this.params[4] <= 0) {
                        // Death picks the state by context: 54 in a cutscene, 130 in states 128
                        // and 129, else 74.
                        this.params[4] = 0;
                        if (this.isCutscene()) {
                            this.setState(54);
                        }
                        else if (this.state == 128 || this.state == 129) {
                            this.setState(130);
                        }
                        else {
                            this.setState(74);
                        }
                        GameWorld.onPlayerDeath();
                    }
                    else {
                        boolean b;
                        // Hits from a kind 2 unit with params[0] of 16 deal damage but cause no
                        // knockback.
                        if (u.kind == 2 && u.params[0] == 16) {
                            b = false;
                        }
                        else {
                            b = true;
                        }
                        if (this.canBeHit(n2) && b) {
                            switch (n2) {
                                case 0:
                                case 8:
                                case 9:
                                case 10: {
                                    if (this.attackCooldown == 0) {
                                        this.setState(63);
                                        break;
                                    }
                                    break;
                                }
                                // Types 1, 4 and 23 push the player at 5632 per frame; the push
                                // runs against the current velocity on the chosen axis, or away
                                // from the attacker when standing still, and the player is turned
                                // to face back along the push.
                                case 1:
                                case 4:
                                case 23: {
                                    int n5 = 0;
                                    int n6 = 0;
                                    if (n2 == 4) {
                                        // Type 4 from a unit with no role pushes horizontally,
                                        // otherwise vertically.
                                        if (u.isRoleNone()) {
                                            if (this.velX < 0) {
                                                n5 = 1;
                                            }
                                            else if (this.velX <= 0 && u.posX < this.posX) {
                                                n5 = 1;
                                            }
                                            else {
                                                n5 = -1;
                                            }
                                            n6 = 0;
                                        }
                                        else {
                                            if (this.velY < 0) {
                                                n6 = 1;
                                            }
                                            else {
                                                n6 = -1;
                                            }
                                            n5 = 0;
                                        }
                                    }
                                    else if (n2 == 23) {
                                        if (u.kind == 6 && u.isRoleDefault()) {
                                            break;
                                        }
                                        // Type 23 pushes horizontally when the attacker's linked
                                        // unit shares its x, vertically otherwise, and is ignored
                                        // for a kind 6 unit in its default role.
                                        if (u.getLinkedUnit().posX == u.posX) {
                                            if (this.velX < 0) {
                                                n5 = 1;
                                            }
                                            else if (this.velX <= 0 && u.posX < this.posX) {
                                                n5 = 1;
                                            }
                                            else {
                                                n5 = -1;
                                            }
                                            n6 = 0;
                                        }
                                        else {
                                            if (this.velY < 0) {
                                                n6 = 1;
                                            }
                                            else {
                                                n6 = -1;
                                            }
                                            n5 = 0;
                                        }
                                    }
                                    else {
                                        // Other types push straight away from the attacker.
                                        n5 = this.posX - u.posX;
                                        n6 = this.posY - u.posY;
                                    }
                                    final int angleOf = GLLib.angleOf(n5, n6);
                                    this.velX = GLLib.roundFixed(GLLib.cosAngle(angleOf) * 5632);
                                    this.velY = GLLib.roundFixed(GLLib.sinAngle(angleOf) * 5632);
                                    // Adding 4 modulo 8 gives the opposite direction: a push
                                    // toward facing 2 leaves the player facing 6.
                                    this.setFacing((Unit.directionOf(this.velX, this.velY) + 4) % 8);
                                    this.setState(64);
                                    break;
                                }
                                case 2:
                                case 16: {
                                    this.setState(19);
                                    break;
                                }
                                case 24: {
                                    // Type 24 pushes diagonally at 6144 according to the
                                    // attacker's params[1] of 1, 3, 5 or 7, and ends in state 65,
                                    // which leads into the knockdown state 19.
                                    int n7 = 0;
                                    int n8 = 0;
                                    switch (u.params[1]) {
                                        case 1: {
                                            n8 = 1;
                                            n7 = -1;
                                            break;
                                        }
                                        case 3: {
                                            n8 = 1;
                                            n7 = 1;
                                            break;
                                        }
                                        case 5: {
                                            n8 = -1;
                                            n7 = 1;
                                            break;
                                        }
                                        case 7: {
                                            n8 = -1;
                                            n7 = -1;
                                            break;
                                        }
                                    }
                                    final int angleOf2 = GLLib.angleOf(n8, n7);
                                    this.velX = GLLib.roundFixed(GLLib.cosAngle(angleOf2) * 6144);
                                    this.velY = GLLib.roundFixed(GLLib.sinAngle(angleOf2) * 6144);
                                    this.setFacing((Unit.directionOf(this.velX, this.velY) + 4) % 8);
                                    this.setState(65);
                                    break;
                                }
                            }
                        }
                        if (n > 0) {
                            // Types 1, 4, 23 and 2 grant a longer grace period of half
                            // GameConfig.fontSize frames; other types grant 2 frames.
                            if (n2 == 1 || n2 == 4 || n2 == 23 || n2 == 2) {
                                GameWorld.player.setAttackCooldown(GameConfig.fontSize / 2);
                            }
                            else {
                                this.setAttackCooldown(2);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public final void addRegen(final int n) {
        // Adds to the regeneration pool and spreads it over about 48 frames, at least one point
        // per frame: a pool of 100 gives 2 per frame.
        this.params[27] += n;
        this.params[28] = this.params[27] / 48;
        if (this.params[28] == 0) {
            this.params[28] = 1;
        }
    }
    
    public final void addFocus(final int n) {
        // Focus stays within 0 to 720.
        this.params[13] += n;
        if (this.params[13] < 0) {
            this.params[13] = 0;
        }
        else if (this.params[13] > 720) {
            this.params[13] = 720;
        }
    }
    
    public final int getBonusA(final int n) {
        // Weapon type 1 returns its bonus percentage of n (0 otherwise); types 2 and 3 raise n by
        // their percentage and return n unchanged for other weapons, so 50 with a 20 percent bonus
        // gives 60.
        return GameWorld.player.weaponType == 1 ? (GameWorld.typeOneBonus() * n / 100) : 0;
    }
    
    public final int getBonusB(final int n) {
        return GameWorld.player.weaponType == 2 ? ((GameWorld.typeTwoBonus() + 100) * n / 100) : n;
    }
    
    public final int getBonusC(final int n) {
        return GameWorld.player.weaponType == 3 ? ((GameWorld.typeThreeBonus() + 100) * n / 100) : n;
    }
    
    public final void setWeaponType(final int weaponType) {
        // Also stores the type in GameWorld so startLevel can restore it.
        final int n = this.weaponType = weaponType;
        GameWorld.savedWeaponType = n;
    }
    
    public final void setSubWeaponType(final int subWeaponType) {
        final int n = this.subWeaponType = subWeaponType;
        GameWorld.savedSubWeaponType = n;
    }
    
    public final void selectSlot(final int slotIndex) {
        // Selects the slot and its item in GameWorld, and saves the slot's item group (block 9)
        // when it differs from the saved one, is not negative and the game is not in demo mode.
        this.slotIndex = slotIndex;
        GameWorld.selectItem(GameWorld.slotItem(slotIndex));
        final int group = GameWorld.itemGroup(GameWorld.slotItem(slotIndex));
        if (GameWorld.savedItemGroup != group && group >= 0 && !GameWorld.isDemoMode()) {
            GameWorld.savedItemGroup = (byte)group;
            GameWorld.saveData(9);
        }
    }
    
    public final void setMode(final int modeIndex) {
        // Mode 0 turns on auto-play, modes 1 and 2 add points from tuning values 25 and 26; the
        // mode itself is saved unless unchanged or in demo mode.
        this.modeIndex = modeIndex;
        switch (this.modeIndex) {
            case 0: {
                PlayerCharacter.autoPlay = true;
                break;
            }
            case 1: {
                this.addPoints(GameWorld.tuningValue(25));
                break;
            }
            case 2: {
                this.addPoints(GameWorld.tuningValue(26));
                break;
            }
        }
        if (GameWorld.savedMode != modeIndex && !GameWorld.isDemoMode()) {
            GameWorld.savedMode = (byte)modeIndex;
            GameWorld.saveData(9);
        }
    }
    
    public final void addPoints(final int n) {
        this.params[24] += n;
    }
    
    public final void addCoins(final int n) {
        this.params[25] += n;
    }
    
    public final int findSlotIndex(final int n) {
        // Same lookup as getSlotIndexOf, exposed for cycleSlot, rebuildSlots and startLevel.
        int n2;
        int n3;
        for (n2 = 0; n2 < 24; ++n2) {
            if (n == this.slotTable[n2 * 3]) {
                n3 = n2;
                return n3;
            }
        }
        n3 = -1;
        return n3;
    }
    
    final void setGravity(final int n) {
        this.setStat(7, n);
    }
    
    public final boolean hasKeyPress(final int n) {
        return this.hasKeyPressInternal(n, getZoneIndex(n));
    }
    
    public final void setFacing(final int n) {
        // Writes both the facing and the facing-changed slot; update resets params[36] to -1 at
        // the start of each frame, so it only shows a change made this frame.
        final int n2 = n;
        this.params[35] = n2;
        this.params[36] = n2;
    }
    
    public final void setDirectionValue(final int n) {
        // Writes only params[35], so params[36] does not report the change.
        this.params[35] = n;
    }
    
    final void setHitCooldown(final int hitCooldown) {
        // Same rule as setAttackCooldown: a running cooldown is not extended.
        if (this.hitCooldown <= 0 && hitCooldown > 0) {
            this.hitCooldown = hitCooldown;
        }
    }
    
    public final void setSummonTime(final int n) {
        // Unlike addEnergy this overwrites energy, still capped at 96000.
        this.params[12] = n;
        if (this.params[12] >= 96000) {
            this.params[12] = 96000;
        }
    }
    
    public final void setFlashTime(final int flashTime) {
        this.params[37] = flashTime;
    }
    
    final boolean canBeHit(final int n) {
        // Decides whether a hit of type n may knock the player back: in states 3, 5, 72, 73 and
        // 38, types 4, 1, 23 and 24 always may; otherwise types 21 and 3 never do, and any other
        // type does unless the state is in the long exclusion list. State 3 with type 1 gives
        // true; state 2 with type 3 gives false.
        return (this.state != 3 && this.state != 5 && this.state != 72 && this.state != 73 && this.state != 38) || (n != 4 && n != 1 && n != 23 && n != 24) ? ((n != 21 && n != 3) ? (this.state != 62 && this.state != 69 && this.state != 70 && this.state != 72 && this.state != 73 && this.state != 3 && this.state != 5 && this.state != 34 && this.state != 35 && this.state != 36 && this.state != 38 && this.state != 48 && !this.isDeadState() && this.state != 42 && this.state != 44 && this.state != 45 && this.state != 49 && this.state != 58 && this.state != 50 && this.state != 71 && this.state != 79 && this.state != 80 && this.state != 59 && this.state != 123 && this.state != 124 && this.state != 125 && this.state != 93 && this.state != 115 && this.state != 96 && this.state != 97 && this.state != 51 && this.state != 52 && this.state != 14 && this.state != 15 && this.state != 16 && this.state != 126 && this.state != 116 && this.state != 127 && this.state != 63 && this.state != 128 && this.state != 129 && this.state != 130 && this.state != 131 && this.state != 75 && this.state != 53) : false) : true;
    }
    
    public final boolean isSlotGroupD() {
        // Slot groups: A is 0 to 3, B 4 to 7, C 8 to 11, E 12 to 15, F 16 to 19 and D 20 to 23.
        return this.slotIndex == 20 || this.slotIndex == 21 || this.slotIndex == 22 || this.slotIndex == 23;
    }
    
    public final int findFreeSlot() {
        // First entry whose item id is -1, or -1 when all 24 are taken.
        int n;
        int n2;
        for (n = 0; n < 24; ++n) {
            if (this.slotTable[n * 3] == -1) {
                n2 = n;
                return n2;
            }
        }
        n2 = -1;
        return n2;
    }
    
    public final int getSlotDamage() {
        // Reads the row for the selected slot number, not the table entry, so it works before the
        // slot has an entry.
        return AnimationTables.frameDurations[this.slotIndex * 5 + 1];
    }
    
    public final int getSlotRange() {
        return AnimationTables.frameDurations[this.slotIndex * 5 + 2];
    }
    
    public final int getSlotTimer() {
        // Loaded count of the entry for the selected slot; getSlotRemain gives its reserve and
        // getSlotTotal their sum.
        final int slotIndexOf = this.getSlotIndexOf(this.slotIndex);
        return this.slotTable[slotIndexOf * 3 + 1];
    }
    
    public final int getSlotRemain() {
        final int slotIndexOf = this.getSlotIndexOf(this.slotIndex);
        return this.slotTable[slotIndexOf * 3 + 2];
    }
    
    public final int getSlotTotal() {
        return this.getSlotTimer() + this.getSlotRemain();
    }
    
    public final boolean isNotSpecial() {
        return this.state != 126 && this.state != 121 && this.state != 122;
    }
    
    public final void restart() {
        this.resetAction(true);
    }
    
    final int getFacing() {
        return this.params[35];
    }
    
    final int getFacingAlt() {
        return this.params[36];
    }
    
    final int getAnimDirection() {
        // During the warp flights 26, 29 and 32 the stored facing is used, since the current
        // direction would follow the curve.
        if (this.state == 26 || this.state == 29 || this.state == 32) {
            return this.params[35];
        }
        return this.getCurrentDirection();
    }
    
    public final int getEnergy() {
        return this.params[12];
    }
    
    public final void checkMode() {
        // Mode 0 with auto-play and at least 32000 energy starts the blast state 34; modes 1 and 2
        // spend a point when one is available, mode 1 through state 36 and mode 2 through state
        // 92.
        switch (this.modeIndex) {
            case 0: {
                if (PlayerCharacter.autoPlay && this.params[12] >= 32000) {
                    this.setState(34);
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                if (this.params[24] > 0) {
                    if (this.isModeCharging()) {
                        this.setState(36);
                        break;
                    }
                    this.setState(92);
                    break;
                }
                break;
            }
        }
    }
    
    public final int getFocus() {
        return this.params[13];
    }
    
    public final void collectItems() {
        // When drops are allowed, queues one marker per held item 7, 8 and 9 (codes 0, 3 and 1),
        // then takes one marker off the queue, removes that item from the inventory and spawns it
        // as a pickup in a neighbouring cell; one item leaves per call.
        if (GameWorld.canDropItems()) {
            int n = 0;
            for (int i = 7; i <= 9; ++i) {
                n += GameWorld.inventoryCount(i);
            }
            if (n != 0) {
                GameWorld.reportItemUse(n);
                for (int j = 7; j <= 9; ++j) {
                    final int count = GameWorld.inventoryCount(j);
                    int n2 = 0;
                    switch (j) {
                        case 9: {
                            n2 = 1;
                            break;
                        }
                        case 8: {
                            n2 = 3;
                            break;
                        }
                        case 7: {
                            n2 = 0;
                            break;
                        }
                    }
                    for (int k = 0; k < count; ++k) {
                        GameWorld.enqueue(new Integer(n2));
                    }
                }
                int intValue = -1;
                if (GameWorld.queueSize() > 0) {
                    intValue = (Integer)GameWorld.dequeue();
                    switch (intValue) {
                        case 0: {
                            GameWorld.addInventory(7, -1);
                            break;
                        }
                        case 3: {
                            GameWorld.addInventory(8, -1);
                            break;
                        }
                        case 1: {
                            GameWorld.addInventory(9, -1);
                            break;
                        }
                    }
                }
                if (intValue != -1) {
                    final int direction = GameWorld.random(0, 7);
                    // A random value from 0 to 7 offsets the player's cell by one step on each
                    // axis per the switch, and the pickup lands at that cell's centre.
                    int i = GLLib.roundFixed(this.posX) / 36;
                    int j = GLLib.roundFixed(this.posY) / 36;
                    switch (direction) {
                        case 0: {
                            --j;
                            break;
                        }
                        case 4: {
                            ++j;
                            break;
                        }
                        case 6: {
                            --i;
                            break;
                        }
                        case 2: {
                            ++i;
                            --j;
                            break;
                        }
                        case 1: {
                            ++i;
                            --j;
                            break;
                        }
                        case 7: {
                            --i;
                            --j;
                            break;
                        }
                        case 5: {
                            --i;
                            ++j;
                            break;
                        }
                        case 3: {
                            ++i;
                            ++j;
                            break;
                        }
                    }
                    final Unit pickup = Unit.spawnPickup(GLLib.toFixed(i * 36 + 18), GLLib.toFixed(j * 36 + 18), intValue);
                    // The pickup shares the player's layer flag and gets getStartSlot as its
                    // timer.
                    if (this.isDefeatedState()) {
                        pickup.setFlags(512);
                    }
                    pickup.setTimer(this.getStartSlot());
                }
            }
        }
    }
    
    public final boolean hasItemA() {
        return this.getStat(5) > 0;
    }
    
    public final boolean hasItemB() {
        return this.getStat(6) > 0;
    }
    
    public final boolean hasItemC() {
        return this.getStat(7) > 0;
    }
    
    public final int getItemOffset() {
        // Stat 6 converted to fixed point; applyModifier adds it to every nonzero speed.
        return GLLib.toFixed(this.getStat(6));
    }
    
    public final void rebuildSlots() {
        // Gives every one of the 24 slots an entry with a full magazine and its previous total
        // added to the reserve, then reselects the original slot; any exception ends the pass
        // silently where it stopped.
        try {
            final int slotIndex = this.slotIndex;
            for (int i = 0; i <= 23; ++i) {
                this.selectSlot(i);
                int slotPos = this.findSlotIndex(this.slotIndex);
                int slotTotal;
                if (slotPos == -1) {
                    slotPos = this.findFreeSlot();
                    slotTotal = 0;
                }
                else {
                    slotTotal = this.getSlotTotal();
                }
                this.initSlotEntry(this.slotIndex, slotPos);
                if (slotTotal > 0) {
                    this.addSlotRemain(this.slotIndex, slotTotal);
                }
            }
            if (slotIndex != -1) {
                this.selectSlot(slotIndex);
            }
        }
        catch (Exception ex) {}
    }
    
    public final int getPoints() {
        return this.params[24];
    }
    
    public final int getCoins() {
        return this.params[25];
    }
    
    public final boolean isModeIdle() {
        return this.modeIndex == 0;
    }
    
    public final boolean isModeCharging() {
        return this.modeIndex == 1;
    }
    
    public final boolean isModeBusy() {
        return this.modeIndex == 2;
    }
    
    public final int getSlotIndex() {
        return this.slotIndex;
    }
    
    public final boolean hasNoSlot() {
        return this.slotIndex == -1;
    }
    
    public final boolean isSlotGroupA() {
        return this.slotIndex == 0 || this.slotIndex == 1 || this.slotIndex == 2 || this.slotIndex == 3;
    }
    
    public final boolean isSlotGroupB() {
        return this.slotIndex == 4 || this.slotIndex == 5 || this.slotIndex == 6 || this.slotIndex == 7;
    }
    
    public final boolean isSlotGroupC() {
        return this.slotIndex == 8 || this.slotIndex == 9 || this.slotIndex == 10 || this.slotIndex == 11;
    }
    
    public final boolean isSlotGroupE() {
        return this.slotIndex == 12 || this.slotIndex == 13 || this.slotIndex == 14 || this.slotIndex == 15;
    }
    
    public final boolean isSlotGroupF() {
        return this.slotIndex == 16 || this.slotIndex == 17 || this.slotIndex == 18 || this.slotIndex == 19;
    }
    
    public final boolean isDeadState() {
        return this.state == 39 || this.state == 40 || this.state == 41;
    }
    
    final boolean isMapMode() {
        return this.state == 66;
    }
    
    final boolean isMapModeAlt() {
        return this.state == 66;
    }
    
    public final boolean isBlinking() {
        // Odd values of the counter show the blink, so each countdown step toggles it.
        return this.params[37] % 2 == 1;
    }
    
    public final boolean isFlashing() {
        return this.params[38] % 2 == 1;
    }
    
    final boolean canUseSlotState() {
        // States in which incoming damage counts; takeDamage and the projectile pass in update
        // both check it, and states outside it, warps and held states ignore hits.
        return this.state != 64 && this.state != 65 && this.state != 20 && this.state != 12 && this.state != 13 && this.state != 17 && this.state != 18 && this.state != 19 && this.state != 24 && !this.isInWarp() && this.state != 74 && this.state != 94 && this.state != 95 && this.state != 100 && this.state != 77 && this.state != 92 && this.state != 67 && this.state != 61 && this.state != 62 && this.state != 69 && this.state != 70 && this.state != 81 && this.state != 82 && this.state != 83 && this.state != 90 && this.state != 91 && this.state != 111 && this.state != 112 && this.state != 66 && this.state != 114 && this.state != 113 && this.state != 131 && this.state != 75 && !this.isHeldState();
    }
    
    public final boolean isInWarp() {
        return this.state == 25 || this.state == 26 || this.state == 27 || this.state == 28 || this.state == 29 || this.state == 30 || this.state == 31 || this.state == 32 || this.state == 33;
    }
    
    public final boolean isInFinalPhase() {
        return this.state == 127 || this.state == 128 || this.state == 129 || this.state == 130 || this.state == 131;
    }
    
    public final boolean hasCarry() {
        return this.carriedEntity != null;
    }
    
    final boolean isStanceTwo() {
        return this.phase4 == 2;
    }
    
    public final void softReset() {
        // Prepares for play without touching stats: records the position in params[19] and [20],
        // resets the camera, re-enables acting and moving, clears the blink and forgets prevState.
        if (PlayerCharacter.lastTickTime == 9999L) {
            tickTimers3();
            this.tickCooldowns();
        }
        resetCameraBounds();
        this.params[19] = this.posX;
        this.params[20] = this.posY;
        this.canAct = true;
        this.pendingRefresh = true;
        this.pendingSync = true;
        this.canMove = true;
        this.needsRedraw = false;
        this.setFlashTime(0);
        this.prevState = -1;
    }
    
    public final void startLevel() {
        // Full level setup in a fixed order: softReset, timers and stats cleared, energy full,
        // slot table emptied, the saved slot given an entry with starting ammunition, then mode
        // and weapons restored, before the state is forced to 2.
        GameWorld.levelStartDelay = 80;
        this.hidden = false;
        this.softReset();
        this.params[1] = -1;
        PlayerCharacter.slowTicks = 0;
        setBoostTimers(0, 0);
        PlayerCharacter.autoPlay = false;
        this.setInvulnerable(false);
        this.params[12] = 96000;
        this.setStat(7, 0);
        this.params[21] = 0;
        this.params[40] = 0;
        this.params[26] = 0;
        // The reserve is only added when the starting ammunition is positive; the magazine itself
        // is full from initSlotEntry.
        if (this.params[26] >= 9) {
            this.params[26] = 9;
        }
        for (int i = 0; i < 72; ++i) {
            this.slotTable[i] = -1;
        }
        this.selectSlot(GameWorld.savedValue(0));
        if (!GameWorld.player.hasNoSlot()) {
            int n = GameWorld.player.findSlotIndex(GameWorld.player.slotIndex);
            if (n == -1) {
                n = GameWorld.player.findFreeSlot();
            }
            GameWorld.player.initSlotEntry(GameWorld.player.slotIndex, n);
            final int startAmmo = GameWorld.startAmmo();
            if (startAmmo > 0) {
                GameWorld.player.addSlotRemain(GameWorld.player.slotIndex, startAmmo);
            }
        }
        GameWorld.player.resetAction(true);
        this.setMode(GameWorld.savedValue(1));
        this.setWeaponType(GameWorld.savedWeaponType);
        this.setSubWeaponType(GameWorld.savedSubWeaponType);
        // Weapon offsets in params[1] and [2]: with no main weapon they are -1 or 1 and 0
        // depending on the sub weapon; otherwise row weaponType of offsetsB when there is no sub
        // weapon and of offsetsA when there is.
        if (this.hasNoMainWeapon()) {
            if (this.hasNoSubWeapon()) {
                this.params[1] = -1;
            }
            else {
                this.params[1] = 1;
            }
            this.params[2] = 0;
        }
        else if (this.hasNoSubWeapon()) {
            this.params[1] = AnimationTables.offsetsB[this.weaponType][0];
            this.params[2] = AnimationTables.offsetsB[this.weaponType][1];
        }
        else {
            this.params[1] = AnimationTables.offsetsA[this.weaponType][0];
            this.params[2] = AnimationTables.offsetsA[this.weaponType][1];
        }
        // Assigned directly after resetAction already chose a state, so a cutscene or climbing
        // state from resetAction is overridden.
        this.state = 2;
        this.phase4 = 1;
        this.canUseSlot = true;
        this.canAct = true;
        this.moveIndex = 3;
        this.facingDir = -1;
        GameWorld.onLevelStart();
        // Each level start consumes one of items 11, 12, 13 and 10 when held: a doubled-damage
        // boost for boostDuration frames, stat 5 set to 1, the speed bonus in stat 6 and the
        // gravity bonus in stat 7.
        if (GameWorld.inventoryCount(11) > 0) {
            GameWorld.addInventory(11, -1);
            setBoostTimers(100, GameWorld.boostDuration());
        }
        if (GameWorld.inventoryCount(12) > 0) {
            GameWorld.addInventory(12, -1);
            this.setStat(5, 1);
        }
        if (GameWorld.inventoryCount(13) > 0) {
            GameWorld.addInventory(13, -1);
            this.setStat(6, GameWorld.speedBonus());
        }
        if (GameWorld.inventoryCount(10) > 0) {
            GameWorld.addInventory(10, -1);
            this.setStat(7, GameWorld.gravityBonus());
        }
    }
    
    public final boolean isSpecialOnlyFlag() {
        return this.hidden;
    }
    
    public final void updateMovementFrame() {
        // The values are copied before updateMovementTiles runs and written back to the fields at
        // the end, so the snaps and stops below work on these copies and replace the field values.
        int posX = this.posX;
        int posY = this.posY;
        int velX = this.velX;
        int velY = this.velY;
        int accelX = this.accelX;
        int accelY = this.accelY;
        final int currentTile = this.getCurrentTile();
        this.updateMovementTiles(accelX, accelY, velX, velY);
        this.saveScreenPos();
        this.sprite.setPosition(this.screenX, this.screenY);
        this.alignToTile();
        boolean climbing;
        if (this.state != 3 && this.state != 111) {
            climbing = false;
            // State 59 stops an axis when the next tile that way is closed, and when the next cell
            // in the movement direction is type 1 or 12 it snaps to the current cell centre and
            // either ends the move (state 2) where the tile has an end on that side or switches to
            // state 60 with params[9] set to -1.
            if (this.state == 59) {
                final int i = (posX >> 8) / 36;
                final int j = (posY >> 8) / 36;
                int n = 0;
                int n2 = 0;
                if (velX > 0) {
                    n = 1;
                }
                else if (velX < 0) {
                    n = -1;
                }
                if (velY > 0) {
                    n2 = 1;
                }
                else if (velY < 0) {
                    n2 = -1;
                }
                if ((this.velX > 0 && !this.isDirectionBlocked(2)) || (this.velX < 0 && !this.isDirectionBlocked(0))) {
                    velX = 0;
                    accelX = 0;
                }
                if ((this.velY > 0 && this.isTileBlocked(this.keyBindings[3])) || (this.velY < 0 && this.isTileBlocked(this.keyBindings[1]))) {
                    velY = 0;
                    accelY = 0;
                }
                if (GameWorld.cellTypeAt(i + n, j + n2) == 1 || GameWorld.cellTypeAt(n + i, n2 + j) == 12) {
                    posX = i * 36 + 18 << 8;
                    posY = j * 36 + 18 << 8;
                    if (!Unit.endsUp(currentTile) && !Unit.endsDown(currentTile)) {
                        if (Unit.endsLeft(currentTile) || Unit.endsRight(currentTile)) {
                            if (velX < 0 && Unit.endsLeft(currentTile)) {
                                velY = 0;
                                this.playAnim(-1, 1);
                                // The state is written directly here, so none of setState's entry
                                // effects run.
                                this.state = 2;
                                velX = 0;
                                accelX = 0;
                                accelY = 0;
                            }
                            else if (velX > 0 && Unit.endsRight(currentTile)) {
                                velY = 0;
                                this.playAnim(-1, 1);
                                this.state = 2;
                                velX = 0;
                                accelX = 0;
                                accelY = 0;
                            }
                            else if (velY != 0) {
                                velX = 0;
                                velY = 0;
                                accelX = 0;
                                accelY = 0;
                                this.state = 60;
                                this.params[9] = -1;
                            }
                        }
                    }
                    else if (velY < 0 && Unit.endsUp(currentTile)) {
                        velY = 0;
                        this.playAnim(-1, 1);
                        this.state = 2;
                        velX = 0;
                        accelX = 0;
                        accelY = 0;
                    }
                    else if (velY > 0 && Unit.endsDown(currentTile)) {
                        velY = 0;
                        this.playAnim(-1, 1);
                        this.state = 2;
                        velX = 0;
                        accelX = 0;
                        accelY = 0;
                    }
                    else if (velX != 0) {
                        velY = 0;
                        this.state = 60;
                        this.params[9] = -1;
                        velX = 0;
                        accelX = 0;
                        accelY = 0;
                    }
                }
            }
        }
        else if (this.isOnClimbTile()) {
            final int i = (this.posX >> 8) / 36;
            final int j = (this.posY >> 8) / 36;
            if ((Unit.endsLeft(this.keyBindings[8]) || Unit.endsRight(this.keyBindings[8])) && (this.params[35] == 6 || this.params[35] == 2)) {
                posX = i * 36 + 18 << 8;
            }
            else if ((Unit.endsUp(this.keyBindings[8]) || Unit.endsDown(this.keyBindings[8])) && (this.params[35] == 0 || this.params[35] == 4)) {
                posY = j * 36 + 18 << 8;
            }
            else {
                posX = i * 36 + 18 << 8;
                posY = j * 36 + 18 << 8;
            }
            this.setState(58);
            accelY = 0;
            climbing = true;
            accelX = 0;
            velY = 0;
            velX = 0;
        }
        else {
            climbing = false;
        }
        if (!climbing) {
            // The slide chosen by resolveDirectionalBlocks overrides the velocity at full speed
            // along its axis.
            if (this.autoMoveDir == 1) {
                velY = -this.getMoveSpeedAlt();
                velX = 0;
            }
            else if (this.autoMoveDir == 2) {
                velY = this.getMoveSpeedAlt();
                velX = 0;
            }
            else if (this.autoMoveDir == 3) {
                velX = -this.getMoveSpeed3();
                velY = 0;
            }
            else if (this.autoMoveDir == 4) {
                velX = this.getMoveSpeed3();
                velY = 0;
            }
        }
        this.velX = velX;
        this.accelX = accelX;
        this.velY = velY;
        this.accelY = accelY;
        this.posX = posX;
        this.posY = posY;
    }
    
    // Stops movement into blocked tiles and, where a free lane is close by, slides towards it.
    final void resolveDirectionalBlocks() {
        // Probes the next position from the leading edge of the bounds plus velocity and
        // acceleration; b marks the x axis and b2 the y axis as blocked by camera bounds or
        // blocker rectangles.
        this.autoMoveDir = 0;
        this.updateRect(1);
        int n = this.posX;
        int n2 = this.posY;
        final int n3 = this.bounds[0];
        final int n4 = this.bounds[2];
        final int n5 = this.bounds[1];
        final int n6 = this.bounds[3];
        int n7 = n >> 8;
        int n8 = n2 >> 8;
        int n9 = n3 >> 8;
        final int n10 = n4 >> 8;
        int n11 = n5 >> 8;
        final int n12 = n6 >> 8;
        boolean b = false;
        boolean b2 = false;
        // A zero-width bounds box moves the centre point instead of the leading edges.
        if (this.bounds[0] != this.bounds[2]) {
            if (this.velX != 0) {
                if (this.velX > 0) {
                    n = this.bounds[2] + this.velX + this.accelX;
                    b = (n >> 8 >= PlayerCharacter.cameraBounds[2]);
                }
                else {
                    n = this.bounds[0] + this.velX + this.accelX;
                    b = (n >> 8 <= PlayerCharacter.cameraBounds[0]);
                }
            }
            if (this.velY != 0) {
                if (this.velY > 0) {
                    n2 = this.bounds[3] + this.velY + this.accelY;
                    b2 = (n2 >> 8 >= PlayerCharacter.cameraBounds[3]);
                }
                else {
                    n2 = this.bounds[1] + this.velY + this.accelY;
                    b2 = (n2 >> 8 <= PlayerCharacter.cameraBounds[1]);
                }
            }
        }
        else {
            n += this.velX + this.accelX;
            n2 += this.velY + this.accelY;
        }
        for (int i = 0; i < GameWorld.blockerCount; ++i) {
            final int[] array = GameWorld.blockers[i];
            if (GameWorld.containsPoint(n, this.bounds[1], array) || GameWorld.containsPoint(n, this.bounds[3], array)) {
                b = true;
            }
            if (GameWorld.containsPoint(this.bounds[0], n2, array) || GameWorld.containsPoint(this.bounds[2], n2, array)) {
                b2 = true;
            }
        }
        // Tiles are checked at both corners of the leading edge on each axis, plus the bottom
        // centre for y; the sum shifted by 9 halves it and converts it to pixels in one step.
        final int n13 = n >> 8;
        final int n14 = n2 >> 8;
        final int bb = GameWorld.collisionAt(n13, this.bounds[1] >> 8);
        final boolean b3 = b || this.isTileBlocked(bb);
        final int bb2 = GameWorld.collisionAt(n13, this.bounds[3] >> 8);
        final boolean b4 = b3 || this.isTileBlocked(bb2);
        final int bb3 = GameWorld.collisionAt(this.bounds[0] >> 8, n14);
        final boolean b5 = b2 || this.isTileBlocked(bb3);
        final int bb4 = GameWorld.collisionAt(this.bounds[2] >> 8, n14);
        final boolean b6 = b5 || this.isTileBlocked(bb4);
        final int bb5 = GameWorld.collisionAt(this.bounds[2] + this.bounds[0] >> 9, n14);
        final boolean b7 = b6 || this.isTileBlocked(bb5);
        if (b4 || b7) {
            final int velX = this.velX;
            final int velY = this.velY;
            if (b4 && velX != 0) {
                // Blocked in x while moving straight: scan up to nine half-cell (18 pixel) steps
                // toward negative then positive y for a row open at the destination column, as
                // long as the current column stays open along the way; the negative-y side wins,
                // and with neither the x motion stops.
                if (velY == 0) {
                    if (!this.isCutscene()) {
                        n11 = n8;
                    }
                    else {
                        // In a cutscene the scans start from the top and bottom edges instead of
                        // both from the centre row.
                        n8 = n12;
                    }
                    int n20 = 1;
                    int n21 = 0;
                    int n22 = 1;
                    int n23 = 0;
                    for (int j = 1; j < 10; ++j) {
                        final int bb6 = GameWorld.collisionAt(n7, n11 - j * 18);
                        if (n20 != 0 && this.isTileBlocked(bb6)) {
                            n20 = 0;
                        }
                        final int bb7 = GameWorld.collisionAt(n13, n11 - j * 18);
                        if (n20 != 0 && !this.isTileBlocked(bb7)) {
                            n21 = 1;
                        }
                        final int bb8 = GameWorld.collisionAt(n7, j * 18 + n8);
                        if (n22 != 0 && this.isTileBlocked(bb8)) {
                            n22 = 0;
                        }
                        final int bb9 = GameWorld.collisionAt(n13, j * 18 + n8);
                        if (n22 != 0 && n21 == 0 && !this.isTileBlocked(bb9)) {
                            n23 = 1;
                        }
                        if (n21 != 0 || n23 != 0 || (n20 == 0 && n22 == 0)) {
                            break;
                        }
                    }
                    if (n21 != 0) {
                        this.autoMoveDir = 1;
                    }
                    else if (n23 != 0) {
                        this.autoMoveDir = 2;
                    }
                    else {
                        this.stopHorizontal();
                    }
                }
                else {
                    this.stopHorizontal();
                }
            }
            else if (b7 && velY != 0) {
                // The same search for a y block, along x: the negative-x side wins, and carrying
                // or a cutscene starts the scans from the left and right edges.
                if (velX == 0) {
                    if (!this.hasCarry() && !this.isCutscene()) {
                        n9 = n7;
                    }
                    else {
                        n7 = n10;
                    }
                    int n24 = 1;
                    int n25 = 0;
                    int n26 = 1;
                    int n27 = 0;
                    for (int k = 1; k < 10; ++k) {
                        final int bb10 = GameWorld.collisionAt(n9 - k * 18, n8);
                        if (n24 != 0 && this.isTileBlocked(bb10)) {
                            n24 = 0;
                        }
                        final int bb11 = GameWorld.collisionAt(n9 - k * 18, n14);
                        if (n24 != 0 && !this.isTileBlocked(bb11)) {
                            n25 = 1;
                        }
                        final int bb12 = GameWorld.collisionAt(k * 18 + n7, n8);
                        if (n26 != 0 && this.isTileBlocked(bb12)) {
                            n26 = 0;
                        }
                        final int bb13 = GameWorld.collisionAt(k * 18 + n7, n14);
                        if (n26 != 0 && n25 == 0 && !this.isTileBlocked(bb13)) {
                            n27 = 1;
                        }
                        if (n25 != 0 || n27 != 0 || (n24 == 0 && n26 == 0)) {
                            break;
                        }
                    }
                    if (n25 != 0) {
                        this.autoMoveDir = 3;
                    }
                    else if (n27 != 0) {
                        this.autoMoveDir = 4;
                    }
                    else {
                        this.stopVertical();
                    }
                }
                else {
                    this.stopVertical();
                }
            }
            // Blocked on both axes the player stops outright and no slide is kept.
            if (b4 && b7) {
                this.stopMoving();
                this.autoMoveDir = 0;
            }
            if (!this.keepVelocity) {
                if (b4) {
                    this.velX = 0;
                }
                if (b7) {
                    this.velY = 0;
                }
                this.autoMoveDir = 0;
            }
        }
    }
    
    public final boolean isCutscene() {
        return this.state == 51 || this.state == 52 || this.state == 53 || this.state == 54;
    }
    
    public final boolean isFighting() {
        return this.state == 15 || this.state == 14 || this.state == 16;
    }
    
    final boolean canChangeState() {
        return this.state != 17 && this.state != 18 && this.state != 92;
    }
    
    public final boolean isHurt() {
        return this.state == 46 || this.state == 47 || this.state == 48;
    }
    
    public final boolean isStaminaFull() {
        return this.params[16] >= getMaxHealth();
    }
    
    public final int getStamina() {
        return this.params[16];
    }
    
    public final boolean isRecovering() {
        return this.state == 42 || this.state == 43 || this.state == 44;
    }
    
    public final boolean isMagicFull() {
        return this.params[14] >= getMaxHealth();
    }
    
    public final int getMagic() {
        return this.params[14];
    }
    
    public final boolean isPaused() {
        return false;
    }
    
    public final void setState(final int n) {
        // Leaving the summon or special phases while the screen mode is -5 restores mode -4 first.
        if ((this.isSummonPhase() || this.isSpecialStateB()) && n != 120 && n != 118 && n != 119 && n != 121 && GameWorld.screenMode == -5) {
            GameWorld.setScreenMode(-4, -2, false);
        }
        // Entry effects for state n; this.state is assigned only after the switch, so the cases
        // still see the old state, as state 74 does when it records prevState and state 72 when it
        // tests for 125.
        switch (n) {
            case 1:
            case 2: {
                // Idle animation per slot group; the player also stops.
                if (this.hasNoSlot()) {
                    this.playAnim(3, -1);
                }
                else if (this.isSlotGroupA()) {
                    this.playAnim(8, -1);
                }
                else if (this.isSlotGroupB()) {
                    this.playAnim(13, -1);
                }
                else if (this.isSlotGroupC()) {
                    this.playAnim(278, -1);
                }
                else if (this.isSlotGroupE()) {
                    this.playAnim(318, -1);
                }
                else if (this.isSlotGroupF()) {
                    this.playAnim(353, -1);
                }
                else if (this.isSlotGroupD()) {
                    this.playAnim(394, -1);
                }
                this.stopMoving();
                break;
            }
            case 3: {
                this.handleAttackAnim();
                break;
            }
            case 12: {
                this.playAnim(212, -1);
                this.stopMoving();
                break;
            }
            case 17: {
                this.playAnim(119, -1);
                this.stopMoving();
                break;
            }
            case 18: {
                this.playAnim(134, 1);
                this.stopMoving();
                break;
            }
            case 19: {
                this.playAnim(328, 1);
                this.stopMoving();
                break;
            }
            case 20: {
                this.playAnim(333, 1);
                break;
            }
            case 21: {
                this.stopMoving();
                this.playAnim(451, 1);
                GameWorld.playSound(22);
                break;
            }
            case 23: {
                this.stopMoving();
                this.playAnim(457, 1);
                GameWorld.playSound(22);
                break;
            }
            case 24: {
                this.playAnim(328, 1);
                this.stopMoving();
                // Fall state: scans toward positive y for ground (type 1 or 12) and sets a
                // vertical speed that covers the drop in exactly one animation length; a drop of
                // 46080 over 10 frames gives 4608 per frame.
                final int animLength = this.getAnimLength();
                final int n2 = GLLib.roundFixed(this.posX) / 36;
                int i = GLLib.roundFixed(this.posY) / 36;
                int cellType;
                do {
                    ++i;
                    cellType = GameWorld.cellTypeAt(n2, i);
                } while (cellType != 1 && cellType != 12);
                final int fixed = GLLib.toFixed(i * 36 + 18);
                this.velY = (fixed - this.posY) / animLength;
                // Drops at or beyond the limit zero health straight away, and the landing handler
                // then decides between revive and game over.
                if (fixed - this.posY >= PlayerCharacter.fallHeightLimit) {
                    this.fellTooFar = true;
                    this.params[4] = 0;
                    break;
                }
                this.fellTooFar = false;
                break;
            }
            case 25: {
                this.playAnim(466, 1);
                this.stopMoving();
                break;
            }
            case 26: {
                this.playAnim(469, 1);
                // The three warp sequences are 25 to 27, 28 to 30 and 31 to 33; the middle state
                // of each builds its flight path with prepareMove modes 6, 7 and 8.
                this.prepareMove(6);
                break;
            }
            case 27: {
                this.playAnim(472, 1);
                break;
            }
            case 28: {
                this.playAnim(475, 1);
                this.stopMoving();
                break;
            }
            case 29: {
                this.playAnim(478, 1);
                this.prepareMove(7);
                break;
            }
            case 30: {
                this.playAnim(481, 1);
                break;
            }
            case 31: {
                this.playAnim(475, 1);
                this.stopMoving();
                break;
            }
            case 32: {
                this.playAnim(478, 1);
                this.prepareMove(8);
                break;
            }
            case 33: {
                this.playAnim(481, 1);
                break;
            }
            case 6: {
                this.handleInteract2();
                break;
            }
            case 7: {
                // The cast timer restarts whenever state 7 is entered.
                this.stateTicks = 0;
                if (this.targetEntity != null) {
                    this.faceTarget(this.targetEntity);
                    this.handleCast();
                    break;
                }
                break;
            }
            case 14: {
                this.handleFinishDelay();
                this.stateTicks = 0;
                break;
            }
            case 15: {
                this.setAnimation(547, -1);
                this.stopMoving();
                GameWorld.cameraFollow = 0;
                break;
            }
            case 16: {
                this.setAnimation(541, 1);
                this.stopMoving();
                break;
            }
            case 34: {
                this.playAnim(499, 1);
                break;
            }
            case 35: {
                this.playAnim(545, 1);
                break;
            }
            case 36: {
                this.playAnim(514, 1);
                break;
            }
            case 39: {
                this.playAnim(288, 1);
                this.createSummon();
                break;
            }
            case 40: {
                this.playAnim(293, 1);
                this.updateSummon();
                break;
            }
            case 41: {
                // Requires the companion made in state 39.
                this.playAnim(298, 1);
                final int j = this.companion.animIndex(10, 0, this.params[35]);
                this.companion.setAnimation(j, 1);
                break;
            }
            case 42: {
                this.playAnim(505, 1);
                GameWorld.playSound(39);
                break;
            }
            case 43: {
                this.playAnim(508, 1);
                break;
            }
            case 44: {
                this.playAnim(511, 1);
                break;
            }
            case 45: {
                if (this.isSlotGroupA()) {
                    this.playAnim(263, 1);
                    break;
                }
                if (this.isSlotGroupB()) {
                    this.playAnim(268, 1);
                    break;
                }
                if (this.isSlotGroupC()) {
                    this.playAnim(273, 1);
                    break;
                }
                if (this.isSlotGroupF()) {
                    this.playAnim(348, 1);
                    break;
                }
                break;
            }
            case 46: {
                this.applyAction(46);
                this.applyInputFacing();
                // Resetting to 3 means the player must press again during this hit to chain the
                // next one.
                this.comboStep = 3;
                GameWorld.playSound(16);
                break;
            }
            case 47: {
                this.applyAction(47);
                this.applyInputFacing();
                this.comboStep = 3;
                GameWorld.playSound(16);
                break;
            }
            case 48: {
                this.applyAction(48);
                GameWorld.playSound(16);
                break;
            }
            case 49: {
                if (this.hasNoSlot()) {
                    this.playAnim(502, 1);
                    break;
                }
                if (this.isSlotGroupA()) {
                    this.playAnim(502, 1);
                    break;
                }
                if (this.isSlotGroupB()) {
                    this.playAnim(502, 1);
                    break;
                }
                if (this.isSlotGroupC()) {
                    this.playAnim(502, 1);
                    break;
                }
                if (this.isSlotGroupE()) {
                    this.playAnim(502, 1);
                    break;
                }
                if (this.isSlotGroupF()) {
                    this.playAnim(502, 1);
                    break;
                }
                if (this.isSlotGroupD()) {
                    this.playAnim(502, 1);
                    break;
                }
                break;
            }
            case 54: {
                this.playAnim(493, 1);
                break;
            }
            case 10: {
                this.playAnim(526, 1);
                this.stopMoving();
                break;
            }
            case 8: {
                this.playAnim(523, -1);
                this.stopMoving();
                break;
            }
            case 9: {
                this.setDirectionValue(0);
                this.playAnim(524, -1);
                break;
            }
            case 127: {
                this.playAnim(238, 1);
                break;
            }
            case 128: {
                this.playAnim(243, -1);
                this.stopMoving();
                GameWorld.cameraFollow = 0;
                break;
            }
            case 129: {
                this.playAnim(253, 1);
                break;
            }
            case 130: {
                this.params[4] = 0;
                this.playAnim(248, 1);
                break;
            }
            case 131: {
                this.playAnim(258, 1);
                GameWorld.cameraFollow = 1;
                break;
            }
            case 72: {
                this.stopMoving();
                this.getCurrentTile();
                // On a climb tile the reload keeps a lower elevation of 5120 and no group
                // animation; elsewhere it uses 12800 and the group's reload animation.
                if (this.isOnClimbTile() && this.state != 125) {
                    this.elevation = 5120;
                    this.playAnim(-1, 1);
                    break;
                }
                this.elevation = 12800;
                if (this.isSlotGroupA()) {
                    this.playAnim(169, -1);
                    break;
                }
                if (this.isSlotGroupB()) {
                    this.playAnim(174, -1);
                    break;
                }
                if (this.isSlotGroupC()) {
                    this.playAnim(174, -1);
                    break;
                }
                if (this.isSlotGroupF()) {
                    this.playAnim(378, -1);
                    break;
                }
                break;
            }
            case 73: {
                this.handleSpecial();
                break;
            }
            case 74: {
                this.playAnim(159, 1);
                // Records the state the player died in before this.state is overwritten.
                this.prevState = this.state;
                this.params[4] = 0;
                break;
            }
            case 81:
            case 82:
            case 83: {
                this.stopMoving();
                this.setFlags(512);
                this.playAnim(-1, 1);
                break;
            }
            case 86: {
                this.stopMoving();
                break;
            }
            case 91: {
                this.stopMoving();
                this.playAnim(-1, 1);
                break;
            }
            case 107: {
                this.stopMoving();
                this.playAnim(-1, 1);
                break;
            }
            case 108: {
                this.stopMoving();
                this.playAnim(-1, 1);
                break;
            }
            case 109: {
                this.stopMoving();
                this.playAnim(-1, 1);
                break;
            }
            case 90: {
                this.stopMoving();
                this.playAnim(-1, 1);
                break;
            }
            case 92: {
                this.stopMoving();
                this.playAnim(189, 1);
                break;
            }
            case 55: {
                this.playAnim(-1, -1);
                break;
            }
            case 56: {
                this.playAnim(-1, 1);
                break;
            }
            case 59: {
                this.playAnim(-1, -1);
                break;
            }
            case 120: {
                this.playAnim(-1, -1);
                break;
            }
            case 118: {
                this.playAnim(-1, 1);
                break;
            }
            case 119: {
                this.playAnim(-1, 1);
                break;
            }
            case 89: {
                this.playAnim(-1, -1);
                break;
            }
            case 67: {
                this.playAnim(-1, -1);
                GameWorld.cameraFollow = 0;
                break;
            }
            case 58: {
                this.getCurrentTile();
                this.playAnim(-1, -1);
                break;
            }
            case 75: {
                this.stopMoving();
                if (this.isCutscene()) {
                    this.setMoveState(493, -1);
                    break;
                }
                this.playAnim(3, -1);
                break;
            }
            case 57: {
                this.playAnim(-1, -1);
                break;
            }
            case 76: {
                this.setFacing(Unit.directionFromAngle(GLLib.angleOf(this.walkTarget.x - this.posX, this.walkTarget.y - this.posY)));
                this.playAnim(58, -1);
                break;
            }
            case 117: {
                GameWorld.openScreen(11);
                break;
            }
            case 51: {
                this.stopMoving();
                this.setMoveState(493, -1);
                break;
            }
            case 53: {
                this.stopMoving();
                break;
            }
            case 52: {
                this.setMoveState(496, -1);
                break;
            }
            case 22: {
                this.playAnim(454, -1);
                break;
            }
            case 4: {
                this.playAnim(184, 1);
                break;
            }
            case 5: {
                // Dash: full speed 6144 per axis in the facing direction, then collision and one
                // movement step at once, so the dash moves on the frame it starts.
                GameWorld.playSound(48);
                this.stopMoving();
                this.playAnim(204, 1);
                switch (this.params[35]) {
                    case 0: {
                        this.velY = -6144;
                        break;
                    }
                    case 1: {
                        this.velX = 6144;
                        this.velY = -6144;
                        break;
                    }
                    case 2: {
                        this.velX = 6144;
                        break;
                    }
                    case 3: {
                        this.velX = 6144;
                        this.velY = 6144;
                        break;
                    }
                    case 4: {
                        this.velY = 6144;
                        break;
                    }
                    case 5: {
                        this.velX = -6144;
                        this.velY = 6144;
                        break;
                    }
                    case 6: {
                        this.velX = -6144;
                        break;
                    }
                    case 7: {
                        this.velX = -6144;
                        this.velY = -6144;
                        break;
                    }
                }
                this.resolveDirectionalBlocks();
                this.updateMovementFrame();
                break;
            }
            case 63: {
                // Falls through to state 64 so both share the hit animation; only 63 stops the
                // player first.
                this.stopMoving();
            }
            // falls through to the shared hit reaction
            case 64: {
                if (this.hasNoSlot()) {
                    this.playAnim(89, 1);
                }
                else if (this.isSlotGroupA()) {
                    this.playAnim(89, 1);
                }
                else if (this.isSlotGroupB()) {
                    this.playAnim(89, 1);
                }
                else if (this.isSlotGroupC()) {
                    this.playAnim(89, 1);
                }
                else if (this.isSlotGroupE()) {
                    this.playAnim(89, 1);
                }
                else if (this.isSlotGroupF()) {
                    this.playAnim(89, 1);
                }
                else if (this.isSlotGroupD()) {
                    this.playAnim(89, 1);
                }
                break;
            }
            case 65: {
                this.playAnim(328, 1);
                break;
            }
        }
        this.state = n;
    }
    
    @Override
    public final void update(final boolean b) {
        this.tickCounters();
        tickTimers3();
        this.updateAnimState();
        this.lastY = this.posY;
        this.tickCooldowns();
        if (this.hasSpriteTick()) {
            if (this.sprite != null) {
                this.sprite.tick(GameWorld.frameTime);
            }
            if (this.secondaryAnimator != null) {
                this.secondaryAnimator.tick(GameWorld.frameTime);
            }
            if (this.effectSprite != null) {
                this.effectSprite.tick(GameWorld.frameTime);
            }
            if (this.effect != null) {
                this.effect.tick(GameWorld.frameTime);
            }
            if (PlayerCharacter.effectSpriteA != null) {
                PlayerCharacter.effectSpriteA.tick(GameWorld.frameTime);
            }
            if (PlayerCharacter.effectSpriteB != null) {
                PlayerCharacter.effectSpriteB.tick(GameWorld.frameTime);
            }
        }
        // A blocking dialog freezes the player after the animations have ticked, except in map
        // mode.
        if (GameWorld.activeDialog != null && GameWorld.activeDialog.isBlocking() && !this.isMapMode()) {
            return;
        }
        if (this.effect2 != null) {
            this.effect2.update();
            if (!this.effect2.isAlive()) {
                this.effect2 = null;
            }
        }
        if (!this.canUseSlot) {
            GameWorld.clearKey(16010);
        }
        --this.attackCooldown;
        if (this.attackCooldown <= 0) {
            this.attackCooldown = 0;
        }
        --this.hitCooldown;
        if (this.hitCooldown <= 0) {
            this.hitCooldown = 0;
        }
        if (!b || this.canRunTick()) {
            if (GameWorld.worldFrozen) {
                return;
            }
            // Cleared each frame so that any setFacing call below marks a facing change for this
            // frame only.
            this.params[36] = -1;
            if (!this.hasNoSlot() && !this.isSlotGroupD() && !this.isSlotGroupE()) {
                int n;
                // Automatic reload triggers: 32 consecutive ready frames with a partly loaded slot
                // and reserve left, or an empty magazine with reserve left outside the listed
                // states. Groups D and E and an empty slot never reload.
                if ((this.state == 2 || this.state == 6) && this.targetEntity == null && this.getSlotRemain() > 0 && this.getSlotTimer() < this.getSlotBaseX()) {
                    n = 1;
                }
                else {
                    n = 0;
                }
                int n2;
                if (this.state != 0 && this.state != 72 && this.state != 73 && this.state != 38 && this.state != 74 && this.state != 24 && !this.isFighting() && this.state != 127 && this.state != 128 && this.state != 130 && this.state != 131 && this.state != 17 && this.state != 18 && this.state != 12 && this.state != 13 && this.state != 5 && this.state != 34 && this.getSlotRemain() > 0 && this.getSlotTimer() <= 0) {
                    n2 = 1;
                }
                else {
                    n2 = 0;
                }
                boolean b2;
                if (n != 0) {
                    if (++PlayerCharacter.idleFrames >= 32) {
                        b2 = true;
                    }
                    else {
                        b2 = false;
                    }
                }
                else {
                    PlayerCharacter.idleFrames = 0;
                    b2 = false;
                }
                if (b2 || n2 != 0) {
                    GameWorld.playSound(32);
                    // Most states enter reload state 72 and come back to climbing 58 or idle 2
                    // afterwards; the listed states refill the magazine at once instead.
                    if (this.state != 125 && this.state != 127 && this.state != 128 && this.state != 129 && this.state != 131 && this.state != 8 && this.state != 9 && this.state != 11 && this.state != 64 && this.state != 65) {
                        final int n3 = 0;
                        this.velX = n3;
                        this.velY = n3;
                        if (this.state == 125) {
                            this.prevState = 125;
                        }
                        else if (this.state == 58) {
                            this.prevState = 58;
                        }
                        else {
                            this.prevState = 2;
                        }
                        this.setState(72);
                        // The slot row's value at offset 2 becomes the reload countdown; state 72
                        // or 73 refills when it drops below zero.
                        this.params[32] = this.getSlotRange();
                    }
                    else {
                        this.refillSlot();
                    }
                }
            }
            if (this.canUseSlotState()) {
                // Only the listed projectile types hurt the player here; type 7 is ignored during
                // warps and dashes, and a projectile in state 2 has already hit.
                for (int i = 0; i < GameWorld.projectileCount; ++i) {
                    final Unit unit = GameWorld.projectiles[i];
                    if (unit != null) {
                        if (unit.state != 2) {
                            if (unit.params[0] == 8 || unit.params[0] == 5 || unit.params[0] == 16 || unit.params[0] == 9 || unit.params[0] == 11 || unit.params[0] == 20 || unit.params[0] == 21 || unit.params[0] == 22 || unit.params[0] == 23 || unit.params[0] == 7 || unit.params[0] == 29) {
                                if (unit.params[0] != 7 || (!this.isInWarp() && this.state != 5)) {
                                    // Types 29 and 7 are tested against hurtBox and record where
                                    // the player was hit in params[5] and [6]; the rest are tested
                                    // against attackMask.
                                    if (unit.params[0] == 29 || unit.params[0] == 7) {
                                        unit.attackMask = GameWorld.refreshRect(unit.attackMask);
                                        unit.updateRect(0);
                                        if (GameWorld.intersects(unit.attackMask, this.hurtBox)) {
                                            this.takeDamage(unit, Unit.projectileDamage(unit.params[0]), 0);
                                            unit.params[5] = GameWorld.player.posX;
                                            unit.params[6] = GameWorld.player.posY;
                                            unit.state = 2;
                                        }
                                    }
                                    else if (GameWorld.unitIntersects(unit, this.attackMask)) {
                                        this.takeDamage(unit, Unit.projectileDamage(unit.params[0]), 0);
                                        unit.state = 2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if ((this.state != 2 || this.hasKeyPress(-1)) && this.state != 6 && this.state != 9 && this.state != 7 && this.state != 38 && this.state != 11 && this.state != 63 && this.state != 58 && !this.isFrozenState()) {
                GameWorld.refreshHud(0);
            }
            if (this.state != 120) {
                // Auto-aim runs in map mode and in every state not listed here; with a usable
                // loaded slot it searches for a target, otherwise the target is dropped where
                // canChangeState allows.
                if (this.isMapMode() || !(this.state == 0 || this.state == 12 || this.state == 13 || this.state == 5 || this.state == 17 || this.state == 18 || this.state == 35 || this.state == 36 || this.state == 92 || this.state == 25 || this.state == 26 || this.state == 27 || this.state == 28 || this.state == 29 || this.state == 30 || this.state == 31 || this.state == 32 || this.state == 33 || this.state == 20 || this.state == 70 || this.state == 62 || this.state == 67 || this.state == 104 || this.state == 78 || this.state == 79 || this.state == 80 || this.state == 113 || this.state == 114 || this.state == 115 || this.state == 111 || this.state == 112 || this.state == 122 || this.state == 127 || this.state == 130 || this.state == 131 || this.isFrozenState() || this.getSlotTotal() <= 0 || this.isCutscene() || this.isFighting() || this.hasNoSlot() || this.isSlotGroupE() || this.isSlotGroupD())) {
                    if ((this.targetEntity != null && !this.targetEntity.isWithinRange(0)) || this.targetEntity == null || !this.isValidTarget(this.targetEntity)) {
                        PlayerCharacter.targetIndex = -1;
                    }
                    if (PlayerCharacter.targetIndex != -1) {
                        this.pathAngle = this.angleTo(this.targetEntity, 0, 0);
                    }
                    else {
                        Unit previousTarget = null;
                        if (this.targetEntity != null) {
                            previousTarget = this.targetEntity;
                        }
                        else {
                            GameWorld.refreshHud(0);
                        }
                        if (!this.hasPendingAction() || (this.targetEntity != null && (!this.targetEntity.isWithinRange(0) || !this.isValidTarget(this.targetEntity)))) {
                            this.targetEntity = null;
                        }
                        // Search radius: 576, 252 for group C, 180 in map mode.
                        int n4 = 576;
                        if (this.isSlotGroupC()) {
                            n4 = 252;
                        }
                        if (this.isMapMode()) {
                            n4 = 180;
                        }
                        for (int j = 0; j < GameWorld.unitCount; ++j) {
                            final Unit unit2 = GameWorld.units[j];
                            if (unit2 != null) {
                                if (this.isValidTarget(unit2)) {
                                    int i = this.posX;
                                    int n6 = this.posY;
                                    if (this.isMapMode()) {
                                        i = GameWorld.viewX + 400 << 8;
                                        n6 = GameWorld.viewY + 240 << 8;
                                    }
                                    int n7 = GameWorld.distance(unit2.posX, unit2.posY, i, n6);
                                    if (n7 > n4) {
                                        n7 = -1;
                                    }
                                    else {
                                        final int maxAngle = GLLib.degreesToAngle(180);
                                        this.targetAngle = this.angleTo(unit2, 0, 0);
                                        if (!this.isMapMode() && GLLib.angleOf(GLLib.absValue(0), GLLib.absValue(0)) > maxAngle) {
                                            n7 = -1;
                                        }
                                    }
                                    // Each accepted unit shrinks the radius to its own distance,
                                    // so the nearest valid unit wins: with units at 300 and then
                                    // 200 the second replaces the first, while in the reverse
                                    // order 300 exceeds 200 and is rejected. A held action keeps
                                    // an existing valid target.
                                    if (n7 != -1 && (!this.hasPendingAction() || this.targetEntity == null || !this.isValidTarget(this.targetEntity))) {
                                        this.targetEntity = unit2;
                                        this.pathAngle = this.targetAngle;
                                        n4 = n7;
                                    }
                                    if (this.targetEntity == unit2) {
                                        this.pathAngle = this.targetAngle;
                                    }
                                }
                            }
                        }
                        if (this.targetEntity != null) {
                            if (previousTarget != this.targetEntity) {
                                GameWorld.refreshHud(0);
                            }
                        }
                    }
                }
                else if (this.canChangeState()) {
                    this.targetEntity = null;
                }
            }
            this.resetMoveState();
            if (this.state != 3 && this.state != 7) {
                this.autoMoveDir = 0;
            }
            // Auto-play refills energy by 100 per frame, or 200 while shooting at a target in
            // state 38.
            if (PlayerCharacter.autoPlay && this.params[12] < 96000) {
                if (this.state == 38 && this.targetEntity != null) {
                    this.addEnergy(200);
                }
                else {
                    this.addEnergy(100);
                }
            }
            if (this.state != 74 && this.params[4] != 0) {
                if (this.params[4] <= this.params[3] / 5) {
                    this.lowHealth = true;
                }
                else {
                    this.lowHealth = false;
                }
                // Every 16th frame below maximum, weapon type 4 adds its bonus to the regeneration
                // pool and the per-frame amount is set to the whole pool, so the next transfer
                // pays it out at once.
                if (this.params[4] < this.params[3] && GLLib.frameCount2 % 16 == 0) {
                    final int regen = this.params[27];
                    int bonus = 0;
                    if (GameWorld.player.weaponType == 4) {
                        bonus = GameWorld.regenBonus();
                    }
                    if (bonus > 0 && this.params[4] + bonus >= this.params[3]) {
                        GameWorld.playSound(19);
                    }
                    this.params[27] = regen + bonus;
                    this.params[28] = this.params[27];
                }
                // Transfers the per-frame amount from the pool to health, stopping at maximum; a
                // full heal or an overdrawn pool empties the pool.
                if (this.params[27] > 0) {
                    final int[] params2 = this.params;
                    final int n10 = 27;
                    params2[n10] -= this.params[28];
                    this.params[4] += this.params[28];
                    if (this.params[4] >= this.params[3]) {
                        this.params[4] = this.params[3];
                    }
                    if (this.params[4] == this.params[3] || this.params[27] < 0) {
                        this.params[27] = 0;
                    }
                }
            }
            // Invulnerability costs a focus point per frame, and once focus is gone 10 health per
            // frame until death, unless cheat mode is on.
            if (PlayerCharacter.invulnerable && this.state != 74) {
                this.addFocus(-1);
                if (GLLib.frameCount2 % 10 == 0) {
                    GameWorld.addHudEffect(5);
                }
                if (this.params[13] <= 0) {
                    if (!GameWorld.cheatMode) {
                        final int[] params3 = this.params;
                        final int n11 = 4;
                        params3[n11] -= 10;
                    }
                    if (this.params[4] <= 0) {
                        this.setState(74);
                        GameWorld.playSound(20);
                    }
                }
            }
            boolean b3 = false;
            // Group E: once the delay counter in params[15] runs out, magic rises by 2 per frame
            // in state 43 and falls by 1 otherwise.
            if (this.isSlotGroupE()) {
                final int[] params4 = this.params;
                final int n12 = 15;
                --params4[n12];
                b3 = (this.params[15] < 0);
            }
            if (b3) {
                if (this.state == 43) {
                    this.addMagic(2);
                }
                else {
                    this.addMagic(-1);
                }
            }
            boolean b4 = false;
            // Group D: once params[17] runs out, stamina rises by 2 per frame in states 46 to 48
            // and otherwise drains by the item's drain rate.
            if (this.isSlotGroupD()) {
                final int[] params5 = this.params;
                final int n13 = 17;
                --params5[n13];
                b4 = (this.params[17] < 0);
            }
            if (b4) {
                if (this.isHurt()) {
                    this.addStamina(2);
                }
                else {
                    this.addStamina(-GameWorld.drainRate(GameWorld.slotItem(this.slotIndex)));
                }
            }
            // At or below a quarter of maximum health one healing item is used per frame, smallest
            // first (0 to 3); item 3 also grants a hit cooldown and health is clamped to maximum.
            if (this.params[4] != 0 && this.params[4] <= this.params[3] / 4) {
                int n15 = 0;
                for (int n16 = 0; n16 <= 3; ++n16) {
                    n15 += GameWorld.inventoryCount(n16);
                }
                if (n15 != 0) {
                    boolean b5 = true;
                    if (GameWorld.inventoryCount(0) > 0) {
                        GameWorld.addInventory(0, -1);
                        final int[] params6 = this.params;
                        final int n17 = 4;
                        params6[n17] += this.params[3] * GameWorld.potionHealSmall() / 100;
                    }
                    else if (GameWorld.inventoryCount(1) > 0) {
                        GameWorld.addInventory(1, -1);
                        final int[] params7 = this.params;
                        final int n18 = 4;
                        params7[n18] += this.params[3] * GameWorld.potionHealMedium() / 100;
                    }
                    else if (GameWorld.inventoryCount(2) > 0) {
                        GameWorld.addInventory(2, -1);
                        final int[] params8 = this.params;
                        final int n19 = 4;
                        params8[n19] += this.params[3] * GameWorld.potionHealLarge() / 100;
                    }
                    else if (GameWorld.inventoryCount(3) > 0) {
                        GameWorld.addInventory(3, -1);
                        final int[] params9 = this.params;
                        final int n20 = 4;
                        params9[n20] += this.params[3] * GameWorld.potionHealFull() / 100;
                        this.setHitCooldown(GameWorld.potionGuardTime());
                    }
                    else {
                        b5 = false;
                    }
                    if (this.params[4] >= this.params[3]) {
                        this.params[4] = this.params[3];
                    }
                    if (b5) {
                        GameWorld.playSound(19);
                        if (PlayerCharacter.effectSpriteA == null) {
                            PlayerCharacter.effectSpriteA = new TileMapRenderer(GameWorld.spriteSets[5], 0, 0);
                        }
                        PlayerCharacter.effectSpriteA.play(81, 1);
                        if (PlayerCharacter.effectSpriteB == null) {
                            PlayerCharacter.effectSpriteB = new TileMapRenderer(GameWorld.spriteSets[5], 0, 0);
                        }
                        PlayerCharacter.effectSpriteB.play(80, 1);
                    }
                }
            }
            // Cleared so the end of update can tell whether a handler set it.
            this.lastY = 0;
            switch (this.state) {
                case 0: {
                    this.startLevel();
                    break;
                }
                case 2:
                case 8: {
                    this.elevation = 12800;
                    final boolean updateHold = this.updateHold();
                    boolean b6 = false;
                    // Group D and an empty slot react to a fresh press of the action key; other
                    // slots react to it being held.
                    if (this.isSlotGroupD() || (this.getSlotTotal() <= 0 && !this.hasNoSlot())) {
                        b6 = isActionPressed();
                    }
                    else {
                        b6 = updateHold;
                    }
                    if (b6 && !GameWorld.actionBlocked) {
                        if (this.grabEntity != null) {
                            this.setState(49);
                        }
                        else if (!this.hasNoSlot()) {
                            // The action key is consumed so the same press does not also act in
                            // the next state.
                            GameWorld.clearKey(16416);
                            if (this.state == 8) {
                                this.setState(9);
                            }
                            else {
                                this.tryAction(this.state);
                            }
                        }
                    }
                    else if (this.state != 8 && !this.hidden && GameWorld.isKeyDown(16010)) {
                        GameWorld.refreshHud(0);
                        this.getCurrentTile();
                        // A tap of the move key dashes; holding it walks in state 3 when the
                        // current tile allows movement.
                        if (!this.hidden && GameWorld.isKeyTapped(16010)) {
                            this.setDirectionFromInput();
                            this.setState(5);
                            break;
                        }
                        if (this.checkTileKey(this.keyBindings[8])) {
                            this.setDirectionFromInput();
                            this.playAnim(58, -1);
                            this.setState(3);
                        }
                    }
                    else {
                        if (GameWorld.isKeyPressed(524288)) {
                            this.setDirectionFromInput();
                            this.setState(5);
                            break;
                        }
                        if (GameWorld.isKeyPressed(1)) {
                            this.checkMode();
                        }
                    }
                    // Having a target turns idle into the targeted idle state 6, or 8 into 9.
                    if (this.targetEntity != null) {
                        if (this.state == 8) {
                            this.setState(9);
                            break;
                        }
                        this.setState(6);
                    }
                    break;
                }
                case 7: {
                    this.elevation = 12800;
                    this.handleMove(6);
                    if (this.targetEntity != null) {
                        this.faceTarget(this.targetEntity);
                        this.handleCast();
                    }
                    if (isActionPressed()) {
                        this.tryAction(6);
                    }
                    // The cast ends after stateTicks reaches 1000 or when the player leaves range
                    // 3, and walking takes over.
                    this.stateTicks += GLLib.frameDelta;
                    if (this.stateTicks >= 1000 || !this.isWithinRange(3)) {
                        this.setState(3);
                        break;
                    }
                    break;
                }
                case 37: {
                    if (this.updateHold() && GameWorld.isKeyDown(16010)) {
                        this.handleMove(this.state);
                        if (this.targetEntity != null) {
                            this.faceTarget(this.targetEntity);
                        }
                        else {
                            this.lastPathAngle = Unit.angleFromDirection(this.params[35]);
                        }
                        this.handleSecondary();
                        boolean b7 = false;
                        // Checks whether the player's hurtBox already crosses the view edge in the
                        // direction of travel; with a target, the secondary attack stops firing
                        // there.
                        switch (this.getAnimDirection()) {
                            case 0: {
                                b7 = (this.hurtBox[1] < GameWorld.viewRect[1]);
                                break;
                            }
                            case 1: {
                                b7 = !(this.hurtBox[1] >= GameWorld.viewRect[1] && this.hurtBox[2] <= GameWorld.viewRect[2]);
                                break;
                            }
                            case 2: {
                                b7 = (this.hurtBox[2] > GameWorld.viewRect[2]);
                                break;
                            }
                            case 3: {
                                b7 = !(this.hurtBox[3] <= GameWorld.viewRect[3] && this.hurtBox[2] <= GameWorld.viewRect[2]);
                                break;
                            }
                            case 4: {
                                b7 = (this.hurtBox[3] > GameWorld.viewRect[3]);
                                break;
                            }
                            case 5: {
                                b7 = !(this.hurtBox[3] <= GameWorld.viewRect[3] && this.hurtBox[0] >= GameWorld.viewRect[0]);
                                break;
                            }
                            case 6: {
                                b7 = (this.hurtBox[0] < GameWorld.viewRect[0]);
                                break;
                            }
                            case 7: {
                                b7 = !(this.hurtBox[1] >= GameWorld.viewRect[1] && this.hurtBox[0] >= GameWorld.viewRect[0]);
                                break;
                            }
                        }
                        int n21;
                        if ((this.targetEntity != null && !b7) || this.targetEntity == null) {
                            n21 = 1;
                        }
                        else {
                            n21 = 0;
                        }
                        // Group C pays for the companion every third frame; other groups fire one
                        // projectile per frame with an active allyIds rectangle and pay its price.
                        if (this.getSlotTimer() > 0 && n21 != 0 && this.canAct) {
                            if (this.isSlotGroupC()) {
                                if (GLLib.frameCount2 % 3 == 0) {
                                    this.addSlotCount(this.slotIndex, -this.getSlotPriceInternal());
                                }
                            }
                            else {
                                if (this.targetEntity != null) {
                                    this.lastPathAngle = this.angleTo(this.targetEntity, 0, 0);
                                }
                                this.updateRect(2);
                                if (!GameWorld.noAimTarget()) {
                                    this.faceTarget(GameWorld.aimTarget);
                                }
                                if (!GameWorld.isEmpty(this.allyIds)) {
                                    int n23 = this.lastPathAngle;
                                    if (this.targetEntity != null && this.targetEntity.kind == 1) {
                                        n23 = GLLib.angleOf(GameWorld.aimTarget.posX - this.allyIds[0], GameWorld.aimTarget.posY - this.allyIds[1]);
                                    }
                                    ((this.targetEntity != null && (this.targetEntity.hasFlag(512) || this.hasFlag(512)))
                                            ? GameWorld.spawnProjectile(this.getTargetType(), n23, this.allyIds[0], this.allyIds[1], this.getAttackRange(), this.posX, this.posY, false, 0, this.flags | 0x200, this.targetEntity)
                                            : GameWorld.spawnProjectile(this.getTargetType(), n23, this.allyIds[0], this.allyIds[1], this.getAttackRange(), this.posX, this.posY, false, 0, this.flags, this.targetEntity)).owner = this;
                                    this.addSlotCount(this.slotIndex, -this.getSlotPriceInternal());
                                }
                            }
                            break;
                        }
                        // Out of ammunition, blocked by the view edge or unable to act, the attack
                        // stops and the player walks on.
                        this.targetEntity = null;
                        this.setFacing(this.getAnimDirection());
                        this.setState(3);
                        break;
                    }
                    else {
                        // Letting go ends the secondary attack; group C also lets the companion
                        // go.
                        if (this.isSlotGroupC()) {
                            this.companion = null;
                        }
                        if (this.updateHold()) {
                            this.tryAction(6);
                            break;
                        }
                        if (GameWorld.isKeyDown(16010)) {
                            if (this.targetEntity != null) {
                                this.setState(7);
                                break;
                            }
                            this.setState(3);
                            break;
                        }
                        else {
                            this.setState(2);
                            break;
                        }
                    }
                }
                case 3: {
                    this.elevation = 12800;
                    this.handleMove(2);
                    if (this.updateHold() && !this.hasNoSlot()) {
                        this.tryAction(2);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (this.sprite.isFinished()) {
                        this.setState(2);
                        break;
                    }
                    final int facing = this.params[35];
                    // The dash accelerates by 512 in the facing direction along its moving axis.
                    if (this.velY != 0) {
                        if (facing != 0 && facing != 7 && facing != 1) {
                            if (facing == 4 || facing == 5 || facing == 3) {
                                this.accelY = 512;
                            }
                        }
                        else {
                            this.accelY = -512;
                        }
                    }
                    else if (this.velX != 0) {
                        if (facing != 6 && facing != 7 && facing != 5) {
                            if (facing == 2 || facing == 1 || facing == 3) {
                                this.accelX = 512;
                            }
                        }
                        else {
                            this.accelX = -512;
                        }
                    }
                    if (this.leader2 != null && this.leader2.kind == 4 && this.leader2.isBlockingFlag()) {
                        this.velX += this.leader2.velX / 2;
                        this.velY += this.leader2.velY / 2;
                    }
                    else if (this.leader2 != null && this.leader2.kind == 104 && this.leader2.isAirborneFlag()) {
                        this.velY += this.leader2.velY / 2;
                    }
                    // Speed is clamped so that velocity plus acceleration stays within 6144: a
                    // velX of 7000 with accelX 512 becomes 5632.
                    if (this.velX < -6144 || this.velX > 6144) {
                        this.velX = ((this.velX < 0) ? -6144 : 6144) - this.accelX;
                    }
                    if (this.velY < -6144 || this.velY > 6144) {
                        this.velY = ((this.velY < 0) ? -6144 : 6144) - this.accelY;
                    }
                    if (this.hidden) {
                        this.stopMoving();
                    }
                    this.resolveDirectionalBlocks();
                    this.updateMovementFrame();
                    break;
                }
                case 6:
                case 9: {
                    if (this.targetEntity != null) {
                        this.faceTarget(this.targetEntity);
                        this.handleInteract2();
                    }
                    // Holding the action key finishes a grabbed unit or fires; the move key taps
                    // into a dash or walks, toward an enemy through the cast state 7.
                    if (this.updateHold()) {
                        if (this.grabEntity != null) {
                            this.setState(49);
                            break;
                        }
                        this.tryAction(this.state);
                        break;
                    }
                    if (this.state != 9 && !this.hidden && GameWorld.isKeyDown(16010)) {
                        this.getCurrentTile();
                        if (!this.hidden && GameWorld.isKeyTapped(16010)) {
                            this.setDirectionFromInput();
                            this.setState(5);
                            break;
                        }
                        if (this.checkTileKey(this.keyBindings[8])) {
                            this.setDirectionFromInput();
                            if (this.targetEntity != null && Unit.isEnemyKind(this.targetEntity.kind)) {
                                this.setState(7);
                                break;
                            }
                            this.setState(3);
                        }
                        break;
                    }
                    if (GameWorld.isKeyPressed(524288)) {
                        this.setDirectionFromInput();
                        this.setState(5);
                        break;
                    }
                    if (GameWorld.isKeyPressed(1)) {
                        this.checkMode();
                    }
                    break;
                }
                case 10: {
                    if (this.isAnimDone()) {
                        this.selectSlot(-1);
                        this.setState(8);
                    }
                    break;
                }
                case 11:
                case 38: {
                    // A key press cancels the shot back to idle.
                    if (this.hasKeyPress(3)) {
                        this.setState(2);
                        break;
                    }
                    // On the last frame the shot repeats while the key is held and ammunition is
                    // loaded; otherwise it returns to prevState, or idle when none was recorded.
                    if (this.getFrame() == this.getFrameCount() - 1) {
                        if (this.updateHold() && this.getSlotTimer() > 0) {
                            this.tryAction(this.prevState);
                            break;
                        }
                        if (this.prevState < 0) {
                            this.prevState = 2;
                        }
                        this.setState(this.prevState);
                        this.prevState = -1;
                        break;
                    }
                    if (this.targetEntity != null) {
                        this.lastPathAngle = this.angleTo(this.targetEntity, 0, 0);
                    }
                    this.updateRect(2);
                    if (!GameWorld.noAimTarget()) {
                        this.faceTarget(GameWorld.aimTarget);
                    }
                    if (!GameWorld.isEmpty(this.allyIds)) {
                        // The shot follows the target, but aims along the facing when the target
                        // is kind 1 and already overlaps the spawn rectangle, or when the player
                        // does not face the target.
                        int angle = this.lastPathAngle;
                        if (this.targetEntity != null && this.targetEntity.kind == 1) {
                            angle = GLLib.angleOf(GameWorld.aimTarget.posX - this.allyIds[0], GameWorld.aimTarget.posY - this.allyIds[1]);
                            if (GameWorld.intersects(this.allyIds, this.targetEntity.attackMask)) {
                                angle = Unit.angleFromDirection(this.params[35]);
                            }
                        }
                        if (this.targetEntity != null && !this.isFacingTarget(this.targetEntity)) {
                            angle = Unit.angleFromDirection(this.params[35]);
                        }
                        ((this.targetEntity != null && (this.targetEntity.hasFlag(512) || this.hasFlag(512)))
                                ? GameWorld.spawnProjectile(this.getTargetType(), angle, this.allyIds[0], this.allyIds[1], this.getAttackRange(), this.posX, this.posY, true, 0, this.flags | 0x200, this.targetEntity)
                                : GameWorld.spawnProjectile(this.getTargetType(), angle, this.allyIds[0], this.allyIds[1], this.getAttackRange(), this.posX, this.posY, true, 0, this.flags, this.targetEntity)).owner = this;
                        this.addSlotCount(this.slotIndex, -this.getSlotPriceInternal());
                    }
                    break;
                }
                case 45: {
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds)) {
                        this.canQueryAndAttack();
                    }
                    if (this.isAnimDone()) {
                        this.setState(2);
                        break;
                    }
                    break;
                }
                case 46: {
                    // advanceCombo runs before the end check, so a press on this frame can still
                    // chain the next hit.
                    this.advanceCombo();
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds)) {
                        // Hits land only on frames where fCount is 0, once per such frame.
                        if (this.fCount == 0) {
                            this.canQueryAndAttack();
                        }
                    }
                    if (this.isAnimDone()) {
                        if (this.canContinueCombo()) {
                            this.setState(47);
                            break;
                        }
                        this.setState(2);
                        break;
                    }
                    else if (this.hasSpriteTick()) {
                        this.stepAnimation(256);
                        break;
                    }
                    break;
                }
                case 47: {
                    this.advanceCombo();
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds)) {
                        if (this.fCount == 0) {
                            this.canQueryAndAttack();
                        }
                    }
                    if (this.isAnimDone()) {
                        if (this.canContinueCombo() && !this.hidden) {
                            this.setState(48);
                            break;
                        }
                        this.setState(2);
                        break;
                    }
                    else if (this.hasSpriteTick()) {
                        this.stepAnimation(256);
                        break;
                    }
                    break;
                }
                case 48: {
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds)) {
                        if (this.fCount == 0) {
                            this.canQueryAndAttack();
                        }
                    }
                    if (this.isAnimDone()) {
                        this.setState(2);
                        break;
                    }
                    break;
                }
                // Finisher: each active frame deals 9999 to a locked kind 1 or grabbable kind 22
                // grabEntity, then forgets it so the blow lands once.
                case 49: {
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds)) {
                        GameWorld.playSound(49);
                        if (this.grabEntity != null) {
                            if (this.grabEntity.kind == 1 && this.grabEntity.isLocked2()) {
                                this.grabEntity.receiveHit(9999, 18, -1, -1);
                            }
                            else if (this.grabEntity.kind == 22 && this.grabEntity.isGrabbable()) {
                                this.grabEntity.receiveStrike(9999, 18, -1);
                            }
                            this.grabEntity = null;
                        }
                    }
                    if (this.isAnimDone()) {
                        this.setState(2);
                    }
                    break;
                }
                case 74:
                case 54: {
                    this.handleRespawn();
                    break;
                }
                case 64:
                case 65: {
                    // stepAnimation reports the end of the knockback; type 24 knockback (state 65)
                    // continues into the knockdown state 19.
                    if (this.stepAnimation(768)) {
                        this.stopMoving();
                        if (this.state == 65) {
                            this.setState(19);
                            break;
                        }
                        this.setState(2);
                        break;
                    }
                    break;
                }
                case 92: {
                    this.handleWait();
                    break;
                }
                case 72: {
                    // During a standing reload a tap of the move key dashes and holding it
                    // switches to the moving reload 73.
                    if (!this.hidden && GameWorld.isKeyTapped(16010)) {
                        this.setDirectionFromInput();
                        this.setState(5);
                        break;
                    }
                    if (GameWorld.isKeyDown(16010)) {
                        this.setDirectionFromInput();
                        this.setState(73);
                        break;
                    }
                    --this.params[32];
                    if (this.params[32] < 0) {
                        this.refillSlot();
                        this.setState(2);
                        this.secondaryAnimator = null;
                    }
                    break;
                }
                case 73: {
                    this.handleMove(72);
                    --this.params[32];
                    if (this.params[32] < 0) {
                        this.refillSlot();
                        this.setState(2);
                        this.secondaryAnimator = null;
                        break;
                    }
                    break;
                }
                case 76: {
                    // Walks the path at horizontal speed until moveAlongPath reports arrival with
                    // 1.
                    if (this.moveAlongPath(this.getMoveSpeed3(), GameWorld.frameTime) == 1) {
                        this.resetAction(false);
                        break;
                    }
                    this.setFacing(Unit.directionFromAngle(GLLib.angleOf(this.walkTarget.x - this.posX, this.walkTarget.y - this.posY)));
                    this.playAnim(58, -1);
                    break;
                }
                case 131: {
                    if (this.isAnimDone()) {
                        this.finishSequence();
                        this.setState(2);
                        break;
                    }
                    break;
                }
                case 130: {
                    if (this.isAnimDone()) {
                        this.finishSequence();
                        this.handleRespawn();
                        break;
                    }
                    break;
                }
                case 24: {
                    if (this.isAnimDone()) {
                        final int i = GLLib.roundFixed(this.posX) / 36;
                        int j = GLLib.roundFixed(this.posY) / 36;
                        // Snaps down to the ground cell found when the fall started, then settles
                        // the layer flag from the tile landed on.
                        while (true) {
                            final int cellType = GameWorld.cellTypeAt(i, j);
                            if (cellType == 1 || cellType == 12) {
                                break;
                            }
                            ++j;
                        }
                        this.posY = GLLib.toFixed(j * 36 + 18);
                        if (this.fellTooFar) {
                            this.applyHealItems();
                            if (this.params[4] > 0) {
                                this.respawn();
                            }
                            else {
                                GameWorld.gameOver();
                            }
                        }
                        else {
                            this.setState(20);
                        }
                        this.stopMoving();
                        if (this.getCurrentTile() == 1) {
                            this.setTimer(20);
                            this.clearFlags(512);
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    if (this.sprite.isFinished()) {
                        this.stopMoving();
                        this.setState(20);
                        break;
                    }
                    this.updateMovementFrame();
                    break;
                }
                case 20: {
                    if (this.isAnimDone()) {
                        this.setState(2);
                    }
                    break;
                }
                case 25: {
                    if (this.isAnimDone()) {
                        this.setState(26);
                    }
                    break;
                }
                case 26:
                case 29:
                case 32: {
                    this.drawLerp();
                    break;
                }
                case 27: {
                    if (this.isAnimDone()) {
                        this.setState(2);
                    }
                    break;
                }
                case 28: {
                    if (this.isAnimDone()) {
                        this.setState(29);
                    }
                    break;
                }
                case 30: {
                    if (this.isAnimDone()) {
                        this.setState(2);
                    }
                    break;
                }
                case 31: {
                    if (this.isAnimDone()) {
                        this.setState(32);
                    }
                    break;
                }
                case 33: {
                    if (this.isAnimDone()) {
                        this.setState(2);
                    }
                    break;
                }
                case 18: {
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds) && this.targetEntity != null) {
                        this.targetEntity.launchToward(this);
                        GameWorld.playSound(23);
                    }
                    if (this.isAnimDone()) {
                        GameWorld.refreshHud(0);
                        this.setState(2);
                        this.targetEntity = null;
                        break;
                    }
                    break;
                }
                case 17: {
                    // Waits while the target is alive and in state 21, then drops it.
                    if (!Unit.isDead(this.targetEntity) && this.targetEntity.state == 21) {
                        break;
                    }
                    this.targetEntity = null;
                    this.setState(2);
                    break;
                }
                case 15: {
                    if (GameWorld.isKeyDown(4096) || GameWorld.isKeyDown(8192)) {
                        this.setDirectionFromInput();
                        this.setState(14);
                        break;
                    }
                    if (this.partnerEntity != null && this.partnerEntity.params[3] == 2 && GameWorld.random(0, 100) < 25) {
                        this.setState(16);
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.isAnimDone()) {
                        this.setState(15);
                        break;
                    }
                    break;
                }
                case 14: {
                    this.handleMove(15);
                    // Counts only while the partner's params[3] is 2; the post-increment makes the
                    // drop happen on the 34th such frame, starting the fall with the default
                    // limit.
                    if (this.partnerEntity != null && this.partnerEntity.params[3] == 2 && this.stateTicks++ > 32) {
                        this.setFacing(4);
                        setFallHeightLimit(0);
                        this.setState(24);
                        this.leader2 = null;
                        GameWorld.cameraFollow = 1;
                        break;
                    }
                    break;
                }
                case 35: {
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds) && this.guardEntity != null) {
                        this.guardEntity.setAnimation(9, 1);
                        this.guardEntity = null;
                    }
                    if (this.isAnimDone()) {
                        this.setState(2);
                        break;
                    }
                    break;
                }
                case 34: {
                    this.updateRect(2);
                    if (!GameWorld.isEmpty(this.allyIds)) {
                        GameWorld.playSound(40);
                        // Each active frame costs 32000 energy unless cheat mode is on, and the
                        // blast centres on the target when there is one.
                        if (!GameWorld.cheatMode) {
                            this.addEnergy(-32000);
                        }
                        if (this.targetEntity != null) {
                            GameWorld.triggerBlast(this.targetEntity.posX, this.targetEntity.posY);
                        }
                        else {
                            GameWorld.triggerBlast(this.posX, this.posY);
                        }
                    }
                    if (this.isAnimDone()) {
                        this.setState(2);
                        break;
                    }
                    break;
                }
                case 36: {
                    if (this.isAnimDone()) {
                        GameWorld.playSound(14);
                        if (!GameWorld.cheatMode) {
                            this.addPoints(-1);
                            this.addCoins(1);
                        }
                        // At the end of the animation a point becomes a coin and a kind 35 unit
                        // appears at the player's position sharing the layer flag.
                        final Unit spawned = GameWorld.spawnUnit(this.posX, this.posY, 35, 4);
                        spawned.startAnimation(4, -1);
                        spawned.setFlags(4);
                        if (this.isDefeatedState()) {
                            spawned.setFlags(512);
                        }
                        spawned.setTimer(this.getStartSlot() - 1);
                        this.setState(2);
                        break;
                    }
                    break;
                }
                case 39: {
                    if (this.isAnimDone()) {
                        this.setState(40);
                        break;
                    }
                    break;
                }
                case 40: {
                    this.updateSummon();
                    if (this.isAnimDone()) {
                        // The summon loops while the action key is held and ammunition is loaded,
                        // otherwise it winds down through state 41.
                        if (!this.updateHold() || this.getSlotTimer() <= 0) {
                            this.setState(41);
                        }
                        else {
                            if (this.targetEntity != null) {
                                this.faceTarget(this.targetEntity);
                            }
                            this.setState(40);
                        }
                    }
                    if (this.updateHold() && GameWorld.isKeyDown(16010)) {
                        this.tryAction(this.state);
                        break;
                    }
                    break;
                }
                case 41: {
                    if (this.isAnimDone()) {
                        this.companion = null;
                        this.setState(6);
                        break;
                    }
                    break;
                }
                case 42: {
                    int n24 = 12;
                    // Upgrade levels come from the slot's own number for slots 12 to 15, 12
                    // otherwise.
                    switch (this.slotIndex) {
                        case 12: {
                            n24 = 12;
                            break;
                        }
                        case 13: {
                            n24 = 13;
                            break;
                        }
                        case 14: {
                            n24 = 14;
                            break;
                        }
                        case 15: {
                            n24 = 15;
                            break;
                        }
                    }
                    final int level = GameWorld.upgradeLevel(n24, 3);
                    if (level > 0) {
                        final int n25 = level - 1;
                        final int length = PlayerCharacter.comboSequences[n25].length;
                        // Each listed frame is skipped when reached, and the check runs in order
                        // within one update: level 2 uses {1, 2, 4, 6}, so frame 1 moves to 2 and
                        // then to 3 in the same update.
                        for (int n27 = 0; n27 < length; ++n27) {
                            int frame = this.getFrame();
                            final int frameCount = this.getFrameCount();
                            if (frame == PlayerCharacter.comboSequences[n25][n27] && ++frame < frameCount) {
                                this.sprite.setFrame(this.getFrame() + 1);
                            }
                        }
                    }
                    if (this.isAnimDone()) {
                        this.setState(43);
                        break;
                    }
                    break;
                }
                case 43: {
                    this.canQueryAndAttack();
                    if (this.isAnimDone()) {
                        // The charged attack repeats while magic is not full and the key is held.
                        if (!this.isMagicFull() && this.updateHold()) {
                            this.setState(43);
                            break;
                        }
                        this.setState(44);
                        break;
                    }
                    break;
                }
                case 44: {
                    if (this.isAnimDone()) {
                        this.setState(2);
                        break;
                    }
                    break;
                }
                case 63: {
                    if (this.sprite.isFinished()) {
                        final int n28 = 0;
                        this.velX = n28;
                        this.velY = n28;
                        this.getCurrentTile();
                        if (this.isOnClimbTile()) {
                            this.setState(58);
                            break;
                        }
                        this.setState(2);
                        break;
                    }
                    this.updateMovementFrame();
                    break;
                }
                case 51: {
                    this.computeNearbyTiles();
                    // Cutscene movement switches between idle 51 and walking 52 as the move key is
                    // pressed and released.
                    if (GameWorld.isKeyDown(16010)) {
                        this.handleMove(52);
                        this.setState(52);
                        break;
                    }
                    break;
                }
                case 52: {
                    this.computeNearbyTiles();
                    if (GameWorld.isKeyDown(16010)) {
                        this.handleMove(52);
                        break;
                    }
                    this.setState(51);
                    break;
                }
            }
            // The shared end-of-frame step is skipped during knockback states 64 and 65 and combo
            // states 46 to 48.
            if (this.state != 64 && this.state != 65 && !this.isHurt()) {
                this.finishUpdate();
            }
            if (this.lastY == 0) {
                this.lastY = this.posY;
            }
        }
    }
    
    static {
        // Camera bounds start empty until resetCameraBounds fills them; targetIndex starts with no
        // locked target.
        PlayerCharacter.cameraBounds = new int[4];
        PlayerCharacter.idleFrames = 0;
        PlayerCharacter.autoPlay = false;
        PlayerCharacter.invulnerable = false;
        PlayerCharacter.lastTickTime = -1L;
        PlayerCharacter.flagCountA = 0;
        PlayerCharacter.flagCountB = 0;
        PlayerCharacter.targetIndex = -1;
        PlayerCharacter.comboSequences = new int[][] { { 1, 2 }, { 1, 2, 4, 6 }, { 1, 2, 4, 5, 6 } };
    }
}
