/*
 * Actor keeps each game object's position, velocity, flags, state number, per-kind params array
 * and sprites, plus static tables shared by all actors: a draw queue of indices into
 * GameWorld.actors, a global item table and a coin total. The queue is filled elsewhere, ordered
 * by sortIndices and scanned by checkFlaggedDirty, and clearSortList or resetSortCount empties it.
 * Damage arrives through updateAction, applyAreaDamage and attackNearestUnit, which lower
 * params[1] and move the actor between states through changeState. changeState records the
 * previous state and starts the animation or sets up the data for the new state. formatTime and
 * the small lookup switches are independent helpers.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;

class Actor {
    private static int lastStep = 0;
    /**
     * Grows only through addCoins, and only while a coin mode is active.
     */
    public static int totalCoins;
    private static int queueCount = 0;
    /**
     * Only the first queueCount entries are meaningful; each is an index into GameWorld.actors,
     * with room for 500.
     */
    private static short[] queueIndex = new short[500];
    /**
     * Indexed by the selected actor's params[0] in updateAction; while it is null, that lookup
     * yields -1.
     */
    private static int[] itemSlots;
    /**
     * Searched only up to itemCount, and null slots are skipped by both indexOfId and
     * linkItemTargets.
     */
    public static Item[] items = new Item[1000];
    public static int itemCount = 0;
    int state;
    /**
     * Written only by changeState, just before the new state is stored.
     */
    int previousState;
    int kind;
    int posX;
    int posY;
    private int offsetX;
    private int offsetY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    private int heightOffset;
    int flags;
    /**
     * Per-kind scratch slots; params[1] holds the remaining health or count, which setCountdown
     * keeps at zero or above.
     */
    int[] params;
    Item moveTarget;
    Actor target;
    /**
     * Boxes store x at indices 0 and 2 and y at 1 and 3, as midX and midY read them;
     * applyAreaDamage refreshes this one with updateBounds(1) and attackBox with updateBounds(0).
     */
    int[] hitBox;
    int[] attackBox;
    /**
     * Palette index used by updateSprite; set to 1 on entering state 3 and restored from a
     * per-kind param by saveAnimIndex.
     */
    private int phase;
    int layer;
    SpriteAnimator sprite;
    SpriteAnimator effectAnimation;
    TimedEffect effect;
    boolean dirty;
    /**
     * tryMoveBlocked passes entries 0 to 3 to handleKey in normal cells and entries 9 to 12 in
     * flagged cells.
     */
    byte[] animBytes = new byte[13];

    /**
     * Zeroes all 500 slots as well as the count, unlike resetSortCount, which only resets the
     * count.
     */
    static void clearSortList() {
        for (int clear = 0; clear < queueIndex.length; clear++) {
            queueIndex[clear] = 0;
        }
        queueCount = 0;
    }

    /**
     * Bubble sort of the queued indices that moves an entry later whenever
     * hasHigherPriority(first, second) holds, so entries that never compare higher keep their
     * relative order.
     */
    static void sortIndices() {
        short[] indices = queueIndex;
        int count = queueCount;
        for (int pass = 0; pass < count - 1; pass++) {
            // Despite its name, this stays true only when a whole pass made no exchange, which
            // ends the sort early; for three entries there are at most two passes.
            boolean swapped = true;
            for (int element = 0; element < (count - 1) - pass; element++) {
                short first = indices[element];
                short second = indices[element + 1];
                if (Actor.hasHigherPriority(GameWorld.actors[first], GameWorld.actors[second])) {
                    indices[element] = second;
                    indices[element + 1] = first;
                    swapped = false;
                }
            }
            if (swapped) {
                break;
            }
        }
    }

    /**
     * Averages with a shift, so box [10, 20, 30, 40] gives 20, and an odd negative sum such as -3
     * rounds down to -2.
     */
    static int midX(int[] box) {
        return (box[0] + box[2]) >> 1;
    }

    static int midY(int[] box) {
        return (box[1] + box[3]) >> 1;
    }

    /**
     * Either actor having flag 16384 blocks the pair, whether or not they share a route.
     */
    public static boolean isBlocked(Actor source, Actor target) {
        return Actor.sharesRoute(source, target) || source.hasFlag(16384) || target.hasFlag(16384);
    }

    static void resetSortCount() {
        queueCount = 0;
    }

    /**
     * Clears the dirty mark on every qualifying queued actor, not just the first, and reports
     * whether any qualified.
     */
    public static boolean checkFlaggedDirty() {
        boolean found = false;
        for (int entry = 0; entry < queueCount; entry++) {
            Actor actor = GameWorld.actors[queueIndex[entry]];
            if (actor.sprite != null && !actor.hasFlag(1024) && (actor.dirty || GameWorld.forceRedraw)) {
                actor.dirty = false;
                found = true;
            }
        }
        // forceRedraw counts for a single call, so the next call redraws only actors marked dirty.
        GameWorld.forceRedraw = false;
        return found;
    }

    // Moves the actor and reverts each axis whose probe cell in the movement direction is not passable.
    private boolean tryMoveBlocked() {
        boolean blockedLeft;
        boolean blockedRight;
        boolean blockedUp;
        boolean blockedDown;
        int previousX = this.posX;
        int previousY = this.posY;
        // The move is applied first and the probes run at the new position, so a blocked axis has
        // to be undone afterwards.
        applyMotion();
        updateNeighbors();
        // A flagged hit box switches the probe set to the alternate key entries.
        if (GameWorld.isBoxFlagged(this.hitBox)) {
            blockedLeft = this.velX < 0 && !handleKey(this.animBytes[10]);
            blockedRight = this.velX > 0 && !handleKey(this.animBytes[11]);
            blockedUp = this.velY < 0 && !handleKey(this.animBytes[9]);
            blockedDown = this.velY > 0 && !handleKey(this.animBytes[12]);
        } else {
            blockedLeft = this.velX < 0 && !handleKey(this.animBytes[0]);
            blockedRight = this.velX > 0 && !handleKey(this.animBytes[2]);
            blockedUp = this.velY < 0 && !handleKey(this.animBytes[1]);
            blockedDown = this.velY > 0 && !handleKey(this.animBytes[3]);
        }
        // Each axis is reverted on its own, so the actor can still slide; with velX -2, velY 3,
        // left blocked and down open, posX goes back, posY keeps its new value and the result is
        // true.
        if (blockedLeft || blockedRight) {
            this.posX = previousX;
        }
        if (blockedUp || blockedDown) {
            this.posY = previousY;
        }
        return blockedLeft || blockedRight || blockedUp || blockedDown;
    }

    private void updateSprite() {
        if (this.sprite != null) {
            // Sprites drawn from sheet 5 always use palette 0 and ignore phase.
            if (GameWorld.spriteSheets[5] == this.sprite.getSequence()) {
                this.sprite.setPaletteIndex(0);
            } else {
                this.sprite.setPaletteIndex(this.phase);
            }
            // heightOffset raises the sprite above its ground position.
            this.sprite.setPosition(this.screenX, this.screenY - this.heightOffset);
            this.sprite.update();
        }
    }

    /**
     * Linear scan that returns the first slot whose id matches, so later duplicates are never
     * found; negative ids are rejected at once.
     */
    public static int indexOfId(int id) {
        if (id < 0) {
            return -1;
        }
        for (int slot = 0; slot < Actor.itemCount; slot++) {
            if (Actor.items[slot] != null && Actor.items[slot].id == id) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Measures to the player when no target is set.
     */
    private int getDistance() {
        if (this.target != null) {
            return getDistanceTo(this.target, 0, 0);
        }
        return getDistanceTo(GameWorld.player, 0, 0);
    }

    /**
     * Kind 2 and every kind not listed fall through to 0.
     */
    private static int getIconOffset(int kind) {
        switch (kind) {
            case 0:
                return 4;
            case 1:
                return 24;
            case 3:
                return 16;
            case 4:
                return 32;
            case 5:
                return 51;
            case 6:
                return 59;
            case 7:
                return 63;
            case 8:
                return 71;
            case 9:
                return 67;
            default:
                return 0;
        }
    }

    /**
     * Kinds 0, 1, 4 and 5 each need the player to own any one of four slot ids (0 to 3, 4 to 7, 8
     * to 11 and 16 to 19); unlisted kinds are always available.
     */
    private static boolean isAvailable(int kind) {
        switch (kind) {
            case 0:
                return GameWorld.player.findSlotIndex(0) != -1 || GameWorld.player.findSlotIndex(1) != -1 || GameWorld.player.findSlotIndex(2) != -1 || GameWorld.player.findSlotIndex(3) != -1;
            case 1:
                return GameWorld.player.findSlotIndex(4) != -1 || GameWorld.player.findSlotIndex(5) != -1 || GameWorld.player.findSlotIndex(6) != -1 || GameWorld.player.findSlotIndex(7) != -1;
            case 2:
                return !GameWorld.isLockedMode() && !GameWorld.isRestrictedMode();
            case 3:
                return GameWorld.player.hasFirstPerk();
            case 4:
                return GameWorld.player.findSlotIndex(8) != -1 || GameWorld.player.findSlotIndex(9) != -1 || GameWorld.player.findSlotIndex(10) != -1 || GameWorld.player.findSlotIndex(11) != -1;
            case 5:
                return GameWorld.player.findSlotIndex(16) != -1 || GameWorld.player.findSlotIndex(17) != -1 || GameWorld.player.findSlotIndex(18) != -1 || GameWorld.player.findSlotIndex(19) != -1;
            case 6:
                return GameWorld.player.hasSecondPerk();
            case 7:
                return GameWorld.player.hasThirdPerk();
            default:
                return true;
        }
    }

    /**
     * Reads the current frame's offset from the sprite sequence, shifts it left by 8 bits and
     * mirrors each axis when flag bit 1 or 2 is set.
     */
    private void loadOffsets() {
        // A negative cell on either axis leaves the previous offsets unchanged.
        if (getCellX() < 0 || clampFrame() < 0) {
            return;
        }
        int index = sprite.getSequence().frameStart[getCellX()] + clampFrame();
        offsetX = sprite.getSequence().getFrameOffsetX(index) << 8;
        if ((flags & 1) != 0) {
            offsetX = -offsetX;
        }
        offsetY = sprite.getSequence().getFrameOffsetY(index) << 8;
        if ((flags & 2) != 0) {
            offsetY = -offsetY;
        }
    }

    /**
     * Caps only the top end, so cell 7 with a size of 5 gives 4, while a negative cell passes
     * through for loadOffsets to reject.
     */
    private int clampFrame() {
        int cell = getCellY();
        if (cell >= getCellSize()) {
            return getCellSize() - 1;
        }
        return cell;
    }

    /**
     * Returns true while an effect exists, including the update in which it finishes and is
     * dropped.
     */
    private boolean updateDialog() {
        if (this.effect != null) {
            this.effect.update(GLLib.wS);
            if (this.effect.isFinished()) {
                this.effect = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Only kinds 1, 22 and 41 act on their own, and flag 536870912 holds them back; changeState(3)
     * sets that flag and saveAnimIndex clears it.
     */
    private void checkAutoAction() {
        boolean ready = false;
        switch (kind) {
            case 1:
                ready = !hasFlag(536870912) && isInteractable();
                break;
            case 22:
                ready = !hasFlag(536870912) && canReact();
                break;
            case 41:
                // Kind 41 also waits while in states 3, 12, 13 or 14, so it cannot re-enter state
                // 3 while already there.
                ready = !hasFlag(536870912) && canUseAbility() && state != 12 && state != 13 && state != 14 && state != 3;
                break;
            default:
                break;
        }
        if (ready) {
            switch (kind) {
                case 1:
                    performAction(20);
                    break;
                case 22:
                    setAction(10);
                    break;
                case 41:
                    changeState(3);
                    break;
            }
        }
    }

    /**
     * Copies the kind-specific param into phase and removes the flag that holds back
     * checkAutoAction; changeState(16) calls this.
     */
    private void saveAnimIndex() {
        switch (kind) {
            case 1:
                phase = params[1];
                break;
            case 22:
                phase = params[21];
                break;
            case 41:
                phase = params[6];
                break;
            default:
                break;
        }
        removeFlags(536870912);
    }

    /**
     * Each of these four tests accepts a pair of kinds 14 apart, for example 4 and 18 here.
     */
    static boolean isKindFour(int kind) {
        return kind == 4 || kind == 18;
    }

    static boolean isKindFive(int kind) {
        return kind == 5 || kind == 19;
    }

    static boolean isKindSix(int kind) {
        return kind == 6 || kind == 20;
    }

    static boolean isKindSeven(int kind) {
        return kind == 7 || kind == 21;
    }

    static void resetSelected() {
        lastStep = 0;
    }

    private void updateAction(int damage, int act, boolean schedule) {
        // When act is 12 and a hostile is active, the whole hit is ignored.
        if (act != 12 || !isHostileActive()) {
            // Act 23 is dropped while a menu is active unless the actor is already in state 21 or
            // 22; every other act needs canUseAbility.
            if (act == 23) {
                if (isMenuActive() && state != 22 && state != 21) {
                    return;
                }
            } else if (!canUseAbility()) {
                return;
            }
            // For acts outside this list, the item-slot entry of the selected actor decides: 0
            // forces state 7, and any other value makes actors in states 5 or 6 ignore the hit.
            if (act != 17 && act != 19 && act != 18 && act != 1 && act != 2 && act != 3 && act != 4 && act != 24 && act != 12) {
                int[] slots = itemSlots;
                int filter = slots != null ? slots[GameWorld.selectedActor.params[0]] : -1;
                if (filter == 0) {
                    if (canUseAbility() && state != 3 && state != 7) {
                        changeState(7);
                        if (state == 5 || state == 6) {
                            this.params[15] = 192;
                        }
                    }
                } else if (state == 5 || state == 6) {
                    return;
                }
            } else if (act == 12) {
                checkAutoAction();
                damage = PlayerUnit.getDeaths();
                if (damage <= 0) {
                    return;
                }
            }
            // With params[1] at 30 and damage 45, remaining is -15, setCountdown stores 0 and the
            // else branch kills the actor.
            int remainingHealth = this.params[1] - damage;
            setCountdown(remainingHealth);
            if (remainingHealth > 0) {
                if (act == 23) {
                    if (isMenuActive()) {
                        changeState(22);
                        this.params[34] = 3;
                    }
                } else if (act == 20 && state != 0 && state != 3 && state != 4 && state != 5 && state != 6 && state != 7 && state != 10 && state != 11 && state != 12 && state != 13 && state != 14 && state != 16 && state != 17 && state != 15 && state != 19 && state != 20 && state != 18 && state != 21 && state != 22) {
                    changeState(15);
                }
                // The sound plays only on updates where GLLib.wV is a multiple of 16.
                if (isBoxAtTarget(3) && (act == 23 || act == 4) && GLLib.wV % 16 == 0) {
                    GameWorld.playSound(16);
                }
            } else {
                GameWorld.onActorKilled(this, schedule);
                // The old state is tested before changeState(16) overwrites it.
                if (state == 13) {
                    GameWorld.player.collectReward(this.params[5]);
                    GameWorld.player.setState(131);
                    nudgeHero();
                } else if (state == 3) {
                    this.phase = this.params[6];
                }
                changeState(16);
                if (isBoxAtTarget(3)) {
                    GameWorld.playSound(28);
                }
            }
            // The sub-state depends only on the act, whether the actor survived or not.
            if (act == 1) {
                setSubState(3);
            } else if (act == 23) {
                setSubState(2);
            } else {
                setSubState(0);
            }
        }
    }

    /**
     * Builds "mm : ss" and, unless secondsOnly, appends " . hh"; 65432 ms gives "01 : 05 . 43",
     * and minutes are not wrapped, so 3600000 ms gives "60 : 00".
     */
    public static String formatTime(int millis, boolean secondsOnly) {
        String time = "";
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        if (minutes <= 0) {
            time = new StringBuffer().append(time).append("00").toString();
        } else if (minutes < 10) {
            time = new StringBuffer().append(time).append("0").append(Integer.toString(minutes)).toString();
        } else {
            time = new StringBuffer().append(time).append(Integer.toString(minutes)).toString();
        }
        String time2 = new StringBuffer().append(time).append(" : ").toString();
        int seconds = totalSeconds % 60;
        // Zero or negative parts print as "00", so -5000 ms gives "00 : 00".
        if (seconds <= 0) {
            time2 = new StringBuffer().append(time2).append("00").toString();
        } else if (seconds < 10) {
            time2 = new StringBuffer().append(time2).append("0").append(Integer.toString(seconds)).toString();
        } else {
            time2 = new StringBuffer().append(time2).append(Integer.toString(seconds)).toString();
        }
        if (!secondsOnly) {
            String fraction = new StringBuffer().append(time2).append(" . ").toString();
            // Hundredths come from the full millisecond value: 65432 / 10 is 6543, and 6543 % 100
            // is 43.
            int hundredths = (millis / 10) % 100;
            if (hundredths <= 0) {
                time2 = new StringBuffer().append(fraction).append("00").toString();
            } else if (hundredths < 10) {
                time2 = new StringBuffer().append(fraction).append("0").append(Integer.toString(hundredths)).toString();
            } else {
                time2 = new StringBuffer().append(fraction).append(Integer.toString(hundredths)).toString();
            }
        }
        return time2;
    }

    /**
     * targetMask bit 1 allows the player and kind 0, bit 2 allows kind 11, and bit 4 allows mobile
     * kinds and kind 12.
     */
    private void applyAreaDamage(int damage, int type, int targetMask, boolean osrc) {
        updateBounds(0);
        // A flagged attack box stops the attack before any target is tested.
        if (GameWorld.isBoxFlagged(this.attackBox)) {
            return;
        }
        if (Actor.hasBits(targetMask, 1) && (Actor.sharesRoute(GameWorld.player, this) || type == 2 || type == 3) && GameWorld.rectsOverlap(this.attackBox, GameWorld.player.hitBox)) {
            applyHit(GameWorld.player, damage, type, GameWorld.player.posX - this.posX, GameWorld.player.posY - this.posY, -1);
        }
        int pass = GameWorld.nearbyCount;
        Actor[] targets = GameWorld.nearbyActors;
        // Type 12 scans every actor instead of the nearby list and below skips the overlap test,
        // so it reaches all eligible actors.
        if (type == 12) {
            pass = GameWorld.allCount;
            targets = GameWorld.allActors;
        }
        int finalDamage = damage;
        for (int target = 0; target < pass; target++) {
            Actor other = targets[target];
            finalDamage = damage;
            // Kind 39 is hit only when it can act, lacks flag 64, is in state 0, has flag 80 set
            // and has bit 2048 in params[4]; kind 12 under bit 4 also needs canAttack on this
            // actor.
            if ((Actor.sharesRoute(other, this) || type == 12 || type == 2 || type == 3) && !Actor.isInert(other) && ((other.kind == 0 || other.kind == 19 || other.kind == 1 || other.kind == 22 || other.kind == 41 || other.kind == 11 || other.kind == 12 || (other.kind == 39 && other.canAct() && !other.hasFlag(64) && other.state == 0 && other.isFlag80Set() && (other.params[4] & 2048) != 0))) && (Actor.hasBits(targetMask, 1) || other.kind != 0) && (Actor.hasBits(targetMask, 2) || other.kind != 11) && (Actor.hasBits(targetMask, 4) || (!Actor.isMobileKind(other.kind) && other.kind != 12)) && ((!Actor.hasBits(targetMask, 4) || other.kind != 12 || canAttack()))) {
                // Type 1 does a tenth of the damage to mobile kinds, using integer division, so 25
                // becomes 2.
                if (Actor.isMobileKind(other.kind) && type == 1) {
                    finalDamage = damage / 10;
                }
                int[] targetBox;
                // Kinds 11 and 39 are tested against their attack box, the rest against their hit
                // box.
                if (other.kind == 11 || other.kind == 39) {
                    other.updateBounds(0);
                    targetBox = other.attackBox;
                } else {
                    other.updateBounds(1);
                    targetBox = other.hitBox;
                }
                if (type == 12 || GameWorld.rectsOverlap(this.attackBox, targetBox)) {
                    applyHitWithFlag(other, finalDamage, type, other.posX - this.posX, other.posY - this.posY, -1, osrc);
                }
            }
        }
    }

    /**
     * Draws nothing when there is no effect animation, for types 0, 3, 4 and 5, or for any other
     * type whose trail count is below one.
     */
    private void drawEffect(Graphics graphics, int x, int y, int type) {
        if (this.effectAnimation != null) {
            SpriteSheetRenderer sequence = this.effectAnimation.getSequence();
            if (type != 3 && type != 4 && type != 5) {
                if (type == 28) {
                    // Type 28 draws a beam from the screen position, offset by params[20] times
                    // GLLib.U and GLLib.T of params[16].
                    toTilePos();
                    int dist = this.params[20];
                    int x2 = this.screenX + GLLib.Q(GLLib.U(this.params[16]) * dist);
                    int y2 = this.screenY + GLLib.Q(dist * GLLib.T(this.params[16]));
                    GameWorld.drawBeam(graphics, GameWorld.getPaletteColor(2, 3), this.screenX, this.screenY, x2, y2, 16777215, 75, 40);
                } else {
                    int dx = GLLib.U(this.params[16]) * -3;
                    int dy = GLLib.T(this.params[16]) * -3;
                    if (type != 0) {
                        int index = 2;
                        if (type == 7) {
                            index = this.params[30];
                        }
                        // Each draw lowers params[20] by 2 while params[16] lies between 160 and
                        // 224, never below 2, so the trail shortens across frames.
                        if (this.params[16] > 160 && this.params[16] < 224) {
                            this.params[20] -= 2;
                        }
                        if (this.params[20] < 2) {
                            this.params[20] = 2;
                        }
                        // Copies step back along the direction with fading alpha; with params[20]
                        // at 4 the alphas are 128, 96, 64 and 32.
                        for (int intensity = 0; intensity < this.params[20]; intensity++) {
                            sequence.applyAlpha(0, (this.params[20] - intensity) * 128 / this.params[20]);
                            x += dx;
                            y += dy;
                            sequence.drawElementAt(graphics, index, 0, GameWorld.toScreenX(x), GameWorld.toScreenY(y), 0);
                        }
                        // Alpha goes back to 255 so later draws from the same sequence are not
                        // faded.
                        sequence.applyAlpha(0, 255);
                    }
                }
            }
        }
    }

    /**
     * Types not listed get 0.
     */
    private static int getCooldown(int type) {
        switch (type) {
            case 0:
                return 10;
            case 1:
                return 35;
            case 2:
                return 15;
            case 3:
                return 20;
            case 4:
                return 15;
            case 5:
                return 15;
            case 6:
                return 50;
            case 7:
                return 50;
            case 8:
                return 2;
            case 9:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Adds the amount to the static total and to GameWorld, or to neither outside coin modes.
     */
    public static void addCoins(int amount) {
        if (GameWorld.isCoinMode() || GameWorld.isCoinBonusMode()) {
            totalCoins += amount;
            GameWorld.addCoins(amount);
        }
    }

    /**
     * Kinds not listed map to -1.
     */
    private static int mapIconId(int kind) {
        switch (kind) {
            case 0:
                return 209;
            case 4:
                return 210;
            case 8:
                return 211;
            case 12:
                return 212;
            case 16:
                return 213;
            case 20:
                return 214;
            case 24:
                return 215;
            case 28:
                return 216;
            case 32:
                return 217;
            case 39:
                return 218;
            case 43:
                return 219;
            default:
                return -1;
        }
    }

    /**
     * Activates the actor with the given id and, if preserveState, moves it to this actor's
     * position and layer and copies flag 512 either way.
     */
    private boolean transferTo(int target, boolean preserveState) {
        if (target >= 0) {
            Actor actor = GameWorld.findActorById(target);
            if (actor != null) {
                boolean waitForChange = true;
                // A kind 17 target makes the call return false even though it was activated; a
                // negative or unknown id also returns false.
                if (actor.kind == 17) {
                    waitForChange = false;
                }
                actor.activate();
                if (preserveState) {
                    actor.posX = this.posX;
                    actor.posY = this.posY;
                    actor.layer = this.layer;
                    if (hasFlag(512)) {
                        actor.addFlags(512);
                    } else {
                        actor.removeFlags(512);
                    }
                }
                return waitForChange;
            }
            return false;
        }
        return false;
    }

    /**
     * A null candidate counts as targetable; kind 27 also needs a sprite that is inert and
     * finished, kind 22 an inert sprite, and kinds 1, 41, 12, 14 and 39 only inertness, while
     * every other kind is rejected.
     */
    private static boolean isTargetable(Actor candidate) {
        if (candidate == null) {
            return true;
        }
        if (candidate.kind == 27 && candidate.sprite != null) {
            if (Actor.isInert(candidate) && candidate.sprite.isFinished()) {
                return true;
            }
        } else if (candidate.kind == 22 && candidate.sprite != null) {
            if (Actor.isInert(candidate)) {
                return true;
            }
        } else if (candidate.kind == 1) {
            if (Actor.isInert(candidate)) {
                return true;
            }
        } else if (candidate.kind == 41) {
            if (Actor.isInert(candidate)) {
                return true;
            }
        } else if (candidate.kind == 12) {
            if (Actor.isInert(candidate)) {
                return true;
            }
        } else if (candidate.kind == 14) {
            if (Actor.isInert(candidate)) {
                return true;
            }
        } else if (candidate.kind == 39 && Actor.isInert(candidate)) {
            return true;
        }
        return false;
    }

    /**
     * At most one projectile is consumed per call: the first live, overlapping one whose params[0]
     * type is not in the excluded list.
     */
    private boolean attackNearestUnit() {
        updateBounds(0);
        for (int skip = 0; skip < GameWorld.projectileCount; skip++) {
            Actor enemy = GameWorld.projectiles[skip];
            if (enemy != null && enemy.state != 2 && enemy.params[0] != 8 && enemy.params[0] != 5 && enemy.params[0] != 9 && enemy.params[0] != 11 && enemy.params[0] != 28 && enemy.params[0] != 20 && enemy.params[0] != 21 && enemy.params[0] != 22 && enemy.params[0] != 23 && enemy.params[0] != 16 && enemy.params[0] != 7 && enemy.params[0] != 29 && GameWorld.actorOverlaps(enemy, this.attackBox)) {
                if (this.kind == 12) {
                    enemy.params[19] = 2;
                }
                // Base damage is the action cost scaled by params[22] percent, then cut by 30
                // percent per used charge; base 100 with 2 used charges gives 70, then 49.
                int damage = (actionCost(enemy.params[0]) * enemy.params[22]) / 100;
                if (enemy.params[32] > 0) {
                    int remaining = enemy.params[32] - enemy.params[31];
                    for (int reduceStep = 0; reduceStep < remaining; reduceStep++) {
                        damage = (damage * 7) / 10;
                    }
                }
                takeDamage(this, damage, enemy.params[3], enemy.params[4], enemy.params[0], enemy.params[23]);
                // params[31] counts remaining hits, and at zero the projectile goes to state 2,
                // which the scan skips from then on.
                enemy.params[31] = enemy.params[31] - 1;
                if (enemy.params[31] <= 0) {
                    enemy.state = 2;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * When several items name the same next id, the last one scanned becomes that item's prevId.
     */
    public static void linkItemTargets() {
        for (int pass = 0; pass < Actor.itemCount; pass++) {
            if (Actor.items[pass] != null && Actor.items[pass].nextId >= 0) {
                Item linked = findItemById(Actor.items[pass].nextId);
                if (linked != null) {
                    linked.prevId = Actor.items[pass].id;
                }
            }
        }
    }

    private void setCountdown(int value) {
        if (value < 0) {
            value = 0;
        }
        this.params[1] = value;
    }

    /**
     * States without a case only update state and previousState.
     */
    private void changeState(int newState) {
        this.previousState = this.state;
        this.state = newState;
        switch (newState) {
            case 1:
                stopAll();
                playAnimation(0, -1);
                break;
            case 2:
                playAnimation(10, -1);
                break;
            case 3:
                // Entering state 3 sets the flag that stops checkAutoAction from firing again
                // until saveAnimIndex clears it.
                this.params[20] = PlayerUnit.getKills();
                addFlags(536870912);
                this.phase = 1;
                stopAll();
                break;
            case 4:
                playAnimation(25, 1);
                break;
            case 5:
                // State 5 needs moveTarget set, because its coordinates are read right away.
                fillTrail();
                computeStep(this.moveTarget.x, this.moveTarget.y);
                playAnimation(102, -1);
                break;
            case 6:
                this.params[30] = 1;
                playAnimation(102, 1);
                break;
            case 7:
                stopAll();
                playAnimation(147, 1);
                break;
            case 8:
                playAnimation(142, 1);
                break;
            case 9:
                playAnimation(0, -1);
                break;
            case 10:
                playAnimation(97, 1);
                break;
            case 11:
                fillTrail();
                playAnimation(102, 1);
                break;
            case 12:
                playAnimation(107, 1);
                break;
            case 13:
                playAnimation(112, -1);
                break;
            case 14:
                playAnimation(117, 1);
                break;
            case 15:
                stopAll();
                playAnimation(30, 1);
                break;
            case 16:
                // Entering state 16 always zeroes params[1] and restores phase before the final
                // animation.
                setCountdown(0);
                stopAll();
                saveAnimIndex();
                playAnimation(152, 1);
                break;
            case 17:
                this.params[13] = 20;
                break;
            case 18:
                stopAll();
                playAnimation(127, 1);
                // State 18 needs a target, and it stores the start in params 21 and 22, the end in
                // 25 and 26, the midpoint x in 23, and in 24 the smaller y minus 40960.
                this.params[21] = this.posX;
                this.params[22] = this.posY;
                this.params[25] = this.target.posX;
                this.params[26] = this.target.posY;
                this.params[23] = (this.params[21] + this.params[25]) / 2;
                this.params[24] = (this.params[22] < this.params[26] ? this.params[22] : this.params[26]) - 40960;
                this.params[27] = 0;
                this.params[28] = sumCells();
                setWaypoint(this.target.posX, this.target.posY);
                // The spawned actor sits one layer below the target, so it draws under it.
                Actor ally = GameWorld.spawnActor(this.target.posX, this.target.posY, 10, 202);
                if (ally != null) {
                    ally.layer = this.target.layer - 1;
                    break;
                }
                break;
            case 19:
                playAnimation(132, 1);
                break;
            case 20:
                GameWorld.playSound(27);
                GameWorld.startShake(10, 10, 16);
                playAnimation(137, 1);
                break;
            case 21:
                playAnimation(10, -1);
                break;
            case 22:
                playAnimation(45, -1);
                break;
        }
    }
}
