/*
 * Actor holds the state of each world object: a position and velocity in fixed point with 8
 * fraction bits, a kind that selects its behaviour, a params array of numeric slots and the
 * animators that draw it. Static fields hold state shared by every object, such as the draw queue,
 * timers and the build settings. create builds and registers objects. dispatchEntityAction routes
 * a hit from one actor to a per-kind handler (damage, applyHitTick and others), and those handlers
 * lower a health slot in params and switch the target's action. The drawing helpers shift
 * coordinates right by 8 to get pixels and left by 8 to get back to fixed point.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor
{
    static int frameBase;
    private static int[] itemSlots;
    private static boolean historyDirty;
    private static int lastStep;
    public static int selectedIndex;
    private static int[] frameCells;
    private static int groupDepth;
    private static int cursorX;
    private static int cursorY;
    private static int hoverIndex;
    private static int fadeX;
    private static int fadeX2;
    private static int fadeX3;
    private static int ceilingY;
    private static int groundY;
    private static int markX;
    private static int markY;
    private static Actor[][] grid;
    static Actor anchorActor;
    private static int holdTimer;
    static int[][] priorityTable;
    /**
     * Item storage with room for 1000 entries; itemCount tells how many of them are in use.
     */
    public static Item[] items = new Item[1000];
    public static int itemCount = 0;
    private static boolean fadeDone = false;
    private static int queueCount = 0;
    /**
     * Indices into GameWorld.objects; drawQueuedLayers reads only the first queueCount of them.
     */
    private static short[] queueIndex = new short[500];
    private static int[] drawBox = new int[4];
    private static int[][] spriteGrid = new int[30][4];
    static int comboCount = 0;
    private static int effectAngle = 0;
    static int fadeSpeed = 0;
    static int autoTargetTimer = 0;
    static int castDelay = 0;
    public static int buildMode = 0;
    public static int pendingUpgrade = 0;
    public static int activeSpawns = 0;
    private static int critTimer = 0;
    private static int alertTimer = 0;
    private static int debuffTimer = 0;
    private static int debuffSlowPercent = 32;
    private static Actor[] actorList = new Actor[50];
    private static int actorListCount = 0;
    private static int[] costTable = new int[7];
    private static int fadeStep = 0;
    private static int fadeSteps = 10000;
    private static int[] counterValues = new int[20];
    int state;
    int nextState;
    int kind;
    /**
     * World position in fixed point; the code shifts it right by 8 wherever it needs pixels, so
     * 0x1400 is 20 px.
     */
    int posX;
    int posY;
    private int baseX;
    int altitude;
    private int offsetX;
    private int offsetY;
    int velX;
    int velY;
    int forceX;
    int forceY;
    int screenX;
    int screenY;
    private int heightOffset;
    int flags;
    /**
     * Numeric slots for each object. The code here uses 0 and 1 as health, 4, 5 and 7 as direction
     * sectors, 26 to 31 for a planned move, 32 and 17 for a per-kind stat, and 33 as a scale
     * percent.
     */
    int[] params;
    int weaponType;
    Item moveTarget;
    Actor target;
    public Item anchorPoint;
    int[] bounds;
    int[] hitBox;
    private boolean moved;
    private boolean hidden;
    private boolean attacking;
    private boolean attacking2;
    int[] attackOffset;
    /**
     * Passed as the palette when this actor's sprites are drawn.
     */
    private int phase;
    /**
     * drawQueuedLayers compares this value with its layer range; spawnFromCell sets it to 70 on
     * the pickups it spawns.
     */
    int cooldown2;
    SpriteAnimator sprite;
    SpriteAnimator effectAnimation;
    SpriteAnimator armPart;
    SpriteAnimator auxPart;
    MessageBox effect;
    int ownerId;
    ScriptTrack effect2;
    Actor childActor;
    Actor anchor;
    Actor owner;
    Actor linked;
    boolean marked;
    int[] rect = new int[4];
    byte[] animBytes = new byte[13];
    private int assignedSlot = -1;
    private boolean enabled = true;
    private int idleTicks = 0;

    /**
     * Runs only while params[0] is above zero, the actor has no path, state is neither 0 nor 15
     * and active is nonzero. If health reaches zero the actor takes action 15. Otherwise it takes
     * the hurt action 3, except when it is already in states 3 to 14 or the source is 21. For
     * example, params[0]=10, amount 4 and state 1 leave 6 and start action 3.
     */
    private void damage(int amount, int source, int active) {
        if (params[0] > 0 && !hasPath() && 0 != state && 15 != state && 0 != active) {
            params[0] -= amount;
            if (params[0] <= 0) {
                setAction2(15);
            }
            else if (3 != state && 6 != state && 7 != state && 8 != state && 9 != state && 10 != state && 11 != state && 12 != state && 13 != state && 14 != state && source != 21) {
                setAction2(3);
            }
            // Both outcomes end by refreshing the side probes in mode 0.
            refreshSideProbes(0);
        }
    }

    static int bitOr(final int n, final int n2) {
        return n | n2;
    }

    // Reuses the current animator when it already plays this sheet, else makes a new one.
    private SpriteAnimator obtainAnimator(SpriteSheetRenderer sheet, SpriteAnimator current, int anim, int animFlags) {
        SpriteAnimator animator;
        if (current != null && current.getSequence() == sheet) {
            animator = current;
        }
        else {
            animator = new SpriteAnimator(sheet, screenX, screenY);
        }
        // The animation is set only when the animator has finished, so an animation that is still
        // running on a reused animator is not restarted.
        if (animator.isFinished()) {
            animator.setAnimation(anim, animFlags);
        }
        return animator;
    }

    /**
     * Kind 0 builds a PlayerUnit. Kind 2 returns null once GameWorld.unitCount reaches 60, so
     * callers must handle null. Every other kind becomes a plain Actor loaded from the short
     * record.
     */
    public static Actor create(final int n, final short[] a_short) {
        Actor item;
        if (0 == n) {
            item = new PlayerUnit();
            item.loadObject(n, a_short);
            GameWorld.addObject(item);
        } else if (2 == n && GameWorld.unitCount >= 60) {
            item = null;
        } else {
            item = new Actor();
            item.loadObject(n, a_short);
            // Kind 102 is loaded but never added to the world list.
            if (102 != n)
                GameWorld.addObject(item);
        }
        return item;
    }

    /**
     * Spawns a kind 31 object at (n2, n3). Its variant is 3 when b3 is set; otherwise it uses
     * buildMode, and nothing is spawned when buildMode is negative. It then copies flags from the
     * stage, updates the selection and switches the game state.
     */
    public static void showPlacement(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2, final boolean b3, final Actor stage) {
        GameWorld.playSound(17);
        Actor placed = null;
        if (b3) {
            placed = GameWorld.spawnObject(n2, n3, 31, 3);
        }
        else if (Actor.buildMode >= 0) {
            placed = GameWorld.spawnObject(n2, n3, 31, Actor.buildMode);
            if (placed != null) {
                int level;
                // Build mode 0 reads upgrade 25 and mode 1 reads upgrade 26; any other mode counts
                // as level 0.
                switch (Actor.buildMode) {
                    case 0:
                        level = GameWorld.getUpgradeLevel(25);
                        break;
                    case 1:
                        level = GameWorld.getUpgradeLevel(26);
                        break;
                    default:
                        level = 0;
                        break;
                }
                int upgrade;
                // Levels 1, 2 and 3 map to 110, 120 and 130, and every other level maps to 0; for
                // example, level 2 gives the new object params[3] = 120.
                switch (level) {
                    case 1: {
                        upgrade = 110;
                        break;
                    }
                    case 2: {
                        upgrade = 120;
                        break;
                    }
                    case 3: {
                        upgrade = 130;
                        break;
                    }
                    default: {
                        upgrade = 0;
                        break;
                    }
                }
                // pendingUpgrade leaves this branch at 0 in every case: it is 0 when there is no
                // bonus, and it is cleared right after the bonus is copied onto the object.
                Actor.pendingUpgrade = upgrade;
                if (upgrade > 0) {
                    placed.params[3] = Actor.pendingUpgrade;
                    Actor.pendingUpgrade = 0;
                }
            }
        }
        // When no stage is given the player supplies the flags. Flags 1024 and 512 are copied from
        // the source only if it has them, while 2048 is always added.
        final Actor source = (stage == null) ? GameWorld.player : stage;
        if (placed != null) {
            placed.addFlags(2048);
            if (source.hasFlag(1024)) {
                placed.addFlags(1024);
            }
            if (source.hasFlag(512)) {
                placed.addFlags(512);
            }
        }
        GameWorld.selectObject(n4);
        // The selection is cleared only when b is set and the index is negative, after
        // selectObject has already been called with that index.
        if (b && n4 < 0) {
            GameWorld.clearSelection();
        }
        GameWorld.setState(2, 4, 16);
    }

    /**
     * One boolean drives both mirroring and blending. The palette is set through a static method,
     * so it applies to the renderer class as a whole and not just to this sheet.
     */
    private static void applyRender(final SpriteSheetRenderer spriteSheetRenderer, final boolean v0, final int n) {
        if (spriteSheetRenderer != null) {
            spriteSheetRenderer.setMirrored(v0);
            spriteSheetRenderer.setBlending(v0);
            SpriteSheetRenderer.setCurrentPalette(n);
        }
    }

    /**
     * Takes a fixed-point position, asks for the frame rectangle in pixels, and then scales all
     * four entries back to fixed point.
     */
    private static void drawSpriteRect(final SpriteSheetRenderer renderer, final int[] rect, final int anim, final int frame, final int x, final int y, final int flags) {
        renderer.getFrameRect(rect, anim, frame, x >> 8, y >> 8, flags);
        rect[0] <<= 8;
        rect[1] <<= 8;
        rect[2] <<= 8;
        rect[3] <<= 8;
    }

    /**
     * Draws at this actor's screenX and screenY using its phase as the palette; placeSprite below
     * does the same for any position without changing the palette.
     */
    private void applySpriteLayer(final SpriteAnimator spriteAnimator, final int layer) {
        if (spriteAnimator != null) {
            spriteAnimator.setPalette(phase);
            spriteAnimator.drawLayer = layer;
            spriteAnimator.setPosition(screenX, screenY);
            spriteAnimator.draw();
        }
    }

    private static void placeSprite(final SpriteAnimator spriteAnimator, final int spriteScreenX, final int spriteScreenY, final int layer) {
        if (spriteAnimator != null) {
            spriteAnimator.drawLayer = layer;
            spriteAnimator.setPosition(spriteScreenX, spriteScreenY);
            spriteAnimator.draw();
        }
    }

    // Fills rect with the module's box in world space, fixed point (<< 8).
    private void fillSpriteBounds(final SpriteAnimator spriteAnimator, final int anim, final int frame, final int module, int[] rect, final int rectFlags) {
        final int frameIndex = spriteAnimator.getSequence().getFrameIndex(anim, frame);
        // If the frame has no module at that index, rect is left as it was.
        if (spriteAnimator.getSequence().getModuleCount(frameIndex) > module) {
            spriteAnimator.getSequence().getModuleRect(anim, frame, module, rect, rectFlags & 0x7);
            rect[0] += offsetX >> 8;
            rect[1] += offsetY >> 8;
            // For kind 0 with params[33] set to a percent other than 100, the module offset is
            // scaled around the actor. For example, a module x of 10 at 150 becomes 15 plus posX
            // in pixels.
            if (0 == kind && params[33] > 0 && params[33] != 100) {
                rect[0] = rect[0] * params[33] / 100 + (posX >> 8);
                rect[1] = rect[1] * params[33] / 100 + (posY >> 8);
                // For module 2, entries 2 and 3 are left as read from the sheet and are not turned
                // into a far corner.
                if (2 != module) {
                    rect[2] = rect[2] * params[33] / 100 + rect[0];
                    rect[3] = rect[3] * params[33] / 100 + rect[1];
                }
            }
            else {
                // Adds the pixel position and then turns width and height into the far corner, so
                // rect holds x1, y1, x2, y2.
                rect[0] += posX >> 8;
                rect[1] += posY >> 8;
                rect[2] += rect[0];
                rect[3] += rect[1];
            }
            rect[0] <<= 8;
            rect[1] <<= 8;
            rect[2] <<= 8;
            rect[3] <<= 8;
        }
    }

    /**
     * Takes effect only in story, challenge or survival mode. Kinds 1 and 41 store the value in
     * params[32] and kind 22 in params[17]; every other kind is ignored.
     */
    private static void setStatForKind(final Actor actor, final int n) {
        if ((GameWorld.isStoryMode() || GameWorld.isChallengeMode() || GameWorld.isSurvivalMode()) && actor != null) {
            switch (actor.kind) {
                case 1: {
                    actor.params[32] = n;
                    break;
                }
                case 22: {
                    actor.params[17] = n;
                    break;
                }
                case 41: {
                    actor.params[32] = n;
                    break;
                }
            }
        }
    }

    /**
     * Routes a hit from this actor to the target according to the target's kind; n is the amount,
     * n2 the hit type and n5 the active flag. n6 reaches only kind 1, and kinds not listed are
     * ignored.
     */
    private void dispatchEntityAction(final Actor actor, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        switch (actor.kind) {
            case 0: {
                GameWorld.player.onAttack(this, n, n2);
                break;
            }
            case 1: {
                actor.processAction(n, n2, n6, b);
                // Hit types 2 and 3 make a kind 1 target turn toward this attacker. Inert,
                // support, static, siege and ranged targets, and targets in states 40 to 42, do
                // not turn.
                if (2 == n2 || 3 == n2) {
                    if (!isInert(actor) && !actor.isSupportType() && !actor.isStaticType() && !actor.isSiegeType() && !actor.isRangedType() && actor.state != 41 && actor.state != 42 && actor.state != 40) {
                        actor.aimAt(this);
                    }
                }
                break;
            }
            case 22: {
                actor.applyHitTick(n, n2, b);
                break;
            }
            case 14: {
                actor.damage(n, n2, n5);
                break;
            }
            case 12: {
                actor.takeDamage(n, n5);
                break;
            }
            case 11: {
                if (1 == n2 || 2 == n2) {
                    Actor.alertTimer = 48;
                }
                break;
            }
            case 19: {
                // Kind 19 reacts only to a positive amount when its params[0] is 12. Cell 2 or 12
                // plays the effect with false, cells 4 to 8 play it with true, and any other cell
                // does nothing.
                if (n > 0 && 12 == actor.params[0]) {
                    if (2 != actor.getCellX() && 12 != actor.getCellX()) {
                        final int n7 = actor.getCellX();
                        if (12 == actor.params[0] && (4 == n7 || 7 == n7 || 8 == n7 || 5 == n7 || 6 == n7)) {
                            actor.playSpecialEffect(true);
                        }
                        break;
                    }
                    actor.playSpecialEffect(false);
                }
                break;
            }
            case 39: {
                actor.receiveAttack(n3, n4, n, n2, n5);
                break;
            }
            case 41: {
                actor.updateAction(n, n2, b);
                break;
            }
        }
    }

    private void dispatchEntityActionDefault(final Actor actor, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        // Fills in -1 for the extra argument that only kind 1 targets use.
        dispatchEntityAction(actor, n, n2, n3, n4, n5, -1, b);
    }

    /**
     * Returns true when the two bounds rectangles intersect, after refreshing both with
     * updateBounds(1). A null stage or an empty rectangle gives false.
     */
    private boolean sameBoundsAs(final Actor stage) {
        if (stage == null) {
            final boolean valReverifySpawnBounds = false;
            return valReverifySpawnBounds;
        }
        updateBounds(1);
        stage.updateBounds(1);
        final int[] mCarrySlotVisuals = bounds;
        final int[] valPromptSlotContents = stage.bounds;
        if (GameWorld.isEmptyRect(mCarrySlotVisuals) || GameWorld.isEmptyRect(valPromptSlotContents)) {
            return false;
        }
        final boolean valReverifySpawnBounds = GameWorld.rectsIntersect(mCarrySlotVisuals, valPromptSlotContents);
        return valReverifySpawnBounds;
    }

    public static boolean differsIn1024(final Actor stage, final Actor a) {
        // True when exactly one of the two actors carries flag 1024.
        if (stage.hasFlag(1024) && !a.hasFlag(1024) || !stage.hasFlag(1024) && a.hasFlag(1024)) {
            return true;
        }
        return false;
    }

    private boolean isFocusedKind(final int n) {
        // True only when the sprite's sequence id equals n and its animation has finished.
        return sprite.getSequenceId() == n && sprite.isFinished();
    }

    static int clearBits(final int n, final int n2) {
        // Clears the bits of n2 in n; for example, clearBits(7, 2) gives 5.
        return ~n2 & n;
    }

    private static boolean hasBits(final int n, final int n2) {
        return (n & n2) != 0x0;
    }

    private static boolean testFlag(final int n, final int n2) {
        return GameWorld.testFlags(n, n2, GameWorld.flagTable);
    }

    /**
     * Maps sector n (0 to 7) to a 64-wide window of n2 on a 0 to 256 scale, with both ends
     * included. Sector 2 wraps across 0 and 256, and any other sector gives false. For example,
     * sector 5 with 100 is true.
     */
    static boolean inFrameRange(final int n, final int n2) {
        final boolean b = false;
        switch (n) {
            case 0: {
                if (n2 >= 160 && n2 <= 224) {
                    return true;
                }
                break;
            }
            case 1: {
                if (n2 >= 192 && n2 <= 256) {
                    return true;
                }
                break;
            }
            case 2: {
                if ((n2 >= 0 && n2 <= 32) || (n2 >= 224 && n2 <= 256)) {
                    return true;
                }
                break;
            }
            case 3: {
                if (n2 >= 0 && n2 <= 64) {
                    return true;
                }
                break;
            }
            case 4: {
                if (n2 >= 32 && n2 <= 96) {
                    return true;
                }
                break;
            }
            case 5: {
                if (n2 >= 64 && n2 <= 128) {
                    return true;
                }
                break;
            }
            case 6: {
                if (n2 >= 96 && n2 <= 160) {
                    return true;
                }
                break;
            }
            case 7: {
                if (n2 >= 128 && n2 <= 192) {
                    return true;
                }
                break;
            }
        }
        return b;
    }

    /**
     * Checks n2 against a window of plus or minus 64 around the sector's angle, covering both
     * sides of the wrap. For example, a sector angle of 32 rejects 200 because it lies strictly
     * between 96 and 224, but accepts 240.
     */
    static boolean inAngleRange(final int n, final int n2) {
        int n3 = sectorAngle(n);
        if (n3 >= 96 && n3 <= 160) {
            if (n2 >= n3 - 64 && n2 <= n3 + 64) {
                return true;
            }
        }
        else {
            if (n3 <= 64) {
                if (n2 > n3 + 64 && n2 < n3 + 192) {
                    return false;
                }
                return true;
            }
            if (n3 >= 128 && (n2 <= n3 - 192 || n2 >= n3 - 64)) {
                return true;
            }
        }
        return false;
    }

    public static int angleBetween(final int n, final int n2) {
        // Converts the vector's GLLib angle into a direction sector.
        return directionSector(GLLib.angle(n, n2));
    }

    // Fills the reward pool from the kind 17 object's bit mask and spawns one picked reward.
    private boolean spawnFromCell(final int n, final int n2) {
        if (n >= 0) {
            final Actor source = GameWorld.getObject(n);
            if (source != null && 17 == source.kind) {
                GameWorld.clearPool(totalWeight());
                // Bits 0 to 9 of the source slot each enable one reward. An enabled, available
                // reward is added rewardCount times, so a reward with count 2 fills two pool
                // entries.
                for (int i = 0; i < 10; ++i) {
                    if (hasBits(source.params[n2], 1 << i) && isAvailable(i)) {
                        final int count = rewardCount(i);
                        for (int j = 0; j < count; ++j) {
                            GameWorld.addToPool(new Integer(i));
                        }
                    }
                }
                if (GameWorld.poolSize() > 0) {
                    final int n3 = getIconOffset((Integer) GameWorld.pickFromPool());
                    final Actor pickup = spawnPickup(posX, posY, n3);
                    // Flag 512 carries over from this actor to the pickup, which also gets
                    // cooldown2 set to 70.
                    if (pickup != null && hasFlag(512)) {
                        pickup.addFlags(512);
                        pickup.cooldown2 = 70;
                    }
                }
            }
        }
        // Returns false on every path, whether or not a pickup was spawned.
        return false;
    }

    private boolean canStandAt(final int n, final int n2) {
        // Shifts the fixed-point position to pixels for the tile lookup; handleKey decides from
        // the tile what the result is.
        return handleKey(GameWorld.getTileAt(n >> 8, n2 >> 8));
    }

    /**
     * Stores the new sector in params[4] and restarts the current state's action only when the
     * sector changes, so the animation follows the direction without restarting every frame.
     */
    private void updateAimAngle(final int n, final int n2) {
        final int n3 = angleBetween(n - posX, n2 - posY);
        if (params[4] != n3) {
            params[4] = n3;
            setAction(state);
        }
    }

    private static boolean hasBitAt(final int n, final int n2) {
        return (1 << n & n2) != 0x0;
    }

    private void playSecondaryAnimation(final int anim, final int animFlags) {
        playAnimation(animationIndex(anim, 0, params[7]), animFlags);
    }

    /**
     * Same as updateAimAngle, but for the sector in params[7] and the secondary action.
     */
    private void updateSecondaryAngle(final int x, final int y) {
        final int angle = angleBetween(x - posX, y - posY);
        if (params[7] != angle) {
            params[7] = angle;
            setSecondaryAction(state);
        }
    }

    // Stores the start position and the centre of the target tile; with no offset the target is
    // the first tile of type 1 or 12 below the actor.
    private void planMoveToTile(final int dx, final int dy) {
        // params[30] starts at 0 and params[31] records the frame counter when the move begins.
        params[30] = 0;
        params[31] = getFrameCounter();
        params[26] = posX;
        params[27] = posY;
        int tileX;
        int tileY;
        if (dx == 0 && dy == 0) {
            tileX = GLLib.fixedToInt(posX) / 16;
            tileY = GLLib.fixedToInt(posY) / 16;
            int tile;
            // Scans downward one tile at a time; the loop stops only on tile type 1 or 12.
            do {
                tileY++;
                tile = GameWorld.getTileType(tileX, tileY);
                if (tile == 1) {
                    break;
                }
            } while (tile != 12);
        }
        else {
            tileX = GLLib.fixedToInt(posX) / 16 + dx;
            tileY = GLLib.fixedToInt(posY) / 16 + dy;
        }
        // Tiles are 16 px, so the centre is tile*16+8; for example, tile 3 gives 56 px before
        // conversion to fixed point.
        params[28] = GLLib.intToFixed((tileX << 4) + 8);
        params[29] = GLLib.intToFixed((tileY << 4) + 8);
    }

    private static void setMark(final int x, final int y) {
        markX = x;
        markY = y;
    }

    private static Actor spawnEffectAt(final int x, final int y) {
        // Index 0 repeats the kind 41, and indices 2 and 3 hold the position converted from fixed
        // point to pixels. The other entries go to loadObject as given.
        final short[] data = new short[16];
        data[0] = 41;
        data[1] = -1;
        data[2] = (short) GLLib.fixedToInt(x);
        data[3] = (short) GLLib.fixedToInt(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[7] = 400;
        data[11] = -1;
        data[8] = 0;
        data[12] = 0;
        data[9] = 0;
        data[10] = -1;
        data[13] = -1;
        data[14] = -1;
        return create(41, data);
    }

    private void playTertiaryAnimation(final int anim, final int animFlags) {
        playAnimation(animationIndex(anim, 0, params[5]), animFlags);
    }

    /**
     * Same as updateAimAngle, but for the sector in params[5] and the tertiary action.
     */
    private void updateTertiaryAngle(final int x, final int y) {
        final int angle = angleBetween(x - posX, y - posY);
        if (params[5] != angle) {
            params[5] = angle;
            setTertiaryAction(state);
        }
    }

    private void setMoveTarget(final int x, final int y) {
        moveTarget = new Item(x, y);
    }

    /**
     * Each trig result is multiplied by moveSpeed and shifted right by 8, treating the trig values
     * as fixed point with 8 fraction bits.
     */
    private void setVelocityTowards(final int x, final int y) {
        final int angle = GLLib.angle(x - posX, y - posY);
        velX = moveSpeed() * GLLib.cos(angle) >> 8;
        final int speed = moveSpeed();
        velY = GLLib.sin(angle) * speed >> 8;
    }

    public static int lookupPriority(final Actor actor, final int row, final int column) {
        if (actor == null) {
            return -1;
        }
        int category;
        // The category picks the table row. Kind 1 maps elite to 1, heavy to 2, flying to 4 and
        // everything else to 0. Kind 20 maps to 8, kind 41 to 3, and kind 22 maps to 5 in phase
        // zero or two and to 6 otherwise.
        switch (actor.kind) {
            case 1:
                if (actor.isEliteType()) {
                    category = 1;
                    break;
                }
                if (actor.isHeavyType()) {
                    category = 2;
                    break;
                }
                if (actor.isFlyingType()) {
                    category = 4;
                    break;
                }
                if (!actor.isBasicType() && !actor.isLightType() && !actor.isStaticType()) {
                    category = 0;
                    break;
                }
                category = 0;
                break;
            case 20:
                category = 8;
                break;
            case 22:
                category = !actor.isPhaseZero() && !actor.isPhaseTwo() ? 6 : 5;
                break;
            case 41:
                category = 3;
                break;
            default:
                category = 0;
                break;
        }
        // Each row holds 4 columns per entry, so row 2, column 1 reads index 9.
        return priorityTable[category][(row << 2) + column];
    }

    // Draws the queued objects whose layer lies in [minLayer, maxLayer].
    public static void drawQueuedLayers(final int minLayer, final int maxLayer, final int unused, final boolean b) {
        for (int i = 0; i < queueCount; i++) {
            final Actor actor = GameWorld.objects[queueIndex[i]];
            // Skips actors outside the layer range, actors without a sprite and actors that carry
            // flag 1024.
            if (actor.cooldown2 >= minLayer && actor.cooldown2 <= maxLayer && actor.sprite != null && !actor.hasFlag(1024)) {
                final SpriteSheetRenderer sheet = actor.sprite.getSequence();
                final int anim = actor.getCellX();
                // The offsets come from frame 0 of the actor's animation; each axis is negated
                // once for the actor flag and once for the frame flag.
                int offX = sheet.getFrameOffsetX(anim, 0);
                int offY = sheet.getFrameOffsetY(anim, 0);
                if (actor.hasFlag(1)) {
                    offX = -offX;
                }
                if (actor.hasFlag(2)) {
                    offY = -offY;
                }
                sheet.setPalette(actor.phase);
                final int frameFlags = actor.getMap().getFrameFlags(anim, 0);
                if (hasBits(frameFlags, 1)) {
                    offX = -offX;
                }
                final int y = hasBits(frameFlags, 2) ? -offY : offY;
                // The drawn flip combines the low two bits of the frame flags and the actor flags;
                // as with the offsets, both flips together cancel.
                final int flip = (frameFlags ^ actor.flags) & 3;
                // Draws at the pixel position plus the adjusted offsets.
                SpriteAnimator.drawFrame(0, actor.sprite.getSequence(), actor.sprite.getFrame(), offX + (actor.posX >> 8), (actor.posY >> 8) + y, flip, b);
            }
        }
    }

    private void applyHitTick(final int n, final int n2, final boolean b) {
        // Does nothing unless canAct2 allows it.
        if (!canAct2()) {
            return;
        }
        int n3 = n;
        // For hit type 12 the amount is replaced by PlayerUnit.getDeaths(), and the hit is dropped
        // when that count is zero or below.
        if (n2 == 12) {
            checkAutoAction();
            n3 = PlayerUnit.getDeaths();
            if (n3 <= 0) {
                return;
            }
        }
        params[1] -= n3;
        if (params[1] > 0) {
            // A surviving target gets params[12] set to 32.
            params[12] = 32;
            // Hit types 17, 1, 22, 23 and 4 stagger only when random(0, 100) is below 5; every
            // other type always qualifies.
            final boolean b2 = (n2 != 17 && n2 != 1 && n2 != 22 && n2 != 23 && n2 != 4) || GameWorld.random(0, 100) < 5;
            // The stagger action 6 applies only in phase zero, to non-structures without flag
            // 536870912, and not when the actor is already in state 6.
            if (6 != state && isPhaseZero() && !isStructure() && !hasFlag(536870912) && b2) {
                setAction(6);
            }
            // For types 23 and 4 the hit sound plays only on every 16th frame.
            if (isBoxAtTarget(3) && (23 == n2 || 4 == n2) && 0 == GLLib.frameCounter % 16) {
                GameWorld.playSound(16);
            }
        }
        else {
            // On a kill, phase one picks action 26 for type 1 and 20 otherwise. Phases zero and
            // two pick 13 for type 1, 15 for type 24 and 7 otherwise.
            GameWorld.onActorKilled(this, b);
            if (isPhaseOne()) {
                if (1 == n2) {
                    setAction(26);
                }
                else {
                    setAction(20);
                }
            }
            else if (isPhaseZero() || isPhaseTwo()) {
                if (1 == n2) {
                    setAction(13);
                }
                else if (24 == n2) {
                    setAction(15);
                }
                else {
                    setAction(7);
                }
            }
            if (isBoxAtTarget(3)) {
                GameWorld.playSound(30);
            }
        }
        // Type 1 hits refresh the side probes in mode 3, and all other types in mode 0.
        if (n2 == 1) {
            refreshSideProbes(3);
        }
        else {
            refreshSideProbes(0);
        }
    }
}
