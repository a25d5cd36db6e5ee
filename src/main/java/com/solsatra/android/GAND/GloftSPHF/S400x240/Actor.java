/*
 * Holds both the per-actor record (fixed-point position, velocity, a params array whose slots each
 * kind reads differently, sprites, links to other actors) and static state that every actor
 * shares. The static spawn helpers fill a short[] descriptor (kind in slot 0, -1 in slot 1, the
 * position passed through GLLib.Q in slots 2 and 3, then kind-specific values) and hand it to
 * createActor. applyInteraction routes a hit by the victim's kind to that kind's handler, such as
 * applyDamage or takeDamage. The remaining helpers turn directions into angle sectors, lay out
 * sprite rectangles in 8-bit fixed point, and draw sprites at the actor's screen position.
 */
package com.solsatra.android.GAND.GloftSPHF.S400x240;

/**
 * The instance fields describe one actor, while the static fields are shared by all actors, so
 * writing one of them, such as hitFlashTimer or dirX, affects every actor that reads it.
 */
class Actor {
    static int tick;
    private static int[] cells;
    private static boolean suspended;
    private static int holdTimer;
    public static int objectCount;
    private static int[] touchStamps;
    private static int moveCost;
    private static int gridLeft;
    private static int gridTop;
    private static int gridRight;
    private static int gridBottom;
    private static int leftBound;
    private static int rightBound;
    private static int floorY;
    private static int spawnMaxY;
    private static int dirX;
    private static int dirY;
    private static int regionId;
    static int[][] sCostTable;
    private static Actor[][] sGridActors;
    static Actor master;
    /**
     * Preallocated table of 1000 search-node slots shared by all actors; setPathPoint below
     * creates its own node instead of using this table.
     */
    public static SearchNode[] nodes = new SearchNode[1000];
    public static int hitCount = 0;
    private static boolean ready = false;
    private static int activeCount = 0;
    /**
     * The first activeCount entries are indices into GameWorld.actors, and hitActorsInRange walks
     * only those entries.
     */
    private static short[] activeIndices = new short[500];
    private static int[] frameRect = new int[4];
    /**
     * Room for 30 rectangles of 4 ints each.
     */
    private static int[][] pathRects = new int[30][4];
    static int pathCount = 0;
    private static int pathLen = 0;
    private static int pendingDir = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static int scrollSpeed = 0;
    public static int savedIndex = 0;
    public static int pendingExtra = 0;
    public static int pendingBonus = 0;
    private static int waitTimer = 0;
    private static int hitFlashTimer = 0;
    private static int enlargeTimer = 0;
    private static int selectionDist = 32;
    /**
     * Fixed capacity of 50 unit references, with unitCount tracking how many are used.
     */
    private static Actor[] units = new Actor[50];
    private static int unitCount = 0;
    private static int[] perTypeCounts = new int[7];
    private static int currentIndex = 0;
    private static int costLimit = 10000;
    private static int[] positionHistory = new int[20];
    int state;
    int prevState;
    int kind;
    /**
     * posX and posY carry 8 fractional bits: the layout and map lookups shift them right by 8 to
     * get whole units.
     */
    int posX;
    int posY;
    private int cooldown;
    int height;
    private int offsetX;
    private int offsetY;
    int velX;
    int velY;
    int destX;
    int destY;
    int screenX;
    int screenY;
    private int damageMod;
    int flags;
    /**
     * Slot meanings depend on the kind: kind 14 keeps its hit points in params[0], kind 22 in
     * params[1], and kind 0 keeps a percentage scale in params[33].
     */
    int[] params;
    int fixedPriority;
    int[] bounds2;
    int[] hitBounds;
    private boolean collideDown;
    private boolean collideUp;
    private boolean collideLeft;
    private boolean collideRight;
    int[] extraBounds;
    /**
     * Used as the palette index when painting and as the selected cell when drawing layers.
     */
    private int animFrame2;
    /**
     * hitActorsInRange uses this as the actor's layer and filters on it; spawned drops on flag-512
     * terrain get the value 70.
     */
    int cooldown3;
    int loopCount;
    boolean alerted;
    public SearchNode bonus;
    Sprite sprite;
    Sprite altSprite;
    Sprite effectSprite;
    Sprite auxSprite;
    PlayerActor player;
    GameLevel level;
    Actor child;
    Actor target;
    Actor attackTarget;
    Actor follower;
    SearchNode pathNode;
    Actor linkedActor;
    int[] rect = new int[4];
    byte[] tile = new byte[13];
    private int lastAction = -1;
    private boolean active = true;
    private int hitDelta = 0;

