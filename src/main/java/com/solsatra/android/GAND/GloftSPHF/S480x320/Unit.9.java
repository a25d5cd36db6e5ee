package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * Game actor driven by several update routines. The same attrs slot means different things in
 * different routines: attrs[4] is a countdown in updateAi and updateBehavior, but the full-health
 * reference in updateHealthTier.
 */
class Unit {
    private static int attackFlag;
    static int freezeTimer;
    int state;
    int kind;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int flags;
    int[] bounds = new int[4];
    int[] attrs;
    int[] hitBox;
    TileMapManager sprite;
    int[] bounds2;
    int[] targetPos;
    int age;
    Unit target;
    Unit target2;
    Unit creator;
    Unit companion;
    /**
     * Loops scan only the first currentLevel slots of this table and skip null slots, so
     * currentLevel must never exceed 1000.
     */
    public static MapCell[] entries = new MapCell[1000];
    public static int currentLevel = 0;
    /**
     * Goes up when a unit spawns its child in state 1 or leaves state 9, and down when a unit
     * finishes in state 3 with attrs[5] == 2 or an idle unit finishes in state 7. State 9 only
     * proceeds while it is 0.
     */
    public static int spawnCounter;
    MapCell pathNode;
    ScriptTrack effect;
    TileMapManager altSprite;

    public static boolean isAttackActive() {
        return Unit.attackFlag == 1;
    }

    public static void clearFreeze() {
        Unit.freezeTimer = 0;
    }

    private static boolean isFreezeActive() {
        return (Unit.freezeTimer > 0);
    }

    public static void tickFreeze() {
        if (isFreezeActive() && Unit.freezeTimer < 0) {
            Unit.freezeTimer = 0;
        }
    }

    private boolean isPatrolMode() {
        return (this.attrs[3] == 1);
    }

    private boolean isCarrierMode() {
        return (this.attrs[3] == 2);
    }

    private boolean isGuardMode() {
        return (this.attrs[3] == 3);
    }

    /**
     * Roles 1 to 3 are bits 1, 2 and 4 of attrs[9], so any combination can be set at once.
     */
    private boolean hasRole1() {
        return hasBit(this.attrs[9], 1);
    }

    private boolean hasRole2() {
        return hasBit(this.attrs[9], 2);
    }

    private boolean hasRole3() {
        return hasBit(this.attrs[9], 4);
    }

