/*
 * Actor state and its static registries. Each actor keeps a position, a velocity, a params array
 * used as loosely typed slots, a flags word and one or two sprites. scanTargets and
 * attackFirstEnemy find overlapping targets or projectiles and pass hits on. tickState subtracts
 * damage from params[1] and moves the actor through setState3, which fills the per-state params
 * and picks the animation. Bounds must be refreshed with updateBounds before any overlap test
 * here. The static activeIndices list is reset with clearSortedCount, ordered by sortByPriority
 * and then scanned by refreshTargets.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.graphics.Graphics;

// This file excerpts part of the Actor class: the state machine, targeting, movement and
// drawing code for game actors. The members it relies on are declared in other parts:
//   private SpriteEngine buildSprite(TileMapRenderer renderer, SpriteEngine base, int x, int y)
//   public static void placeUnit(int x, int y, int w, int h, boolean a, boolean b, boolean c, Actor owner)
//   private static void applyFlip(TileMapRenderer renderer, boolean flip)
//   private static void fillFrameRect(TileMapRenderer renderer, int[] rect, int a, int b, int c, int d, int e)
//   private void placeSprite(SpriteEngine sprite, int flags)
//   private static void placeSpriteAt(SpriteEngine sprite, int x, int y, int flags)
//   private void layoutSpriteParts(SpriteEngine sprite, int x, int y, int z, int[] parts, int count)
//   private static void setAttributeFor(Actor actor, int attr)
//   private static boolean hasBits(int value, int mask)
//   static boolean withinArc(int a, int b)
//   private void rotateByAttr5(int a, int b)
//   private void setPathPoint(int x, int y)
//   private void computeVelocity(int x, int y)
//   public static int lookupCost(Actor actor, int a, int b)
//   public static void hitActorsInRange(int x, int y, int range, boolean force)
//   private void takeDamage(int amount, int kind, boolean force)
//   private void loadFromData(int kind, short[] data)
//   public static void drawBanner(Graphics g, int index)
//   private void queueHit(Actor actor, int a, int b, int c, int d, int e)
//   private boolean hasClearLine(int a, int b, int c, int d, int e)
//   static boolean isDisabled(Actor actor)
//   private void startMoveAction(int dir)
//   public static boolean isFlyingType(int kind)
//   private boolean hasPathTo(int index)
//   static int getSkillCost(int kind)
//   static int tileOffsetY(int index)
//   private void rollSkill(int index)
//   public static int findUnitIndex(int index)
//   static boolean isClassFive(int kind)
//   private void updateState(int a, int b, int c, boolean force)
//   private void followTarget(Actor actor)
//   private static boolean isHigherPriority(Actor a, Actor b)
//   private boolean isTargetable()
//   private void nudgePlayer()
//   public static int nextId()
//   public static SearchNode findTemplate(int id)
//   private void updateMovement3()
//   private void fillHistory()
//   private static boolean canShowPanel()
//   private static boolean isPanelOpen()
//   static String formatPlaceholder(String text, String value)
//   private boolean moveDirect(int x, int y, int z)
//   private void setDirectionFrame(int a, int b, int c)
//   final void addFlags(int flags)
//   final void clearFlags(int flags)
//   final boolean hasFlag(int flag)
//   public final void setAction(int action)
//   final void updateBounds(int index)
//   final int getCellX()
//   final int getCellY()
//   final void setLayer(int layer)
//   final int getCellSize()
//   final boolean isTargetReady()
//   final boolean applyStateChange(int state)
//   public final void clearVelocity()
//   final void applyVelocity()
//   final boolean canAct()
//   final void updateTimers()
//   final void saveScreenPos()
//   public final void updateTerrainSamples()
//   final int sumTileRow()
//   public final boolean isIdleAndFree()
//   public final void checkAggro()
//   public final boolean isInteractable()
//   public final boolean canStartAttack()
//   public final boolean canBeTargeted()
//   public final void launchToward(Actor target)
//   public final void paintHealthBar(Graphics g)
//   void runLogic(boolean force)
class Actor {
    public static final int TYPE_POTION = 2;

    Actor target2;
    int kind;
    /**
     * Counter zeroed by resetSelection; nothing else in this part reads or writes it.
     */
    private static int pathCount;
    /**
     * Per-cell values indexed by GameWorld.mapActor.params[0] in tickState; while this is null
     * that lookup yields -1.
     */
    private static int[] cellFlags;
    private static int activeCount;
    /**
     * Indices into GameWorld.actorTable; only the first activeCount entries are meaningful, and
     * the static initializer sizes the array to 500.
     */
    private static short[] activeIndices;
    public static SearchNode[] pickups;
    public static int objectCount;
    int state;
    int prevState2;
    private int animFrame2;
    int cooldown3;
    int posX;
    int posY;
    private int drawOffsetX;
    private int drawOffsetY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    private int heightOffset;
    int[] bounds2;
    int[] altBounds;
    int[] params;
    int flags;
    boolean alerted;
    SpriteEngine sprite;
    SpriteEngine altSprite;
    /**
     * Direction keys passed to applyStateChange by tryMove: entries 0 to 3 when bounds2 is
     * non-empty, entries 9 to 12 when it is empty.
     */
    byte[] directionKeys = new byte[13];
    ScriptRunner effect2;
    SearchNode pathNode;

    /**
     * Maps the attack types that have a frame to ids 209 to 219; any other value, such as 1 or 36,
     * returns -1, so callers must check for it.
     */
    private static int getFrameId(int attackType) {
        switch (attackType) {
            case 0: return 209;
            case 4: return 210;
            case 8: return 211;
            case 12: return 212;
            case 16: return 213;
            case 20: return 214;
            case 24: return 215;
            case 28: return 216;
            case 32: return 217;
            case 39: return 218;
            case 43: return 219;
            default: return -1;
        }
    }

    /**
     * Shift binds looser than +, so this is (left + right) >> 1, an arithmetic shift that floors:
     * bounds 10 and 21 give 31 >> 1 = 15, and -3 with 0 gives -2.
     */
    static int centerX(int[] bounds) {
        return bounds[0] + bounds[2] >> 1;
    }

    /**
     * Type 0 always builds a PlayerActor and registers it. Other types build a plain Actor, except
     * that a potion is refused with a null return once GameWorld.projectileCount reaches 60. Type
     * 102 is loaded but never registered, so only the caller holds it.
     */
    public static Actor createActor(int type, short[] data) {
        Actor unit;
        if (type == 0) {
            unit = new PlayerActor();
            unit.loadFromData(type, data);
            GameWorld.registerActor(unit);
            return unit;
        }
        if (type != TYPE_POTION || GameWorld.projectileCount < 60) {
            unit = new Actor();
            unit.loadFromData(type, data);
            if (type != 102) {
                GameWorld.registerActor(unit);
            }
        } else {
            unit = null;
        }
        return unit;
    }

    /**
     * Hits every target whose box overlaps this actor's altBounds. Bit 1 of friendlyFlags allows
     * the player, bit 2 allows kind 11, and bit 4 allows flying kinds and kind 12. A targetMask of
     * 2 or 3 skips the bothCanCross check, and 12 also switches to the special-target pool and
     * drops the overlap test.
     */
    private void scanTargets(int attackType, int targetMask, int friendlyFlags, boolean pierce) {
        // Index 0 refreshes altBounds; the emptiness check and every overlap test below depend on
        // it.
        updateBounds(0);
        if (!GameWorld.isBoxEmpty(altBounds)) {
            // The player is tested apart from the pool and goes through attackWith, not
            // applyAttack, so the pierce argument never reaches it.
            if (hasBits(friendlyFlags, 1) && (bothCanCross(GameWorld.player, this) || targetMask == 2 || targetMask == 3) && GameWorld.overlaps(altBounds, GameWorld.player.bounds2)) {
                attackWith(GameWorld.player, attackType, targetMask, GameWorld.player.posX - posX, GameWorld.player.posY - posY, -1);
            }
            int count = GameWorld.targetCount;
            Actor[] pool = GameWorld.targets;
            if (targetMask == 12) {
                count = GameWorld.specialTargetCount;
                pool = GameWorld.specialTargets;
            }

            int dmg = attackType;
            for (int i = 0; i < count; i++) {
                Actor enemy = pool[i];
                // Kind 39 only counts while it can act, lacks flag 64, sits in state 0, is
                // targetable and has bit 2048 of params[4]. The last clause lets a bit-4 scan hit
                // kind 12 only when this actor can start an attack.
                if ((bothCanCross(enemy, this) || targetMask == 12 || targetMask == 2 || targetMask == 3)
                        && !isDisabled(enemy)
                        && (enemy.kind == 0
                        || enemy.kind == 19
                        || enemy.kind == 1
                        || enemy.kind == 22
                        || enemy.kind == 41
                        || enemy.kind == 11
                        || enemy.kind == 12
                        || (enemy.kind == 39 && enemy.canAct() && !enemy.hasFlag(64)
                                && enemy.state == 0 && enemy.isTargetable() && (enemy.params[4] & 2048) != 0))
                        && (hasBits(friendlyFlags, 1) || enemy.kind != 0)
                        && (hasBits(friendlyFlags, 2) || enemy.kind != 11)
                        && (hasBits(friendlyFlags, 4) || (!isFlyingType(enemy.kind) && enemy.kind != 12))
                        && (!hasBits(friendlyFlags, 4) || enemy.kind != 12 || canStartAttack())) {
                    // Reset on every pass, because the previous enemy may have left a reduced
                    // value behind.
                    dmg = attackType;
                    // Flying targets under mask 1 take a tenth, by integer division: 75 becomes 7
                    // and anything under 10 becomes 0.
                    if (isFlyingType(enemy.kind) && targetMask == 1) {
                        dmg = attackType / 10;
                    }
                    int[] enemyBox = null;
                    // Kinds 11 and 39 are matched by their altBounds from updateBounds(0); all
                    // other kinds use bounds2 from updateBounds(1), so the index must match the
                    // box read.
                    if (enemy.kind == 11 || enemy.kind == 39) {
                        enemy.updateBounds(0);
                        enemyBox = enemy.altBounds;
                    } else {
                        enemy.updateBounds(1);
                        enemyBox = enemy.bounds2;
                    }
                    if (targetMask == 12 || GameWorld.overlaps(altBounds, enemyBox)) {
                        applyAttack(enemy, dmg, targetMask, enemy.posX - posX, enemy.posY - posY, -1, pierce);
                    }
                }
            }
        }
    }

    /**
     * Applies dmg to this actor. type selects the guard checks, whether the cell-flag check runs,
     * and the skill rolled at the end. direct is passed on to GameWorld.onActorKilled.
     */
    private void tickState(int dmg, int type, boolean direct) {
        if (type == 12 && canShowPanel()) {
            return;
        }
        // Type 23 is refused only while a panel is open and the actor is in neither state 21 nor
        // 22; every other type is refused when the actor cannot be targeted.
        if (type == 23 ? (isPanelOpen() && state != 22 && state != 21) : !canBeTargeted()) {
            return;
        }

        boolean handled = false;
        // These types skip the cell-flag check below.
        if (type == 17 || type == 19 || type == 18 || type == 1 || type == 2
                || type == 3 || type == 4 || type == 24 || type == 12) {
            handled = true;
            if (type == 12) {
                tryAutoAction();
                // For type 12 the incoming dmg is discarded and replaced by the saved value; a
                // value of zero or below means no hit at all.
                dmg = PlayerActor.getSavedY();
                if (dmg <= 0) {
                    return;
                }
            }
        }

        if (!handled) {
            int tile = -1;
            if (cellFlags != null) {
                tile = cellFlags[GameWorld.mapActor.params[0]];
            }
            // A zero cell forces the hit-reaction state 7 unless the actor is in state 3 or 7. A
            // non-zero cell (including -1 when cellFlags is null) makes states 5 and 6 immune.
            if (tile == 0) {
                if (canBeTargeted() && state != 3 && state != 7) {
                    setState3(7);
                    if (state == 5 || state == 6) {
                        params[15] = 192;
                    }
                }
            } else if (state == 5 || state == 6) {
                return;
            }
        }

        // params[1] holds hit points; setDistance stores the result clamped at 0, so 10 hp hit for
        // 25 is stored as 0.
        int hp = params[1] - dmg;
        setDistance(hp);
        if (hp <= 0) {
            GameWorld.onActorKilled(this, direct);
            // Read before setState3(16) overwrites state, so the state at death still decides
            // these reactions.
            if (state == 13) {
                GameWorld.player.setDirectionNoSync(params[5]);
                GameWorld.player.setState(131);
                nudgePlayer();
            } else if (state == 3) {
                animFrame2 = params[6];
            }
            setState3(16);
            if (hasPathTo(3)) {
                GameWorld.playSound(28);
            }
        } else {
            if (type == 23) {
                if (isPanelOpen()) {
                    setState3(22);
                    params[34] = 3;
                }
            } else if (type == 20) {
                // The listed states keep their state; only states 1, 2, 8, 9 and values outside 0
                // to 22 are pushed into state 15.
                if (state == 0 || state == 3 || state == 4 || state == 5 || state == 6
                        || state == 7 || state == 10 || state == 11 || state == 12
                        || state == 13 || state == 14 || state == 16 || state == 17
                        || state == 15 || state == 19 || state == 20 || state == 18
                        || state == 21 || state == 22) {
                    // leave state as-is
                } else {
                    setState3(15);
                }
            }

            // The frame counter test plays the sound on at most one frame in 16 while hits keep
            // arriving.
            if (hasPathTo(3) && (type == 23 || type == 4) && GLLib.frameCounter % 16 == 0) {
                GameWorld.playSound(16);
            }
        }

        // Runs on every hit that got past the early returns, including a killing hit.
        if (type == 1) {
            rollSkill(3);
        } else if (type == 23) {
            rollSkill(2);
        } else {
            rollSkill(0);
        }
    }

    /**
     * Draws a trail of copies of frame 2, or frame params[30] for action 7, stepping back from the
     * source point along angle params[16]. params[20] holds the length. Action 28 draws a beam
     * instead, and actions 0, 3, 4 and 5 draw nothing.
     */
    private void drawTrail(Graphics g, int sourceX, int sourceY, int actionType) {
        if (altSprite == null) {
            return;
        }
        TileMapRenderer renderer = altSprite.getSprite();
        if (actionType == 3 || actionType == 4 || actionType == 5) {
            return;
        }
        if (actionType == 28) {
            saveScreenPos();
            int burst = params[20];
            // The beam ends params[20] units from the saved screen position along angle
            // params[16], converted back from fixed point.
            int dx = screenX + GLLib.fromFixed(GLLib.cos(params[16]) * burst);
            int dy = screenY + GLLib.fromFixed(burst * GLLib.sin(params[16]));
            GameWorld.drawBeam(g, GameWorld.randomRange(2, 3), screenX, screenY, dx, dy, 16777215, 75, 40);
            return;
        }

        int stepX = GLLib.cos(params[16]) * -3;
        int stepY = GLLib.sin(params[16]) * -3;
        if (actionType == 0) {
            return;
        }

        int frame = 2;
        if (actionType == 7) {
            frame = params[30];
        }

        // For angles strictly between 160 and 224 the stored length shrinks by 2 each call. The
        // clamp below keeps it at 2 or more, so a trail never has fewer than two copies.
        if (params[16] > 160 && params[16] < 224) {
            params[20] -= 2;
        }
        if (params[20] < 2) {
            params[20] = 2;
        }

        int drawX = sourceX;
        int drawY = sourceY;
        // Each copy steps by -3 times the cosine and sine, so copies run opposite the facing
        // direction in world units before being mapped to the screen.
        for (int i = 0; i < params[20]; i++) {
            drawX += stepX;
            drawY += stepY;
            renderer.drawItemAt(g, frame, 0, GameWorld.toScreenX(drawX), GameWorld.toScreenY(drawY), 0);
        }
    }

    /**
     * Looks up the actor at targetIdx, refreshes its timers and, if force is set, copies this
     * actor's position, cooldown3 and flag 512 onto it. The result is true unless the target is
     * kind 17, whatever force is. A negative index or an empty slot returns false.
     */
    private boolean transferTo(int targetIdx, boolean force) {
        if (targetIdx < 0) {
            return false;
        }
        Actor target = GameWorld.actorAt(targetIdx);
        if (target == null) {
            return false;
        }
        boolean requiresLanding = target.kind != 17;
        target.updateTimers();
        if (force) {
            target.posX = posX;
            target.posY = posY;
            target.cooldown3 = cooldown3;
            // Flag 512 is mirrored both ways, so the target ends up with exactly this actor's
            // setting.
            if (hasFlag(512)) {
                target.addFlags(512);
            } else {
                target.clearFlags(512);
            }
        }
        return requiresLanding;
    }

    /**
     * Treats null as finished. Kinds 1, 12, 14, 39 and 41 are finished once disabled, kind 22 only
     * if it also has a sprite, and kind 27 needs a sprite whose animation has ended as well.
     */
    private static boolean isTerminal(Actor a) {
        if (a == null) {
            return true;
        }
        if (a.kind == 27 && a.sprite != null) {
            return isDisabled(a) && a.sprite.isFinished();
        }
        if (a.kind == 22 && a.sprite != null) {
            return isDisabled(a);
        }
        if (a.kind == 1) {
            return isDisabled(a);
        }
        if (a.kind == 41) {
            return isDisabled(a);
        }
        if (a.kind == 12) {
            return isDisabled(a);
        }
        if (a.kind == 14) {
            return isDisabled(a);
        }
        if (a.kind == 39) {
            return isDisabled(a);
        }
        // Every other kind, and kinds 22 and 27 without a sprite, never count as finished.
        return false;
    }

    /**
     * Flag 16384 on either side allows interaction even when bothCanCross refuses.
     */
    public static boolean canInteract(Actor attacker, Actor defender) {
        return bothCanCross(attacker, defender)
                || attacker.hasFlag(16384)
                || defender.hasFlag(16384);
    }

    static void clearSortedCount() {
        activeCount = 0;
    }

    /**
     * Bubble sort over the first activeCount entries. A pair moves when isHigherPriority(left,
     * right) holds, so such a left actor sinks toward the end. With 0 or 1 entries no pass runs.
     */
    static void sortByPriority() {
        short[] arr = activeIndices;
        int n = activeCount;
        for (int i = 0; i < n - 1; i++) {
            boolean swapped = true;
            for (int j = 0; j < n - 1 - i; j++) {
                short left = arr[j];
                short right = arr[j + 1];
                if (isHigherPriority(GameWorld.actorTable[left], GameWorld.actorTable[right])) {
                    arr[j] = (short) right;
                    arr[j + 1] = (short) left;
                    swapped = false;
                }
            }
            // Set to false by any swap, so a pass with no swaps means the list is sorted and the
            // sort stops early.
            if (swapped) {
                return;
            }
        }
    }

    /**
     * Clears the alerted mark on sorted actors that have a sprite and lack flag 1024, or on all
     * such actors when forceRefresh is set. Returns whether any actor was cleared.
     */
    public static boolean refreshTargets() {
        boolean updated = false;
        for (int i = 0; i < activeCount; i++) {
            Actor a = GameWorld.actorTable[activeIndices[i]];
            if (a.sprite != null && !a.hasFlag(1024) && (a.alerted || GameWorld.forceRefresh)) {
                a.alerted = false;
                updated = true;
            }
        }
        // Reset on every call, so one forced refresh covers exactly one pass.
        GameWorld.forceRefresh = false;
        return updated;
    }

    /**
     * Moves by the current velocity, then undoes the move on each axis whose direction key is
     * refused. A blocked X leaves the Y move in place, so the actor slides along the wall.
     * Velocity itself is left unchanged.
     */
    private boolean tryMove() {
        int oldX = posX;
        int oldY = posY;
        applyVelocity();

        boolean west = false;
        boolean east = false;
        boolean north = false;
        boolean south = false;
        updateTerrainSamples();

        // An empty bounds2 selects the alternate key set 9 to 12; the west, north, east, south
        // order maps to entries 10, 9, 11, 12 there and 0, 1, 2, 3 otherwise.
        if (GameWorld.isBoxEmpty(bounds2)) {
            west = velX < 0 && !applyStateChange(directionKeys[10]);
            east = velX > 0 && !applyStateChange(directionKeys[11]);
            north = velY < 0 && !applyStateChange(directionKeys[9]);
            south = velY > 0 && !applyStateChange(directionKeys[12]);
        } else {
            west = velX < 0 && !applyStateChange(directionKeys[0]);
            east = velX > 0 && !applyStateChange(directionKeys[2]);
            north = velY < 0 && !applyStateChange(directionKeys[1]);
            south = velY > 0 && !applyStateChange(directionKeys[3]);
        }

        if (west || east) {
            posX = oldX;
        }
        if (north || south) {
            posY = oldY;
        }

        // True when any axis was blocked, even if the actor still moved on the other axis.
        return west || east || north || south;
    }

    private int findTargetIndex() {
        // Without target2, the player is the reference actor.
        Actor t = target2 != null ? target2 : GameWorld.player;
        return directionTo(t, 0, 0);
    }

    /**
     * Hits this actor with the first live projectile inside its altBounds and stops there, so at
     * most one projectile lands per call. Returns whether one did.
     */
    private boolean attackFirstEnemy() {
        updateBounds(0);

        for (int i = 0; i < GameWorld.projectileCount; i++) {
            Actor b = GameWorld.projectiles[i];
            // Projectiles in state 2 are spent, and the listed params[0] types never hit through
            // this path.
            if (b == null || b.state == 2
                    || b.params[0] == 8
                    || b.params[0] == 5
                    || b.params[0] == 9
                    || b.params[0] == 11
                    || b.params[0] == 28
                    || b.params[0] == 20
                    || b.params[0] == 21
                    || b.params[0] == 22
                    || b.params[0] == 23
                    || b.params[0] == 16
                    || b.params[0] == 7
                    || b.params[0] == 29
                    || !GameWorld.isInside(b, altBounds)) {
                continue;
            }

            // Kind 12 writes 2 into params[19] of the projectile before the hit is queued.
            if (kind == 12) {
                b.params[19] = 2;
            }

            // Base damage is the skill cost scaled by params[22] percent: cost 50 at 120 gives 60.
            int dmg = getSkillCost(b.params[0]) * b.params[22] / 100;
            // params[32] is the projectile's hit budget and params[31] what is left. Each hit
            // already spent cuts damage to 70%, so a budget of 3 with 1 left turns 60 into 42 and
            // then 29.
            if (b.params[32] > 0) {
                int hits = b.params[32] - b.params[31];
                for (int h = 0; h < hits; h++) {
                    dmg = dmg * 7 / 10;
                }
            }
            queueHit(this, dmg, b.params[3], b.params[4], b.params[0], b.params[23]);
            // Once the budget runs out the projectile is marked state 2 and is skipped on later
            // scans.
            b.params[31]--;
            if (b.params[31] <= 0) {
                b.state = 2;
            }
            return true;
        }
        return false;
    }

    /**
     * For each pickup with a parentX of 0 or more, finds the template with that id and writes the
     * pickup's id into its parentY. If several pickups name the same parent, the last one in the
     * array wins.
     */
    public static void linkPickups() {
        for (int i = 0; i < objectCount; i++) {
            if (pickups[i] != null && pickups[i].parentX >= 0) {
                SearchNode parent = findTemplate(pickups[i].parentX);
                if (parent != null) {
                    parent.parentY = pickups[i].id;
                }
            }
        }
    }

    /**
     * Writes params[1] with negatives clamped to 0.
     */
    private void setDistance(int v) {
        params[1] = v < 0 ? 0 : v;
    }

    /**
     * Enters newState and runs its setup. Most states only choose an animation through
     * rotateByAttr5; some also clear velocity or set params.
     */
    private void setState3(int newState) {
        // The outgoing state is kept before the switch, so setup code and later logic can see
        // where the actor came from.
        prevState2 = state;
        state = newState;

        switch (newState) {
            case 17:
                params[13] = 20;
                break;
            case 9:
                rotateByAttr5(0, -1);
                break;
            case 5:
                fillHistory();
                // State 5 needs a non-null pathNode, since its coordinates set the velocity.
                computeVelocity(pathNode.x, pathNode.y);
                rotateByAttr5(102, -1);
                break;
            case 7:
                clearVelocity();
                rotateByAttr5(147, 1);
                break;
            case 8:
                rotateByAttr5(142, 1);
                break;
            case 11:
                fillHistory();
                rotateByAttr5(102, 1);
                break;
            case 3:
                // Entering state 3 sets flag 536870912, which blocks tryAutoAction until state 16
                // runs saveTarget and clears it.
                params[20] = PlayerActor.getSavedX();
                addFlags(536870912);
                animFrame2 = 1;
                clearVelocity();
                break;
            case 6:
                params[30] = 1;
                rotateByAttr5(102, 1);
                break;
            case 15:
                clearVelocity();
                rotateByAttr5(30, 1);
                break;
            case 16:
                setDistance(0);
                clearVelocity();
                saveTarget();
                rotateByAttr5(152, 1);
                break;
            case 21:
                rotateByAttr5(10, -1);
                break;
            case 2:
                rotateByAttr5(10, -1);
                break;
            case 22:
                rotateByAttr5(45, -1);
                break;
            case 1:
                clearVelocity();
                rotateByAttr5(0, -1);
                break;
            case 20:
                GameWorld.playSound(27);
                GameWorld.shakeScreen(10, 10, 16);
                rotateByAttr5(137, 1);
                break;
            case 4:
                rotateByAttr5(25, 1);
                break;
            case 12:
                rotateByAttr5(107, 1);
                break;
            case 18:
                clearVelocity();
                rotateByAttr5(127, 1);
                // State 18 needs a non-null target2. It stores the start in params 21 and 22, the
                // end in params 25 and 26, and the midpoint X in params 23. A jump from Y 0 to Y
                // 8192 peaks at Y -40960.
                params[21] = posX;
                params[22] = posY;
                params[25] = target2.posX;
                params[26] = target2.posY;
                params[23] = (params[21] + params[25]) / 2;
                // Arc peak: above the higher of the two end points
                params[24] = (params[22] < params[26] ? params[22] : params[26]) - 40960;
                params[27] = 0;
                params[28] = sumTileRow();
                setPathPoint(target2.posX, target2.posY);
                // A marker is spawned at the landing point with a cooldown3 one below the
                // target's; if spawning fails the jump still goes ahead.
                Actor marker = GameWorld.spawnActor(target2.posX, target2.posY, 10, 202);
                if (marker != null) {
                    marker.cooldown3 = target2.cooldown3 - 1;
                }
                break;
            case 14:
                rotateByAttr5(117, 1);
                break;
            case 10:
                rotateByAttr5(97, 1);
                break;
            case 13:
                rotateByAttr5(112, -1);
                break;
            case 19:
                rotateByAttr5(132, 1);
                break;
        }
    }

    /**
     * Fixed table for types 0 to 9; unlisted types give 0, the same as type 2, so callers cannot
     * tell them apart.
     */
    private static int lookupWidth(int type) {
        switch (type) {
            case 0: return 4;
            case 1: return 24;
            case 2: return 0;
            case 3: return 16;
            case 4: return 32;
            case 5: return 51;
            case 6: return 59;
            case 7: return 63;
            case 8: return 71;
            case 9: return 67;
            default: return 0;
        }
    }

    /**
     * Same indexing as lookupWidth; unlisted types give 0.
     */
    private static int lookupHeight(int type) {
        switch (type) {
            case 0: return 10;
            case 1: return 35;
            case 2: return 15;
            case 3: return 20;
            case 4: return 15;
            case 5: return 15;
            case 6: return 50;
            case 7: return 50;
            case 8: return 2;
            case 9: return 2;
            default: return 0;
        }
    }

    /**
     * Tests inventory slot groups of four (0 to 3, 4 to 7, 8 to 11, 16 to 19) for any filled slot,
     * or the player's modes and world pause. Unknown types pass.
     */
    private static boolean checkCondition(int type) {
        switch (type) {
            case 0:
                return GameWorld.player.findSlotIndex(0) != -1 || GameWorld.player.findSlotIndex(1) != -1
                        || GameWorld.player.findSlotIndex(2) != -1 || GameWorld.player.findSlotIndex(3) != -1;
            case 1:
                return GameWorld.player.findSlotIndex(4) != -1 || GameWorld.player.findSlotIndex(5) != -1
                        || GameWorld.player.findSlotIndex(6) != -1 || GameWorld.player.findSlotIndex(7) != -1;
            case 2:
                return !GameWorld.isBlocked() && !GameWorld.isPaused();
            case 3:
                return GameWorld.player.isModeA();
            case 4:
                return GameWorld.player.findSlotIndex(8) != -1 || GameWorld.player.findSlotIndex(9) != -1
                        || GameWorld.player.findSlotIndex(10) != -1 || GameWorld.player.findSlotIndex(11) != -1;
            case 5:
                return GameWorld.player.findSlotIndex(16) != -1 || GameWorld.player.findSlotIndex(17) != -1
                        || GameWorld.player.findSlotIndex(18) != -1 || GameWorld.player.findSlotIndex(19) != -1;
            case 6:
                return GameWorld.player.isModeB();
            case 7:
                return GameWorld.player.isModeC();
            default:
                return true;
        }
    }

    /**
     * Copies the current frame's offset into drawOffsetX and drawOffsetY, scaled by 256. Bit 0 of
     * flags negates X and bit 1 negates Y. A negative cell or frame index leaves the old offsets
     * in place.
     */
    private void updatePathOffset() {
        if (getCellX() < 0 || clampFrameIndex() < 0) {
            return;
        }
        // Frame index = first frame of the cell's animation plus the clamped frame within it.
        int index = sprite.getSprite().frameStart[getCellX()] + clampFrameIndex();
        drawOffsetX = sprite.getSprite().frameOffsetX(index) << 8;
        if ((flags & 1) != 0) {
            drawOffsetX = -drawOffsetX;
        }
        drawOffsetY = sprite.getSprite().frameOffsetY(index) << 8;
        if ((flags & 2) != 0) {
            drawOffsetY = -drawOffsetY;
        }
    }

    /**
     * Caps the frame at the last valid one: frame 7 in a 5-frame cell gives 4. Negative frames
     * pass through unchanged.
     */
    private int clampFrameIndex() {
        int frame = getCellY();
        return frame < getCellSize() ? frame : getCellSize() - 1;
    }

    /**
     * Draws the main sprite at the screen position, raised by heightOffset. Sprites drawn with
     * GameWorld.sprites[5] always use palette 0; others use animFrame2.
     */
    private void syncAnimator() {
        if (sprite != null) {
            if (GameWorld.sprites[5] == sprite.getSprite()) {
                sprite.setPaletteIndex(0);
            } else {
                sprite.setPaletteIndex(animFrame2);
            }
            sprite.setPosition(screenX, screenY - heightOffset);
            sprite.paint();
        }
    }

    /**
     * Advances the attached effect by one frame time. Returns true whenever an effect was present,
     * including on the frame it finishes and is dropped.
     */
    private boolean updateBehavior() {
        if (effect2 != null) {
            effect2.update(GLLib.frameTime);
            if (effect2.isFinished()) {
                effect2 = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Kinds 1, 22 and 41 react by themselves when hit by type 12, each only when not already
     * marked by flag 536870912. Kind 41 also refuses in states 3, 12, 13 and 14.
     */
    private void tryAutoAction() {
        boolean acted = false;
        switch (kind) {
            case 1:
                acted = !hasFlag(536870912) && isInteractable();
                break;
            case 22:
                acted = !hasFlag(536870912) && isIdleAndFree();
                break;
            case 41:
                acted = !hasFlag(536870912) && canBeTargeted() && state != 12
                        && state != 13 && state != 14 && state != 3;
                break;
        }
        if (acted) {
            switch (kind) {
                case 22:
                    startMoveAction(10);
                    break;
                case 1:
                    setAction(20);
                    break;
                case 41:
                    setState3(3);
                    break;
            }
        }
    }

    /**
     * Stores a per-kind param in animFrame2 (params 1, 21 or 6 for kinds 1, 22 and 41) and always
     * clears flag 536870912, which lets tryAutoAction fire again.
     */
    private void saveTarget() {
        switch (kind) {
            case 1: animFrame2 = params[1]; break;
            case 22: animFrame2 = params[21]; break;
            case 41: animFrame2 = params[6]; break;
        }
        clearFlags(536870912);
    }

    static void resetSelection() {
        pathCount = 0;
    }

    /**
     * Zeroes all 500 entries, not just the active ones, then resets the count.
     */
    static void clearSortedList() {
        int i = 0;
        while (i < activeIndices.length) {
            activeIndices[i] = 0;
            i++;
        }
        activeCount = 0;
    }

    /**
     * Same floor average as centerX: Y 5 and 8 give 6.
     */
    static int centerY(int[] bounds) {
        return bounds[1] + bounds[3] >> 1;
    }

    static {
        // Fixed sizes: up to 1000 pickups and 500 sorted actor indices.
        pickups = new SearchNode[1000];
        objectCount = 0;
        activeCount = 0;
        activeIndices = new short[500];
    }

    /**
     * Formats milliseconds as minutes and seconds with two-digit padding; without compact it adds
     * hundredths. For example, 83456 gives 01 : 23 . 45. Minutes of 100 or more are printed in
     * full, and negative input prints every part as 00.
     */
    public static String formatTime(int millis, boolean compact) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        String out = minutes <= 0 ? "00" : (minutes < 10 ? new StringBuffer().append("0").append(Integer.toString(minutes)).toString() : Integer.toString(minutes));
        String prefix = new StringBuffer().append(out).append(" : ").toString();
        int seconds = totalSeconds % 60;
        String res = seconds <= 0 ? new StringBuffer().append(prefix).append("00").toString() : (seconds < 10 ? new StringBuffer().append(prefix).append("0").append(Integer.toString(seconds)).toString() : new StringBuffer().append(prefix).append(Integer.toString(seconds)).toString());
        if (!compact) {
            res = new StringBuffer().append(res).append(" . ").toString();
            // Hundredths come from the last two digits of millis / 10, so 83456 yields 8345 % 100
            // = 45.
            int hundredths = (millis / 10) % 100;
            res = hundredths <= 0 ? new StringBuffer().append(res).append("00").toString() : (hundredths < 10 ? new StringBuffer().append(res).append("0").append(Integer.toString(hundredths)).toString() : new StringBuffer().append(res).append(Integer.toString(hundredths)).toString());
        }
        return res;
    }
}