    /**
     * Hit handler for kind 14; the hit argument receives the attacker's power from
     * applyInteraction, and a zero value makes the whole call do nothing.
     */
    private void applyDamage(int amount, int attackType, int hit) {
        // Damage applies only while hit points remain, no animator runs, and the state is neither
        // 0 nor 15, so an actor that has already reached state 15 cannot be hit again.
        if (params[0] > 0 && !hasAnimator() && state != 0 && state != 15 && hit != 0) {
            params[0] -= amount;
            // Example: with 10 points, a hit of 4 leaves 6 and switches to action 3 unless the
            // state is 3 or 6 to 14, or the attack type is 21; a hit of 12 leaves -2 and switches
            // to action 15.
            if (params[0] <= 0) {
                setDirectionAction(15);
            } else if (state != 3 && state != 6 && state != 7 && state != 8 && state != 9
                    && state != 10 && state != 11 && state != 12 && state != 13 && state != 14
                    && attackType != 21) {
                setDirectionAction(3);
            }
            // Runs after every hit that got past the guard, whether or not the actor died.
            rollSkill(0);
        }
    }

    // Spawns a kind-15 drop of the given type, unless the current mode forbids that type
    // or two type-0 drops already exist.
    private static Actor spawnMinion(int x, int y, int type) {
        boolean allowed = true;
        // In restricted spawn mode, types 4, 24, 32 and 51 are refused; outside it,
        // basic-drop-limited mode refuses type 0 instead.
        if (GameWorld.isRestrictedSpawnMode()) {
            switch (type) {
                case 4:
                case 24:
                case 32:
                case 51:
                    allowed = false;
                    break;
                default:
                    break;
            }
        } else if (GameWorld.isBasicDropLimited() && type == 0) {
            allowed = false;
        }
        // Counts existing kind-15 actors whose params[0] holds type 0, and stops at the second
        // one, so at most two type-0 drops exist at the same time.
        if (allowed && type == 0) {
            int count = 0;
            for (int i = 0; i < GameWorld.actorCount; i++) {
                Actor other = GameWorld.actors[i];
                if (other.kind == 15 && other.params[0] == type) {
                    count++;
                    if (type == 0 && count >= 2) {
                        allowed = false;
                        break;
                    }
                }
            }
        }
        if (!allowed) {
            return null;
        }
        // Descriptor for a kind-15 drop: slot 4 carries the drop type and slot 7 the frame id
        // derived from that type.
        short[] data = new short[8];
        data[0] = 15;
        data[1] = -1;
        data[2] = (short) GLLib.Q(x);
        data[3] = (short) GLLib.Q(y);
        data[4] = (short) type;
        data[7] = (short) getFrameId(type);
        data[5] = 0;
        data[6] = 20;
        Actor created = createActor(15, data);
        if (GameWorld.isDropFlagMode()) {
            created.addFlags(4);
        }
        // A drop whose center lands on terrain 12 gets flag 512 and layer 70, the same pair that
        // collectDrops copies from a flag-512 dropper.
        if (created.updateCenterTerrain() == 12) {
            created.addFlags(512);
            created.cooldown3 = 70;
        }
        return created;
    }