    private boolean hasNearbyTarget() {
        // Only level types 0, 2, 4, 5, 6, 7, 8 and 10 are checked; every other type reports no
        // target.
        if (GameEngine.getLevelType(GameEngine.levelIndex) != 0 && GameEngine.getLevelType(GameEngine.levelIndex) != 6 && GameEngine.getLevelType(GameEngine.levelIndex) != 7 && GameEngine.getLevelType(GameEngine.levelIndex) != 2 && GameEngine.getLevelType(GameEngine.levelIndex) != 4 && GameEngine.getLevelType(GameEngine.levelIndex) != 5 && GameEngine.getLevelType(GameEngine.levelIndex) != 10 && GameEngine.getLevelType(GameEngine.levelIndex) != 8) {
            return false;
        }
        for (int i = 0; i < Unit.currentLevel; i++) {
            final MapCell mapCell = Unit.entries[i];
            // A hit is any type-2 cell that target2 can reach from its own position; this unit's
            // position plays no part.
            if (mapCell != null && mapCell.type == 2 && this.target2.moveWithCollision(this.target2.posX, this.target2.posY, mapCell.x, mapCell.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With attrs[14] > 0 and no role 4, the result is always true. With freeze active and no role
     * 4, the result is true unless an alarm or alert is up, and then it depends on visibility.
     * Every other case needs visibility and a false result from hasLineOfSight.
     */
    private boolean isReachable() {
        final Unit target = this.target2;
        if (this.attrs[14] > 0) {
            if (!this.hasRole4()) {
                return true;
            }
        }
        else if (isFreezeActive() && !this.hasRole4()) {
            return !GameEngine.isAlarmRaised() && !GameEngine.isAlertActive() || isVisible(this.posX, this.posY);
        }
        return isVisible(this.posX, this.posY) && !this.hasLineOfSight(this.posX, this.posY, target.posX, target.posY, 0);
    }

    private boolean hasShield() {
        return this.attrs[24] > 0;
    }

    private boolean isMoving2() {
        return !this.isBlocked() && this.attrs[8] == 2;
    }

    /**
     * Tiers fire at 3/4, 1/2, 1/4 and 0 of attrs[4], and attrs[19] keeps the last tier taken so
     * each tier is returned only once. With attrs[4] = 100 and attrs[19] = 100, health 60 returns
     * 0 and sets 75. A later call at 60 returns -1, and a call at 40 returns 1. A drop from 100
     * straight to 10 returns 0 on this call and 1 and 2 on the next ones.
     */
    private int updateHealthTier() {
        int n;
        if (this.attrs[2] < this.attrs[4] * 3 / 4 && this.attrs[19] > 75) {
            n = 0;
            this.attrs[19] = 75;
        }
        else if (this.attrs[2] < (this.attrs[4] << 1) / 4 && this.attrs[19] > 50) {
            n = 1;
            this.attrs[19] = 50;
        }
        else if (this.attrs[2] < this.attrs[4] / 4 && this.attrs[19] > 25) {
            n = 2;
            this.attrs[19] = 25;
        }
        else if (this.attrs[2] <= 0 && this.attrs[19] > 0) {
            n = 3;
            this.attrs[19] = 0;
        }
        else {
            n = -1;
        }
        return n;
    }

    /**
     * Sets pathNode to a map cell this unit can reach directly, and sets that cell's layer to
     * record the link direction: 1 for prevX, 2 for prevY, -1 for the node chosen nearest the
     * target. If nothing can be chosen, pathNode is left unchanged or set to null.
     */
    private void findPathTarget() {
        for (int i = 0; i < Unit.currentLevel; ++i) {
            final MapCell mapCell = Unit.entries[i];
            if (mapCell != null && mapCell.type == 6 && this.target2.moveWithCollision(this.target2.posX, this.target2.posY, mapCell.x, mapCell.y)) {
                // The prevY link is used only when prevX is -1. An unreachable prevX node does not
                // fall back to prevY; the search moves on to the next cell.
                if (mapCell.prevX != -1) {
                    final MapCell spriteById = findSpriteById(mapCell.prevX);
                    if (this.moveWithCollision(this.posX, this.posY, spriteById.x, spriteById.y)) {
                        spriteById.layer = 1;
                        this.pathNode = spriteById;
                        return;
                    }
                }
                else if (mapCell.prevY != -1) {
                    final MapCell spriteById2 = findSpriteById(mapCell.prevY);
                    if (this.moveWithCollision(this.posX, this.posY, spriteById2.x, spriteById2.y)) {
                        spriteById2.layer = 2;
                        this.pathNode = spriteById2;
                        return;
                    }
                }
            }
        }
        // Nearest reachable node to the target
        int n = 0;
        MapCell mapCell2 = null;
        for (int j = 0; j < Unit.currentLevel; ++j) {
            final MapCell mapCell3 = Unit.entries[j];
            // In level type 6 with alt path mode, type-5 cells are the candidates; otherwise
            // type-2 cells are.
            if (mapCell3 != null && (GameEngine.getLevelType(GameEngine.levelIndex) == 6 && GameEngine.isAltPathMode() ? (mapCell3.type == 5) : (mapCell3.type == 2)) && this.target2.moveWithCollision(this.target2.posX, this.target2.posY, mapCell3.x, mapCell3.y)) {
                // A distance of 0 here also means that no candidate has been taken yet.
                if (n == 0) {
                    n = GameEngine.pointDistance(this.target2.posX, this.target2.posY, mapCell3.x, mapCell3.y);
                    mapCell2 = mapCell3;
                }
                else {
                    final int r;
                    if ((r = GameEngine.pointDistance(this.target2.posX, this.target2.posY, mapCell3.x, mapCell3.y)) < n) {
                        n = r;
                        mapCell2 = mapCell3;
                    }
                }
            }
        }
        if (mapCell2 != null) {
            mapCell2.layer = -1;
            // Walk both link directions back to a node this unit can reach and pick the shorter route
            MapCell spriteById3 = mapCell2;
            // n2 and n4 add up the length of each chain from the end node back to the first node
            // this unit can reach.
            int n2 = 0;
            int n3;
            while (true) {
                n3 = 0;
                if (this.moveWithCollision(this.posX, this.posY, spriteById3.x, spriteById3.y)) {
                    break;
                }
                final int x = spriteById3.x;
                final int y2 = spriteById3.y;
                spriteById3 = findSpriteById(spriteById3.prevX);
                if (spriteById3 == null) {
                    // -1 marks a chain that ran out of links before reaching a node this unit can
                    // reach.
                    n3 = -1;
                    break;
                }
                n2 += GameEngine.pointDistance(x, y2, spriteById3.x, spriteById3.y);
            }
            MapCell spriteById4 = mapCell2;
            int n4 = 0;
            int n5;
            while (true) {
                n5 = 0;
                if (this.moveWithCollision(this.posX, this.posY, spriteById4.x, spriteById4.y)) {
                    break;
                }
                final int x2 = spriteById4.x;
                final int y3 = spriteById4.y;
                spriteById4 = findSpriteById(spriteById4.prevY);
                if (spriteById4 == null) {
                    n5 = -1;
                    break;
                }
                n4 += GameEngine.pointDistance(x2, y3, spriteById4.x, spriteById4.y);
            }
            // If neither chain reaches this unit, there is no path. If only one chain reaches it,
            // that chain wins. If both do, the shorter one wins and a tie goes to prevX: n2 = 300
            // and n4 = 250 picks prevY with layer 2.
            if (n3 == -1 && n5 == -1) {
                this.pathNode = null;
            }
            else if (n3 != -1 && n5 == -1) {
                spriteById3.layer = 1;
                this.pathNode = spriteById3;
            }
            else if ((n3 == -1 && n5 != -1) || n2 > n4) {
                spriteById4.layer = 2;
                this.pathNode = spriteById4;
            }
            else {
                spriteById3.layer = 1;
                this.pathNode = spriteById3;
            }
        }
    }

    /**
     * For facings 0 and 4 the limit is 280 along Y and 560 along X; facings 2 and 6 swap the two
     * limits. Whatever the distance, the result is true whenever the player lacks flag 512.
     */
    private boolean isOffScreen() {
        final int q = GLLib.Q(GLLib.W(this.posX - GameEngine.player.posX));
        final int q2 = GLLib.Q(GLLib.W(this.posY - GameEngine.player.posY));
        final boolean b = !GameEngine.player.hasFlag(512);
        switch (this.attrs[1]) {
            case 0:
            case 4: {
                return b | (q2 > 280 || q > 560);
            }
            case 2:
            case 6: {
                return b | (q > 280 || q2 > 560);
            }
            default: {
                return b;
            }
        }
    }

    private boolean isIdle() {
        return this.attrs[3] == 0;
    }

    private boolean isPatrol() {
        return this.attrs[3] == 1;
    }

    private boolean isCarrier() {
        return this.attrs[3] == 2;
    }

    private boolean isGuard() {
        return this.attrs[3] == 3;
    }

    private void attackAdjacent() {
        this.setPhase(0);
        // Patrol and guard units skip the whole sweep while the player is protected; other modes
        // hit regardless. An empty bounds2 also skips everything.
        if (!GameEngine.isEmptyRect(this.bounds2) && (!this.isPatrol() && !this.isGuard() || !GameEngine.player.isProtected())) {
            GameEngine.player.setPhase(0);
            if (canInteract(this, GameEngine.player) && GameEngine.rectsOverlap(this.bounds2, GameEngine.player.bounds2)) {
                if (this.isCarrier()) {
                    // Carriers deal 1000 to the player; every other mode deals 9999.
                    this.attack(GameEngine.player, 1000, 24, 0, 0, -1);
                }
                else {
                    this.attack(GameEngine.player, 9999, 24, 0, 0, -1);
                }
                // Flag 16 is set on the player only when the player is not immortal and attrs[4]
                // has reached 0 or below.
                if (!GameEngine.playerImmortal && GameEngine.player.attrs[4] <= 0) {
                    GameEngine.player.addFlag(16);
                }
                if (GameEngine.player.isHolding()) {
                    GameEngine.player.setHolding(false);
                }
            }
            if (GameEngine.ally != null) {
                GameEngine.ally.setPhase(1);
                if (canInteract(this, GameEngine.ally) && GameEngine.rectsOverlap(this.bounds2, GameEngine.ally.hitBox)) {
                    GameEngine.ally.applyDamage(9999, 17, -1);
                    GameEngine.ally.addFlag(16);
                    GameEngine.onAllyHit();
                }
            }
            for (int i = 0; i < GameEngine.unitCount; i++) {
                final Unit unit = GameEngine.units[i];
                if (unit != null && unit != this && (isMovableKind(unit.kind) || unit.kind == 19) && !isDead(unit)) {
                    unit.setPhase(0);
                    if (!GameEngine.isEmptyRect(unit.bounds2) && GameEngine.rectsOverlap(this.bounds2, unit.bounds2) && canInteract(this, unit)) {
                        // A kind-19 unit with attrs[0] == 66 and attrs[1] == 45 is consumed
                        // instead of damaged, and this unit pays for it. With attrs[9] = 100, each
                        // such contact removes 20 from attrs[8].
                        if (unit.kind == 19 && unit.attrs[0] == 66 && unit.attrs[1] == 45) {
                            GameEngine.playSound(29);
                            this.attrs[8] -= this.attrs[9] / 5;
                            this.attrs[10] = 32;
                            if (this.attrs[8] <= 0) {
                                // When attrs[8] is used up, states 1 and 2 only mark attrs[5] = 2
                                // so the unit finishes at the end of state 3. State 3 switches to
                                // action 7 at once.
                                if (this.state != 1 && this.state != 2) {
                                    if (this.state == 3) {
                                        this.performAction(7);
                                    }
                                }
                                else {
                                    this.attrs[5] = 2;
                                }
                            }
                            unit.finish();
                            this.spawnEffectAt(this.posX, this.posY, -1, true, true, false, 2);
                        }
                        else {
                            this.attackWithFlag(unit, 9999, 24, 0, 0, -1, false);
                            unit.addFlag(16);
                        }
                    }
                }
            }
        }
    }

    private void playIdleAnim() {
        switch (this.attrs[3]) {
            case 0: {
                this.moveX(5, -1, 0);
                break;
            }
            case 1: {
                this.moveX(16, -1, 0);
                break;
            }
            case 2: {
                this.setAnim(23, -1);
                break;
            }
            case 3: {
                this.setAnim(26, -1);
                break;
            }
        }
    }

    /**
     * State flow: 0 sets up the sprite and goes to 1; 1 searches for a target and goes to 2; 2
     * acts until its attrs[4] countdown runs out and then goes to 3; 3 waits out attrs[6] and
     * returns to 1.
     */
    private void updateBehavior() {
        if (this.canAttack()) {
            this.applyAreaDamage();
        }
        switch (this.state) {
            case 0: {
                if (this.isCarrierMode()) {
                    this.altSprite = this.getOrCreateSprite(GameEngine.animSets[49], this.altSprite, 6, -1);
                }
                else if (this.isGuardMode()) {
                    this.altSprite = this.getOrCreateSprite(GameEngine.animSets[13], this.altSprite, 1, -1);
                }
                this.changeState(1);
                break;
            }
            case 1: {
                if (this.hasRole1()) {
                    // The search radius is 196, or 140 in carrier and guard modes. n shrinks to
                    // each closer hit, so the nearest living movable unit inside the radius wins.
                    int n = 196;
                    if (this.isCarrierMode() || this.isGuardMode()) {
                        n = 140;
                    }
                    for (int i = 0; i < GameEngine.unitCount; ++i) {
                        final Unit unit;
                        if (isMovableKind((unit = GameEngine.units[i]).kind) && !isDead(unit)) {
                            final int distance;
                            if ((distance = GameEngine.unitDistance(this, unit)) < n) {
                                this.target2 = unit;
                                n = distance;
                            }
                        }
                    }
                    if (this.target2 != null) {
                        this.changeState(2);
                    }
                }
                else {
                    int n2 = 196;
                    if (this.isCarrierMode() || this.isGuardMode()) {
                        n2 = 140;
                    }
                    final int distance2 = GameEngine.unitDistance(this, GameEngine.player);
                    // Without role 1 only the player is considered, and a distance exactly equal
                    // to the radius still counts.
                    if (distance2 <= n2) {
                        this.target2 = GameEngine.player;
                        this.changeState(2);
                    }
                }
                break;
            }
            case 2: {
                int n3 = 196;
                if (this.isCarrierMode() || this.isGuardMode()) {
                    n3 = 140;
                }
                // attrs[4] is decremented every tick in state 2, so it sets how many ticks state 2
                // lasts.
                if (--this.attrs[4] < 0) {
                    this.changeState(3);
                }
                else if (this.target2 == null || isDead(this.target2) || (this.target2 == GameEngine.player && !this.checkRectContains(0)) || (this.target2 != GameEngine.player && GameEngine.unitDistance(this, this.target2) > n3)) {
                    this.changeState(1);
                }
                else if (this.attrs[3] == 0 || this.isPatrolMode()) {
                    final Unit target2 = this.target2;
                    if (target2 != null) {
                        final int posX = target2.posX;
                        final int posY = target2.posY;
                        final int angleBetween = angleBetween(posX - this.posX, posY - this.posY);
                        if (this.attrs[2] != angleBetween) {
                            this.attrs[2] = angleBetween;
                            // Re-entering the current state when the facing angle changes
                            // refreshes the unit for the new direction.
                            this.changeState(this.state);
                        }
                    }
                    this.setPhase(2);
                    if (!GameEngine.isEmptyRect(this.targetPos)) {
                        final int computeTargetDistance = this.computeTargetDistance();
                        // Projectile kind: 5 or 16 against the player, 4 or 13 against other
                        // units, with the smaller number in patrol mode.
                        final int n4 = (this.target2 == GameEngine.player) ? (this.isPatrolMode() ? 5 : 16) : (this.isPatrolMode() ? 4 : 13);
                        if (!this.checkRectContains(3)) {
                            GameEngine.setStealthState(false);
                        }
                        GameEngine.spawnProjectile(n4, computeTargetDistance, this.targetPos[0], this.targetPos[1], this.getDisplayMode(), this.posX, this.posY, false, 0, this.flags, this.target2);
                    }
                }
                else if (this.hasRole1()) {
                    for (int j = 0; j < GameEngine.unitCount; ++j) {
                        final Unit unit2;
                        if (isMovableKind((unit2 = GameEngine.units[j]).kind) && !isDead(unit2) && GameEngine.unitDistance(this, unit2) < 140) {
                            if (this.isGuardMode()) {
                                unit2.target = this;
                            }
                            else if (this.isCarrierMode()) {
                                this.attack(unit2, 30, 22, 0, 0, -1);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (--this.attrs[6] < 0) {
                    this.changeState(1);
                }
                break;
            }
            case 4: {
                if (this.attrs[8] > 0 && this.transferTo(this.attrs[8], true)) {
                    // Setting -1 makes the transfer happen only once, even though state 4 keeps
                    // running.
                    this.attrs[8] = -1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs only while the sprite plays sequence attrs[1]. Otherwise, once getLoopsLeft() goes
     * negative, the sprite is held on its last frame.
     */
    private void updateInteraction() {
        if (this.attrs[1] != this.sprite.getSequence()) {
            if (this.sprite.getLoopsLeft() < 0) {
                this.sprite.setFrame(this.sprite.getFrameCount() - 1);
            }
            return;
        }
        this.releaseLinked();
        this.setPhase(1);
        if (GameEngine.rectContains(GameEngine.player.posX, GameEngine.player.posY, this.hitBox)) {
            GameEngine.player.setLinkedTo(this, true);
            // pathNode is resolved from attrs[8] only once and then reused.
            if (this.pathNode == null) {
                this.pathNode = findSpriteById(this.attrs[8]);
            }
            // Progress starts only on a fresh key press from zero. Holding the key keeps it
            // growing only while it is already above zero.
            if (this.attrs[10] == 0 && GameEngine.isKeyPressed(16416)) {
                this.attrs[10] += GLLib.wS;
            }
            if (GameEngine.isKeyHeld(16416) && this.attrs[10] > 0) {
                this.attrs[10] += GLLib.wS;
                if (this.spawnCompanion(152, this.pathNode.x, this.pathNode.y)) {
                    this.updateLinked();
                }
                int n;
                // The completion threshold is attrs[11], or 10000 when attrs[11] is 0 or negative.
                if (this.attrs[11] > 0) {
                    n = this.attrs[11];
                }
                else {
                    n = 10000;
                }
                if (this.attrs[10] >= n) {
                    // Progress is pinned at 10000 on completion. attrs[9] == 1 also counts the
                    // completion in collectedCount.
                    this.attrs[10] = 10000;
                    this.sprite.setSequence(this.attrs[2], 1);
                    this.releaseLinked();
                    GameEngine.player.setLinkedTo(this, false);
                    GameEngine.resetInput();
                    this.transferTo(this.attrs[7], false);
                    if (this.attrs[9] == 1) {
                        ++GameEngine.collectedCount;
                    }
                    GameEngine.playSound(14);
                }
            }
            else {
                // With the key released, progress decays by the same step and is clamped at 0.
                this.attrs[10] -= GLLib.wS;
                if (this.attrs[10] < 0) {
                    this.attrs[10] = 0;
                }
                if (this.spawnCompanion(152, this.pathNode.x, this.pathNode.y)) {
                    this.updateLinked();
                    if (this.companion != null) {
                        this.companion.addFlag(8192);
                    }
                }
            }
        }
        else if (GameEngine.player.activeOwner == this) {
            // Leaving the hitbox while still linked to this unit drops all progress at once.
            this.attrs[10] = 0;
            GameEngine.player.setLinkedTo(this, false);
        }
    }

    private void updateAi() {
        if (this.isFrozen() || this.updateDialog()) {
            return;
        }
        this.releaseLinked();
        this.saveScreenPos();
        // Distance past the screen edge in the facing direction, and that direction's bit
        int n = -1;
        final int n2;
        switch (this.attrs[1]) {
            default: {
                n2 = -1;
                break;
            }
            case 0: {
                n2 = 1;
                // Facing 0 measures how far below the 320 line the unit is; facings 2, 4 and 6
                // measure left of 0, above 0 and right of 480. Each is measured only while the
                // other coordinate lies inside the 480 by 320 area.
                if (this.screenX >= 0 && this.screenX <= 480) {
                    n = this.screenY - 320;
                    // 0 in the edge-distance field counts as unset, so the first unit always
                    // writes it and later ones keep the smallest value.
                    if (GameEngine.edgeDistDir0 == 0 || GameEngine.edgeDistDir0 > n) {
                        GameEngine.edgeDistDir0 = n;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                n2 = 4;
                if (this.screenY >= 0 && this.screenY <= 320) {
                    n = 0 - this.screenX;
                    if (GameEngine.edgeDistDir2 == 0 || GameEngine.edgeDistDir2 > n) {
                        GameEngine.edgeDistDir2 = n;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                n2 = 16;
                if (this.screenX >= 0 && this.screenX <= 480) {
                    n = 0 - this.screenY;
                    if (GameEngine.edgeDistDir4 == 0 || GameEngine.edgeDistDir4 > n) {
                        GameEngine.edgeDistDir4 = n;
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                n2 = 64;
                if (this.screenY >= 0 && this.screenY <= 320) {
                    n = this.screenX - 480;
                    if (GameEngine.edgeDistDir6 == 0 || GameEngine.edgeDistDir6 > n) {
                        GameEngine.edgeDistDir6 = n;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // The direction bit is 1 << facing, so facing 4 gives 16. If the mask is empty, or already
        // holds this bit, it is replaced by this bit alone; otherwise the bit is added.
        if (n > 0) {
            if (GameEngine.edgeDirMask == 0 || hasBit(GameEngine.edgeDirMask, n2)) {
                GameEngine.edgeDirMask = n2;
            }
            else {
                GameEngine.edgeDirMask |= n2;
            }
        }
        // attrs[4], attrs[7] and attrs[10] count down once per tick and stop at 0.
        if (this.attrs[4] > 0) {
            final int[] attrs = this.attrs;
            final int n3 = 4;
            --attrs[n3];
        }
        if (this.attrs[7] > 0) {
            final int[] attrs2 = this.attrs;
            final int n4 = 7;
            --attrs2[n4];
        }
        if (this.attrs[10] > 0) {
            final int[] attrs3 = this.attrs;
            final int n5 = 10;
            --attrs3[n5];
        }
        switch (this.state) {
            case 0: {
                if (this.isPatrol()) {
                    this.posX = GameEngine.player.posX;
                    this.posY = GameEngine.player.posY - 12800;
                    this.performAction(10);
                }
                else if (this.isCarrier()) {
                    this.performAction(13);
                }
                else if (this.isGuard()) {
                    this.performAction(9);
                }
                else {
                    this.performAction(1);
                }
                // attrs[2] > 0 is a script track id. It is consumed once by setting it to -1.
                if (this.attrs[2] > 0) {
                    this.effect = new ScriptTrack();
                    this.effect.start(ScriptTrack.indexOfTrack(this.attrs[2]));
                    this.effect.reset();
                    this.attrs[2] = -1;
                    this.updateDialog();
                    break;
                }
                break;
            }
            case 1: {
                this.attackAdjacent();
                if (this.sprite.isFinished()) {
                    if (!this.isCarrier()) {
                        // attrs[6] == 0 means no child has been spawned yet. It becomes -1 after
                        // spawning, so only one child is ever spawned.
                        if (this.attrs[6] == 0) {
                            final short[] array = new short[10];
                            array[0] = 20;
                            array[1] = -1;
                            array[2] = (short)GLLib.Q(0);
                            array[3] = (short)GLLib.Q(0);
                            array[4] = 0;
                            array[8] = 0;
                            array[6] = 20;
                            array[5] = 0;
                            array[9] = 0;
                            array[7] = (short)this.attrs[1];
                            final Unit act;
                            if ((act = createActor(20, array)) != null) {
                                ++Unit.spawnCounter;
                                // The child keeps this unit's age in its own attrs[6];
                                // findSpawnerByUid uses that value to find its spawner again.
                                act.attrs[6] = this.age;
                                act.addFlag(4);
                                this.attrs[6] = -1;
                                int n6 = 0;
                                int n7 = 0;
                                // Child offsets by facing: 0 gives (+17664, -31488), 2 gives
                                // (+35328, 0), 4 gives (+17664, +31488), 6 gives (-35328, 0). Any
                                // other facing leaves the child at (0, 0).
                                switch (this.attrs[1]) {
                                    case 0: {
                                        act.setHighlighted(true);
                                        n7 = this.posY - 31488;
                                        n6 = this.posX + 17664;
                                        break;
                                    }
                                    case 2: {
                                        act.setHighlighted(false);
                                        n6 = this.posX + 35328;
                                        n7 = this.posY;
                                        break;
                                    }
                                    case 4: {
                                        act.setHighlighted(true);
                                        n7 = this.posY + 31488;
                                        n6 = this.posX + 17664;
                                        break;
                                    }
                                    case 6: {
                                        act.setHighlighted(false);
                                        n6 = this.posX - 35328;
                                        n7 = this.posY;
                                        break;
                                    }
                                }
                                act.posX = n6;
                                act.posY = n7;
                                if (act.needsChase()) {
                                    this.attrs[5] = 1;
                                    act.performAction(8);
                                }
                                else {
                                    act.performAction(1);
                                }
                            }
                        }
                        else {
                            // A child wakes its spawner only if the spawner is waiting in state 9.
                            final Unit spawnerByUid = findSpawnerByUid(this.attrs[6]);
                            if (spawnerByUid != null && spawnerByUid.state == 9) {
                                spawnerByUid.performAction(1);
                            }
                        }
                    }
                    this.performAction(2);
                    break;
                }
                break;
            }
            case 2: {
                this.attackAdjacent();
                if (this.sprite.isFinished()) {
                    this.performAction(3);
                    break;
                }
                break;
            }
            case 3: {
                this.attackAdjacent();
                if (this.sprite.isFinished()) {
                    if (this.isCarrier()) {
                        if (this.attrs[5] == 2) {
                            this.finish();
                        }
                        else {
                            this.performAction(9);
                        }
                    }
                    else {
                        // Once the sequence ends, the position jumps by 62976 vertically or 70656
                        // horizontally in the facing direction.
                        switch (this.attrs[1]) {
                            case 0: {
                                this.posY -= 62976;
                                break;
                            }
                            case 2: {
                                this.posX += 70656;
                                break;
                            }
                            case 4: {
                                this.posY += 62976;
                                break;
                            }
                            case 6: {
                                this.posX -= 70656;
                                break;
                            }
                        }
                        // attrs[5] == 1 parks the unit in state 9, and attrs[5] == 2 removes it
                        // and frees its spawnCounter slot.
                        if (this.attrs[5] == 1) {
                            this.performAction(9);
                        }
                        else if (this.attrs[5] == 2) {
                            this.finish();
                            --Unit.spawnCounter;
                        }
                        else if (this.needsChase()) {
                            // Switching to a chase also parks the spawner in state 9 when it next
                            // finishes state 3.
                            final Unit spawnerByUid2 = findSpawnerByUid(this.attrs[6]);
                            if (spawnerByUid2 != null) {
                                spawnerByUid2.attrs[5] = 1;
                            }
                            this.performAction(8);
                        }
                        else {
                            this.performAction(1);
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                this.setPhase(2);
                if (this.getPosY() == 6) {
                    GameEngine.playSound(60);
                    // This runs only while getPosY() equals 6, so one pass fires once. Flag 0x200
                    // is added to the projectile, and creator ties it back to this unit.
                    final Unit a = GameEngine.spawnProjectile(7, this.computeTargetDistance(), this.targetPos[0], this.targetPos[1], this.getDisplayMode(), this.posX, this.posY, false, 0, this.flags | 0x200, GameEngine.player);
                    if (a != null) {
                        a.creator = this;
                    }
                }
                if (this.sprite.isFinished()) {
                    // The 32-tick cooldown runs down at the top of updateAi; state 6 leaves
                    // through action 5 only when it reaches 0.
                    this.attrs[4] = 32;
                    this.performAction(6);
                    break;
                }
                break;
            }
            case 5: {
                if (this.isOffScreen()) {
                    this.performAction(1);
                    break;
                }
                this.performAction(4);
                break;
            }
            case 6: {
                if (this.isOffScreen()) {
                    if (this.posX > GameEngine.player.posX) {
                        this.setHighlighted(false);
                    }
                    this.performAction(1);
                    break;
                }
                if (this.attrs[4] <= 0) {
                    this.performAction(5);
                    break;
                }
                break;
            }
            case 7: {
                if (this.sprite.isFinished()) {
                    this.finish();
                    if (this.isIdle()) {
                        --Unit.spawnCounter;
                        break;
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (this.sprite.isFinished()) {
                    this.performAction(4);
                    break;
                }
                break;
            }
            case 9: {
                // Takes the single slot in spawnCounter only when it is free; carriers and guards
                // never leave state 9 this way.
                if (!this.isCarrier() && !this.isGuard() && Unit.spawnCounter == 0) {
                    ++Unit.spawnCounter;
                    this.performAction(1);
                    break;
                }
                break;
            }
            case 10: {
                // Contact damage applies from getPosY() 7 onward, but the sound plays only at 7.
                if (this.getPosY() >= 7) {
                    if (this.getPosY() == 7) {
                        GameEngine.playSound(27);
                    }
                    this.attackAdjacent();
                }
                if (this.sprite.isFinished()) {
                    this.performAction(11);
                    break;
                }
                break;
            }
            case 11: {
                if (this.sprite.isFinished()) {
                    if (this.isGuard()) {
                        this.performAction(9);
                    }
                    else {
                        this.attrs[7] = 10;
                        if (this.attrs[5] == 3) {
                            this.finish();
                        }
                        else {
                            this.performAction(12);
                        }
                    }
                    break;
                }
                break;
            }
            case 12: {
                this.posX = GameEngine.player.posX;
                this.posY = GameEngine.player.posY - 12800;
                this.performAction(10);
                break;
            }
            case 13: {
                if (this.spawnCompanion(201, this.posX, this.posY - 15360)) {
                    this.updateLinked();
                }
                GameEngine.startShake(8, 8, 4);
                if (this.sprite.isFinished()) {
                    this.performAction(1);
                    break;
                }
                break;
            }
        }
        this.setPhase(0);
        // bounds2 is cleared after every tick, so each state must rebuild it through setPhase
        // before it can hit anything.
        GameEngine.resetRect(this.bounds2);
        this.updateContact();
    }

    private void handleContact() {
        if (canInteract(this, GameEngine.player) && GameEngine.rectContains(GameEngine.player.posX, GameEngine.player.posY, this.bounds)) {
            // attrs[6] picks the input slot and the step id. For example, attrs[6] = 2 gives key
            // mask 4 and step 113.
            final int dd = GameEngine.keyForSlot(1 << this.attrs[6]);
            this.tryStep(this.attrs[6] + 111, GameEngine.player.posX + GameEngine.player.velX, GameEngine.player.bounds[1] + GameEngine.player.velY);
            if (this.companion != null) {
                this.companion.addFlag(8192);
            }
            if (GameEngine.isKeyPressed(dd)) {
                // Each press toggles between animations attrs[0] and attrs[1].
                if (this.getPosX() == this.attrs[0]) {
                    this.setAnim(this.attrs[1], -1);
                }
                else {
                    this.setAnim(this.attrs[0], -1);
                }
                if (this.attrs[7] > 0) {
                    this.effect = new ScriptTrack();
                    this.effect.start(ScriptTrack.indexOfTrack(this.attrs[7]));
                    this.effect.reset();
                    this.updateDialog();
                }
                GameEngine.resetInput();
                GameEngine.playSound(14);
            }
        }
        else {
            this.releaseLinked();
        }
    }
}