    /**
     * Builds a kind-22 descriptor; type 1 plays sound 60 and gets 1 in slot 7, while every other
     * type gets 50.
     */
    private static Actor spawnCompanion(int x, int y, int type) {
        if (type == 1) {
            GameWorld.playSound(60);
        }
        short[] data = new short[20];
        data[0] = 22;
        data[1] = -1;
        data[2] = (short) GLLib.Q(x);
        data[3] = (short) GLLib.Q(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[9] = 0;
        if (type == 1) {
            data[7] = 1;
        } else {
            data[7] = 50;
        }
        data[8] = 0;
        data[10] = -1;
        data[12] = (short) type;
        data[14] = -1;
        data[15] = -1;
        data[13] = -1;
        data[11] = -1;
        // Slot 17 receives a random value from GameWorld.randomRange(16, 48), so companions of the
        // same type differ in it.
        data[17] = (short) GameWorld.randomRange(16, 48);
        data[18] = -1;
        return createActor(22, data);
    }

    /**
     * Builds a kind-12 prop with a random 0 to 7 value in slot 9 and the type in slot 10, then
     * runs initSpawned on the created actor before returning it.
     */
    public static Actor spawnProp(int x, int y, int type) {
        short[] data = new short[15];
        data[0] = 12;
        data[1] = -1;
        data[2] = (short) GLLib.Q(x);
        data[3] = (short) GLLib.Q(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[7] = 0;
        data[8] = 1000;
        data[9] = (short) GameWorld.randomRange(0, 7);
        data[10] = (short) type;
        // The condition holds only for type 1, which gets 32 and 48 in slots 11 and 12; type 0 and
        // every other type get 64 and 32.
        if (type != 0 && type == 1) {
            data[11] = 32;
            data[12] = 48;
        } else {
            data[11] = 64;
            data[12] = 32;
        }
        data[13] = -1;
        data[14] = 1;
        Actor created = createActor(12, data);
        created.initSpawned();
        return created;
    }

    // Spawns a kind-1 actor of the given type at a tile position.
    public static Actor spawnPickup(int x, int y, int type) {
        short[] data = new short[23];
        data[0] = 1;
        data[1] = -1;
        data[2] = (short) GLLib.Q(x);
        data[3] = (short) GLLib.Q(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[9] = 0;
        // Slot 7 is 40 for type 2, 50 for type 5 and 60 otherwise, and battle mode then overrides
        // it to 10 for all types.
        if (type == 2) {
            data[7] = 40;
        } else if (type == 5) {
            data[7] = 50;
        } else {
            data[7] = 60;
        }
        if (GameWorld.isBattleMode()) {
            data[7] = 10;
        }
        data[11] = -1;
        data[8] = 0;
        data[12] = (short) type;
        data[14] = -1;
        data[15] = -1;
        data[10] = -1;
        data[13] = -1;
        data[16] = -1;
        data[18] = 1;
        data[19] = 0;
        data[20] = (short) GameWorld.randomRange(16, 48);
        data[21] = 0;
        data[22] = -1;
        return createActor(1, data);
    }

    static int orFlags(int left, int right) {
        return left | right;
    }

    /**
     * Reuse the given sprite if it already wraps {@code sheet}, otherwise create a fresh one at the
     * current screen position; if it has finished, restart it on {@code seq}.
     */
    private Sprite ensureSprite(SpriteSheet sheet, Sprite existing, int seq, int param) {
        Sprite result;
        // The sheet is compared by reference, so an existing sprite on a different sheet is
        // replaced rather than switched.
        if (existing != null && existing.getSprite() == sheet) {
            result = existing;
        } else {
            result = new Sprite(sheet, screenX, screenY);
        }
        // The sequence restarts only when the sprite reports it has finished, so a running
        // animation on a reused sprite is left alone.
        if (result.isFinished()) {
            result.setSequence(seq, param);
        }
        return result;
    }

    /**
     * Spawns a kind-31 actor at the given tile, copies the layer flags of {@code fallback} (or the hero)
     * onto it and selects {@code slot}.
     */
    public static void placeUnit(int unusedArg, int tileX, int tileY, int slot, boolean useStock, boolean unusedFlag,
                                 boolean forceStock, Actor fallback) {
        GameWorld.playSound(17);
        Actor picked = null;
        // forceStock always spawns variant 3; otherwise a negative savedIndex spawns nothing, and
        // the flags and bonus steps are skipped.
        if (forceStock) {
            picked = GameWorld.spawnActor(tileX, tileY, 31, 3);
        } else if (savedIndex >= 0) {
            picked = GameWorld.spawnActor(tileX, tileY, 31, savedIndex);
            if (picked != null) {
                // Map the saved index to a rank variable, then the rank to a bonus value.
                int rank = switch (savedIndex) {
                    case 0 -> GameWorld.getVariable(25);
                    case 1 -> GameWorld.getVariable(26);
                    default -> 0;
                };
                pendingExtra = switch (rank) {
                    case 1 -> 110;
                    case 2 -> 120;
                    case 3 -> 130;
                    default -> 0;
                };
                if (pendingExtra > 0) {
                    picked.params[3] = pendingExtra;
                    pendingExtra = 0;
                }
            }
        }
        // The flag source is the given actor or the hero; its flags 1024 and 512 are copied onto
        // the new unit, and flag 2048 is always added to it.
        Actor source = (fallback != null) ? fallback : GameWorld.hero;
        if (picked != null) {
            picked.addFlags(2048);
            if (source.hasFlag(1024)) {
                picked.addFlags(1024);
            }
            if (source.hasFlag(512)) {
                picked.addFlags(512);
            }
        }
        // Slot selection and the transition run even when no unit was spawned.
        GameWorld.selectSlot(slot);
        if (useStock && slot < 0) {
            GameWorld.resetSelection();
        }
        GameWorld.startTransition(2, 4, 16);
    }

    /**
     * Set the draw flag on {@code sheet}, if there is one.
     */
    private static void applyFlip(SpriteSheet sheet, boolean flip) {
        if (sheet != null) {
            sheet.setDrawFlag(flip);
        }
    }

    /**
     * Fill {@code rect} (4 ints, fixed-point <<8) with the rectangle of the given {@code SpriteSheet} cell.
     */
    private static void fillFrameRect(SpriteSheet sheet, int[] rect, int x, int y, int w, int h, int mode) {
        // The width and height lose their 8 fractional bits before the cell call, and the returned
        // rectangle is shifted back up so callers get fixed-point values.
        sheet.drawCellTransformed(rect, x, y, w >> 8, h >> 8, mode);
        rect[0] <<= 8;
        rect[1] <<= 8;
        rect[2] <<= 8;
        rect[3] <<= 8;
    }

    /**
     * Paint the sprite at the actor's screen position with the actor's palette and the given flags.
     */
    private void placeSprite(Sprite spr, int flagBits) {
        if (spr != null) {
            // The palette is set before the position and the paint, so the sprite is drawn with
            // this actor's palette index.
            spr.setPaletteIndex(animFrame2);
            spr.flags = flagBits;
            spr.setPosition(screenX, screenY);
            spr.paint();
        }
    }

    /**
     * One-shot draw at a fixed screen position: set flags and position, then paint.
     */
    private static void placeSpriteAt(Sprite spr, int x, int y, int flagBits) {
        if (spr != null) {
            spr.flags = flagBits;
            spr.setPosition(x, y);
            spr.paint();
        }
    }

    /**
     * Fill the 4-int rect for one sprite part: add the actor's offset and world position and, for kind 0
     * with a scale in params[33], scale the rect by that percentage.
     */
    private void layoutSpriteParts(Sprite spr, int cellX, int cellY, int threshold, int[] out, int mode) {
        int cell = spr.getSprite().cellIndexOf(cellX, cellY);
        // When the cell has no more than threshold parts, out is left untouched, so callers keep
        // whatever it held before.
        if (spr.getSprite().itemPrefixCount(cell) > threshold) {
            spr.getSprite().getPartRect(cellX, cellY, threshold, out, mode & 7);
            out[0] += offsetX >> 8;
            out[1] += offsetY >> 8;
            // The offset is added before scaling, so it is scaled too. Example: params[33] = 50,
            // out[0] = 20 and posX >> 8 = 100 give 20 * 50 / 100 + 100 = 110.
            if (kind == 0 && params[33] > 0 && params[33] != 100) {
                out[0] = out[0] * params[33] / 100 + (posX >> 8);
                out[1] = out[1] * params[33] / 100 + (posY >> 8);
                // For threshold 2, out[2] and out[3] keep their raw part values; for other
                // thresholds the scaled size is turned into end coordinates.
                if (threshold != 2) {
                    out[2] = out[2] * params[33] / 100 + out[0];
                    out[3] = out[3] * params[33] / 100 + out[1];
                }
            } else {
                out[0] += posX >> 8;
                out[1] += posY >> 8;
                // The part rect gives a size, so adding the already-placed start turns width and
                // height into right and bottom edges.
                out[2] += out[0];
                out[3] += out[1];
            }
            // The finished rectangle is converted back to 8 fractional bits to match the actor
            // positions.
            out[0] <<= 8;
            out[1] <<= 8;
            out[2] <<= 8;
            out[3] <<= 8;
        }
    }

    /**
     * Store {@code value} in the attribute slot that matches the actor's kind, in the modes that use it.
     */
    private static void setAttributeFor(Actor other, int value) {
        // Only team, versus and coop modes store the value; kinds 1 and 41 use params[32], kind 22
        // uses params[17], and any other kind is ignored.
        if ((GameWorld.isTeamMode() || GameWorld.isVersusMode() || GameWorld.isCoopMode()) && other != null) {
            switch (other.kind) {
                case 1:
                    other.params[32] = value;
                    break;
                case 22:
                    other.params[17] = value;
                    break;
                case 41:
                    other.params[32] = value;
                    break;
                default:
                    break;
            }
        }
    }

    // Apply the kind-dispatched effect of a hit to `other`.
    private void applyInteraction(Actor other, int amount, int action, int x, int y, int power, int extra,
                                  boolean flag) {
        switch (other.kind) {
            case 0:
                // A kind-0 target is always handled through GameWorld.hero rather than through
                // other itself.
                GameWorld.hero.onHitBy(this, amount, action);
                break;
            case 1:
                // Every kind-1 hit updates the state first; a launch then follows only for actions
                // 2 and 3, and only if none of the listed blocks apply and the state is not 40, 41
                // or 42.
                other.updateState(amount, action, extra, flag);
                if (action != 2 && action != 3 || isDisabled(other) || other.isLaunchBlocked()
                        || other.hasBlockedFlags() || other.isLaunchResistant() || other.isCategoryThreeActive()
                        || other.state == 41 || other.state == 42 || other.state == 40) {
                    break;
                }
                other.launchToward(this);
                break;
            case 11:
                if (action != 1 && action != 2) {
                    break;
                }
                // Actions 1 and 2 set the shared flash timer to 48, which affects every actor that
                // reads hitFlashTimer.
                hitFlashTimer = 48;
                break;
            case 12:
                other.absorbDamage(amount, power);
                break;
            case 14:
                // power is passed as applyDamage's hit argument, so a zero power leaves kind 14
                // unharmed.
                other.applyDamage(amount, action, power);
                break;
            case 19:
                // Kind 19 reacts only to positive damage while params[0] is 12: cells 2 and 12 run
                // executeAction(false), cells 4 to 8 run executeAction(true), and other cells do
                // nothing.
                if (amount > 0 && other.params[0] == 12) {
                    if (other.getCellX() != 2 && other.getCellX() != 12) {
                        int cell = other.getCellX();
                        if (other.params[0] == 12
                                && (cell == 4 || cell == 7 || cell == 8 || cell == 5 || cell == 6)) {
                            other.executeAction(true);
                        }
                        break;
                    }
                    other.executeAction(false);
                }
                break;
            case 22:
                other.takeDamage(amount, action, flag);
                break;
            case 39:
                other.onHitAt(x, y, amount, action, power);
                break;
            case 41:
                other.tickState(amount, action, flag);
                break;
            default:
                break;
        }
    }

    private void applyInteractionDefault(Actor other, int amount, int action, int x, int y, int power, boolean flag) {
        // Same dispatch with -1 passed as extra.
        applyInteraction(other, amount, action, x, y, power, -1, flag);
    }

    private boolean sharesPositionKey(Actor other) {
        if (other == null) {
            return false;
        }
        // Both bounds are refreshed first so the overlap test never compares stale rectangles; if
        // either rectangle is empty, the result is false.
        updateBounds(1);
        other.updateBounds(1);
        int[] ownBounds = bounds2;
        int[] otherBounds = other.bounds2;
        if (GameWorld.isEmptyRect(ownBounds) || GameWorld.isEmptyRect(otherBounds)) {
            return false;
        }
        return GameWorld.rectsOverlap(ownBounds, otherBounds);
    }

    // True when exactly one of the two actors has flag 1024 set.
    public static boolean differsInFlag1024(Actor first, Actor second) {
        return (first.hasFlag(1024) && !second.hasFlag(1024))
                || (!first.hasFlag(1024) && second.hasFlag(1024));
    }

    private boolean isSpriteState(int s) {
        // Needs a non-null sprite; the result is true only when the given sequence is playing and
        // has finished.
        return sprite.getSequence() == s && sprite.isFinished();
    }

    static int clearBits(int bits, int mask) {
        return bits & ~mask;
    }

    private static boolean hasBits(int bits, int mask) {
        return (bits & mask) != 0;
    }

    private static boolean matchesMask(int value, int mask) {
        // The test is made against the shared GameWorld.activeMask.
        return GameWorld.matchesFlags(value, mask, GameWorld.activeMask);
    }

    /**
     * Angles wrap at 256; each sector is a 64-wide window, the windows step by 32, and sector 2
     * wraps around 0, so a boundary angle such as 32 lies in sectors 2, 3 and 4.
     */
    static boolean inAngleRange(int sector, int angle) {
        switch (sector) {
            case 0:
                return angle >= 160 && angle <= 224;
            case 1:
                return angle >= 192 && angle <= 256;
            case 2:
                return (angle >= 0 && angle <= 32) || (angle >= 224 && angle <= 256);
            case 3:
                return angle >= 0 && angle <= 64;
            case 4:
                return angle >= 32 && angle <= 96;
            case 5:
                return angle >= 64 && angle <= 128;
            case 6:
                return angle >= 96 && angle <= 160;
            case 7:
                return angle >= 128 && angle <= 192;
            default:
                return false;
        }
    }

    static boolean withinArc(int dir, int angle) {
        // The direction's center angle sets a window of plus or minus 64.
        int center = angleForDir(dir);
        if (center >= 96 && center <= 160) {
            if (angle < center - 64) {
                return false;
            }
            return angle <= center + 64;
        }
        // Example: center 32 rejects 97 to 223, leaving 0 to 96 and 224 to 256 as the wrapped
        // window.
        if (center <= 64) {
            if (angle > center + 64 && angle < center + 192) {
                return false;
            }
            return true;
        }
        // Example: center 192 accepts angle 0 or any angle from 128 up, which is 192 plus or minus
        // 64 wrapped at 256.
        return center >= 128 && (angle <= center - 192 || angle >= center - 64);
    }

    public static int angleBetween(int dx, int dy) {
        // GLLib.B gives the raw angle of the offset, and dirFromAngle turns it into the direction
        // value that the params slots store.
        return dirFromAngle(GLLib.B(dx, dy));
    }

    // Fills the drop pool from the bits of the found kind-17 actor's params[slot], then
    // spawns one drop picked from the pool at this actor's position.
    private boolean collectDrops(int id, int slot) {
        if (id >= 0) {
            Actor drop = GameWorld.findActor(id);
            if (drop != null && drop.kind == 17) {
                int cdTotal = computeCdTotal();
                // The pool is reset on every call, so entries from earlier calls never carry over.
                GameWorld.resetDropPool(cdTotal);
                // Only the low 10 bits are read. Each set bit that passes checkCondition adds
                // lookupHeight(bit) copies, so a bit with height 3 has three entries against one
                // for a bit with height 1.
                for (int bit = 0; bit < 10; bit++) {
                    if (hasBits(drop.params[slot], 1 << bit) && checkCondition(bit)) {
                        int count = lookupHeight(bit);
                        for (int k = 0; k < count; k++) {
                            GameWorld.addToDropPool(new Integer(bit));
                        }
                    }
                }
                if (GameWorld.dropPoolSize() > 0) {
                    // The picked entry is a bit index, and lookupWidth maps it to the drop type
                    // passed to spawnMinion.
                    int width = lookupWidth((Integer) GameWorld.pickFromDropPool());
                    Actor spawned = spawnMinion(posX, posY, width);
                    // A flag-512 dropper passes flag 512 and layer 70 on to its drop; spawnMinion
                    // may return null when the drop is not allowed.
                    if (spawned != null && hasFlag(512)) {
                        spawned.addFlags(512);
                        spawned.cooldown3 = 70;
                    }
                }
            }
        }
        // The result is false on every path, so callers cannot use it to tell whether a drop
        // spawned.
        return false;
    }

    // Reads the map cell at the given fixed-point position and checks it.
    private boolean canStandAt(int x, int y) {
        // Shifting by 8 drops the fractional bits before the map lookup.
        return applyStateChange(GameWorld.readMapCell(x >> 8, y >> 8));
    }

    private void updateAimAngle(int x, int y) {
        int angle = angleBetween(x - posX, y - posY);
        // The move action restarts only when the direction actually changes, so calling this every
        // frame toward a fixed point does not restart it each time.
        if (params[4] != angle) {
            params[4] = angle;
            startMoveAction(state);
        }
    }

    private static boolean testBit(int bit, int mask) {
        return (mask & (1 << bit)) != 0;
    }

    // Adjust the direction stored in params[7], then send the state.
    private void rotateByAttr7(int delta, int extra) {
        int dir = nudgeAroundObstacle(delta, 0, params[7]);
        sendState(dir, extra);
    }

    private void updateAngle7(int x, int y) {
        int angle = angleBetween(x - posX, y - posY);
        // As with params[4], setAction runs only when the stored direction changes.
        if (params[7] != angle) {
            params[7] = angle;
            setAction(state);
        }
    }

    // Stores sumTileRow() in params[31], the position in params[26]/[27] and the center of the
    // target tile in params[28]/[29]. With dx == 0 && dy == 0 the target tile is the first tile
    // of type 1 or 12 below the actor; otherwise the actor's tile offset by dx/dy.
    private void locateSpawnPoint(int dx, int dy) {
        // params[30] is cleared on every call.
        params[30] = 0;
        int row = sumTileRow();
        params[31] = row;
        int px = posX;
        params[26] = px;
        int py = posY;
        params[27] = py;
        int tileX;
        int tileY;
        if (dx == 0 && dy == 0) {
            tileX = GLLib.Q(posX) / 16;
            tileY = GLLib.Q(posY) / 16;
            int tile;
            // The downward scan stops only on tile type 1 or 12, so the column below the actor
            // must contain one.
            do {
                tileY++;
                tile = GameWorld.getTileType(tileX, tileY);
                if (tile == 1) {
                    break;
                }
            } while (tile != 12);
        } else {
            tileX = GLLib.Q(posX) / 16 + dx;
            tileY = GLLib.Q(posY) / 16 + dy;
        }
        // Tiles are 16 units wide, so (tile << 4) + 8 is the tile center; for example, tileX 5
        // gives 88 before GLLib.P is applied.
        int snapX = GLLib.P((tileX << 4) + 8);
        params[28] = snapX;
        int snapY = GLLib.P((tileY << 4) + 8);
        params[29] = snapY;
    }

    private static void setTouchPoint(int x, int y) {
        // These are static fields, so the last call made by any actor wins.
        dirX = x;
        dirY = y;
    }

    // Adjust the direction stored in params[5], then send the state.
    private void rotateByAttr5(int delta, int extra) {
        int dir = nudgeAroundObstacle(delta, 0, params[5]);
        sendState(dir, extra);
    }

    private void updateAngle5(int x, int y) {
        int angle = angleBetween(x - posX, y - posY);
        if (params[5] != angle) {
            params[5] = angle;
            setState3(state);
        }
    }

    private void setPathPoint(int x, int y) {
        // Each call allocates a new node rather than taking a slot from the shared nodes table.
        pathNode = new SearchNode(x, y);
    }

    // Sets the velocity toward the given point.
    private void aimVelocityAt(int x, int y) {
        // Each axis multiplies the speed from setTimerForState by the GLLib.U or GLLib.T value for
        // the angle and drops 8 fractional bits.
        int angle = GLLib.B(x - posX, y - posY);
        velX = setTimerForState() * GLLib.U(angle) >> 8;
        int speed = setTimerForState();
        velY = GLLib.T(angle) * speed >> 8;
    }

    // Looks up the cost table row for the actor's category at column (x * 4 + y).
    public static int lookupCost(Actor other, int x, int y) {
        if (other == null) {
            return -1;
        }
        int index;
        // Picks the cost-table row from the kind; for kind 1 the category tests run in order, so
        // an actor that is both category two and category five uses row 1.
        switch (other.kind) {
            case 1:
                if (other.isCategoryTwo()) {
                    index = 1;
                } else if (other.isCategoryFive()) {
                    index = 2;
                } else if (other.isCategoryFour()) {
                    index = 4;
                } else if (other.isCategoryZeroActive() || other.isCategoryOneActive() || other.hasBlockedFlags()) {
                    index = 0;
                } else {
                    index = 0;
                }
                break;
            case 20:
                index = 8;
                break;
            case 22:
                // Kind 22 uses row 5 when dead or critical and row 6 otherwise; kind 20 uses row
                // 8, so the table needs at least nine rows.
                index = (other.isDead() || other.isCritical()) ? 5 : 6;
                break;
            case 41:
                index = 3;
                break;
            default:
                index = 0;
                break;
        }
        // The column is x * 4 + y, so y must stay within 0 to 3 for columns to be distinct; for
        // example, x 2 and y 1 select column 9.
        return sCostTable[index][(x << 2) + y];
    }

    // Draws every active actor whose layer lies in [minCooldown, maxCooldown].
    public static void hitActorsInRange(int minCooldown, int maxCooldown, int unusedArg, boolean flag) {
        for (int i = 0; i < activeCount; i++) {
            Actor actor = GameWorld.actors[activeIndices[i]];
            // Actors outside the layer range, actors without a sprite and actors with flag 1024
            // are skipped; unusedArg plays no part.
            if (actor.cooldown3 < minCooldown || actor.cooldown3 > maxCooldown
                    || actor.sprite == null || actor.hasFlag(1024)) {
                continue;
            }
            SpriteSheet sheet = actor.sprite.getSprite();
            int cell = actor.getCellX();
            int offX = sheet.cellOffsetX(cell, 0);
            int offY = sheet.cellOffsetY(cell, 0);
            // Actor flags 1 and 2 mirror the cell offset horizontally and vertically before the
            // cell's own transform is applied.
            if (actor.hasFlag(1)) {
                offX = -offX;
            }
            if (actor.hasFlag(2)) {
                offY = -offY;
            }
            sheet.selectCell(actor.animFrame2);
            int transform = actor.getTileLayer().cellTransform(cell, 0);
            // Example: actor flag 1 with transform bit 1 negates offX twice, leaving it unchanged,
            // and draw-flag bit 0 becomes 1 XOR 1 = 0.
            if (hasBits(transform, 1)) {
                offX = -offX;
            }
            int dy = hasBits(transform, 2) ? -offY : offY;
            // As with the offsets, a flip set on both sides cancels in the draw flags.
            int drawFlags = (transform ^ actor.flags) & 3;
            Sprite.drawLayer(0, actor.sprite.getSprite(), actor.sprite.getFrameId(),
                    offX + (actor.posX >> 8), (actor.posY >> 8) + dy, drawFlags, flag);
        }
    }

    private void takeDamage(int amount, int action, boolean flag) {
        // Damage applies only while isIdleAndFree holds; otherwise the hit is ignored entirely,
        // skill roll included.
        if (isIdleAndFree()) {
            // Action 12 takes its amount from the damage buffer instead.
            if (action == 12) {
                tryAutoAction();
                // A zero or negative buffered amount ends the hit with no further effect.
                amount = DamageBuffer.getAmount();
                if (amount <= 0) {
                    return;
                }
            }
            int remaining = params[1] - amount;
            params[1] = remaining;
            if (params[1] > 0) {
                // params[12] is set to 32 on each hit the actor survives.
                params[12] = 32;
                // Actions 17, 1, 22, 23 and 4 only stagger with a 5% chance.
                boolean special = action == 17 || action == 1 || action == 22
                        || action == 23 || action == 4;
                // randomRange(0, 100) < 5 gives the special actions their small chance, while all
                // other actions always pass.
                boolean stagger = !special || GameWorld.randomRange(0, 100) < 5;
                // Action 6 starts only when the state is not already 6, isDead() reports true, the
                // actor is not a special type, and flag 536870912 is clear.
                if (state != 6 && isDead() && !isSpecialType()
                        && !hasFlag(536870912) && stagger) {
                    startMoveAction(6);
                }
                // The hurt sound plays only when GLLib.wV is a multiple of 16, which limits how
                // often it repeats.
                if (hasPathTo(3) && (action == 23 || action == 4) && GLLib.wV % 16 == 0) {
                    GameWorld.playSound(16);
                }
            } else {
                // The kill is reported before the death action is chosen; low health picks 26 or
                // 20, otherwise a dead or critical actor picks 13, 15 or 7 for actions 1, 24 or
                // any other.
                GameWorld.onActorKilled(this, flag);
                if (isLowHealth()) {
                    if (action == 1) {
                        startMoveAction(26);
                    } else {
                        startMoveAction(20);
                    }
                } else if (isDead() || isCritical()) {
                    if (action == 1) {
                        startMoveAction(13);
                    } else if (action == 24) {
                        startMoveAction(15);
                    } else {
                        startMoveAction(7);
                    }
                }
                if (hasPathTo(3)) {
                    GameWorld.playSound(30);
                }
            }
            // Runs on both the survive and the kill path: action 1 rolls skill 3, and every other
            // action rolls skill 0.
            if (action == 1) {
                rollSkill(3);
            } else {
                rollSkill(0);
            }
        }
    }
}
