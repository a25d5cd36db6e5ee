package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * The meaning of each attrs slot depends on the unit's type, so the same index is reused for
 * unrelated data. For example, attrs[6] is a frame counter in updateAutoActions but a spawner uid
 * in hasMatchingTypes. Check which type a branch is for before reading or writing a slot.
 */
class Unit {
    static int coinCount = 0;
    AnimPlayer sprite, altSprite, effectA;

    private boolean active = true;

    static int lastYYFrame = 0;

    int kind, state, posX, posY;
    int []attrs;
    int []bounds = new int[4];
    Unit target;
    private static int attackFlag;
    int cooldown3;
    Unit carrier;
    int[] hitBox;
    int[] bounds2;

    /**
     * Runs the per-frame triggers of placed objects, chosen by attrs[0]. Type 9 launches the
     * player and pushes units inside bounds. Types 6, 7 and 8 act on the player or partner when
     * they face the direction in attrs[3].
     */
    private void updateAutoActions() {
        // While player input is blocked nothing runs, so the attrs[6] counters freeze at their
        // current value instead of resetting.
        if (GameEngine.player.isInputBlocked())
            return;
        boolean dataBox = false;
        switch (attrs[0]) {
            default:
                break;
            case 9:
                PlayerController player = GameEngine.player;
                if (player.state != 24 && !player.isKnockedBack()
                        && !player.isKnockedDown()) {
                    if (canInteract(this, player)
                            && player.target != null && player.target.kind == 104
                            && player.target.isPowered()
                            && GameEngine.containsPoint(player.posX, player.posY, bounds)) {
                        // attrs[6] counts consecutive qualifying frames, and the launch fires only
                        // once it exceeds 3, on the fourth frame in a row. Any failing frame
                        // resets it to 0. While the player is in state 24 or knocked back or down,
                        // the counter is left untouched.
                        attrs[6]++;
                        if (attrs[6] > 3) {
                            player.setFacing(4);
                            PlayerController.setJumpForce(GLLib.toFixed(attrs[5]));
                            player.setState(24);
                        }
                    } else
                        attrs[6] = 0;
                }
                for (int i = 0; i < GameEngine.unitCount; i++) {
                    Unit p = GameEngine.units[i];
                    if (p.kind == 1 && !isDead(p) && !p.hasRole4()
                            && GameEngine.containsPoint(p.posX, p.posY, bounds)
                            && p.target != null && p.target.kind == 104
                            && p.target.isPowered()
                            && p.state != 40 && p.state != 41
                            && p.state != 68 && !p.isBusyState()) {
                        // Role-5 units are not moved; they take a 9999 attack instead.
                        if (p.hasRole5()) {
                            attack(p, 9999, 17, 0, 0, -1);
                        } else {
                            p.setCooldown(4);
                            if (p.isBlocked())
                                p.setSpeed(68);
                            else
                                p.setSpeed(40);
                            int force;
                            // The push force comes from attrs[5] times 28. When that gives zero,
                            // the fixed value 71680 is stored instead, so a pushed unit always
                            // gets a nonzero attrs[38].
                            force = GLLib.toFixed(attrs[5] * 28);
                            if (force == 0) {
                                p.attrs[38] = 71680;
                            } else {
                                p.attrs[38] = force;
                            }
                            p.computeSpawnTile(attrs[4], 0);
                        }
                    } else if (p.kind == 15
                            && GameEngine.containsPoint(p.posX, p.posY, bounds)
                            && p.target != null && p.target.kind == 104
                            && p.target.isPowered()) {
                        // Same zero test as the push force above. A nonzero force finishes a
                        // kind-15 unit; a zero force only sets its attrs[2] to 1.
                        if (GLLib.toFixed(attrs[5] * 28) != 0) {
                            p.finish();
                        } else
                            p.attrs[2] = 1;
                    } else if (p.kind == 7 && (p.isHarvesting() || p.isSpecialType())
                            && GameEngine.containsPoint(p.posX, p.posY, bounds)
                            && p.target != null && p.target.kind == 104
                            && p.target.isPowered()) {
                        p.finish();
                        // These tests run after p.finish(), so they see p as it is after
                        // finishing. isSpecialType is tested first, so a unit that is both special
                        // and harvesting gets mode 0 and leaves attackFlag alone.
                        if (p.isSpecialType()) {
                            setActionMode(posX, posY, -1, true, true,
                                    false, 0);

                        } else if(p.isHarvesting()){
                            attackFlag=0;
                            setActionMode(posX, posY, -1, true, true,
                                    false, 1);
                        }
                    }
                }
                break;
            case 7:
            case 8:
            case 6:
                player = GameEngine.player;
                if (player.state == 3 || player.state == 2 || player.state == 6
                        || player.state == 7) {
                    if (!canInteract(this, GameEngine.player)
                            || !GameEngine.containsPoint(player.posX, player.posY, bounds)
                            || GameEngine.player.isImmune()) {
                        attrs[6] = 0;
                    } else {
                        player.setHolding(false);
                        attrs[6]++;
                        // A push needs the level to be above 3 and the key that matches attrs[3]
                        // held: 0 needs 8192, 1 needs 4096, 2 needs 1024 and 3 needs 2048. As with
                        // type 9, it fires only after more than 3 qualifying frames.
                        dataBox = (GameEngine.currentLevel > 3
                                && (attrs[3] == 0 && GameEngine.isKeyHeld(8192)
                                || attrs[3] == 1 && GameEngine.isKeyHeld(4096)
                                || attrs[3] == 2 && GameEngine.isKeyHeld(1024)
                                || attrs[3] == 3 && GameEngine.isKeyHeld(2048)));
                        if (dataBox && attrs[6] > 3) {
                            GameEngine.playSound(22);
                            // Allowed directions differ by type. Type 6 ignores attrs[3] == 3,
                            // type 7 ignores attrs[3] == 2, and type 8 accepts all four. The
                            // mapping to facing is always 2→0, 0→2, 1→6 and 3→4.
                            if (attrs[0] == 6) {
                                if (attrs[3] == 2 || attrs[3] == 0
                                        || attrs[3] == 1) {
                                    if (attrs[3] == 2)
                                        player.setFacing(0);
                                    else if (attrs[3] == 0)
                                        player.setFacing(2);
                                    else if (attrs[3] == 1)
                                        player.setFacing(6);
                                    player.cooldown3 = 70;
                                    player.setOffset(attrs[4], attrs[5]);
                                    player.setState(25);
                                }
                            } else if (attrs[0] == 7) {
                                if (attrs[3] == 3 || attrs[3] == 0
                                        || attrs[3] == 1) {
                                    if (attrs[3] == 3)
                                        player.setFacing(4);
                                    else if (attrs[3] == 0)
                                        player.setFacing(2);
                                    else if (attrs[3] == 1)
                                        player.setFacing(6);
                                    player.setOffset(attrs[4], attrs[5]);
                                    player.setState(28);
                                }
                            } else if (attrs[0] == 8) {
                                if (attrs[3] == 2)
                                    player.setFacing(0);
                                else if (attrs[3] == 3)
                                    player.setFacing(4);
                                else if (attrs[3] == 0)
                                    player.setFacing(2);
                                else if (attrs[3] == 1)
                                    player.setFacing(6);
                                player.setState(31);
                            }
                        }
                    }
                }
                // The partner is checked every frame, whatever happened with the player above, and
                // it uses no frame counter. A partner in the right state, inside bounds and facing
                // the right way triggers on its first frame.
                Unit other = GameEngine.partner;
                if (other != null && other.kind == 14) {
                    if (other.state == 4 || other.state == 5) {
                        if (canInteract(this, other)
                                && GameEngine.containsPoint(other.posX, other.posY, bounds)) {
                            if (other.attrs[6] == 2 || other.attrs[6] == 4) {
                                // The partner's attrs[2] must be the facing that maps to this
                                // object's attrs[3]: 0↔2, 2↔0, 4↔3 and 6↔1. Any other value clears
                                // dataBox. The partner's attrs[2] is then rewritten with the same
                                // mapping.
                                switch (other.attrs[2]) {
                                    case 0:
                                        dataBox = attrs[3] == 2;
                                        break;
                                    case 2:
                                        dataBox = attrs[3] == 0;
                                        break;
                                    case 4:
                                        dataBox = attrs[3] == 3;
                                        break;
                                    case 6:
                                        dataBox = attrs[3] == 1;
                                        break;
                                    default:
                                        dataBox = false;
                                }
                                if (dataBox) {
                                    GameEngine.playSound(22);
                                    if (attrs[0] == 6) {
                                        if (attrs[3] == 2 || attrs[3] == 0
                                                || attrs[3] == 1) {
                                            if (attrs[3] == 2)
                                                other.attrs[2] = 0;
                                            else if (attrs[3] == 0)
                                                other.attrs[2] = 2;
                                            else if (attrs[3] == 1)
                                                other.attrs[2] = 6;
                                            other.cooldown3 = 70;
                                            setCursor(attrs[4], attrs[5]);
                                            other.setActionState(6);
                                        }
                                    } else if (attrs[0] == 7) {
                                        if (attrs[3] == 3 || attrs[3] == 0
                                                || attrs[3] == 1) {
                                            if (attrs[3] == 3)
                                                other.attrs[2] = 4;
                                            else if (attrs[3] == 0)
                                                other.attrs[2] = 2;
                                            else if (attrs[3] == 1)
                                                other.attrs[2] = 6;
                                            setCursor(attrs[4], attrs[5]);
                                            other.setActionState(9);
                                        }
                                    } else if (attrs[0] == 8) {
                                        if (attrs[3] == 2)
                                            other.attrs[2] = 0;
                                        else if (attrs[3] == 3)
                                            other.attrs[2] = 4;
                                        else if (attrs[3] == 0)
                                            other.attrs[2] = 2;
                                        else if (attrs[3] == 1)
                                            other.attrs[2] = 6;
                                        other.setActionState(12);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only type 7 pushes kind-1 units. A unit is pushed only when its attrs[7] matches
                // attrs[3]: 3 needs 4, 1 needs 6 and 0 needs 2. For attrs[3] == 2 no unit is ever
                // pushed.
                if (attrs[0] == 7) {
                    Unit p;
                    for (int i = 0; i < GameEngine.unitCount; i++) {
                        p = GameEngine.units[i];
                        if (p.kind != 1 || isDead(p))
                            continue;
                        if (!canInteract(this, p) || p.isBlocked()
                                || p.hasRole4())
                            continue;
                        if (!GameEngine.containsPoint(p.posX, p.posY, bounds))
                            continue;
                        if (p.state == 4 || p.state == 5 || p.state == 44) {
                            if (attrs[3] == 3) {
                                if (p.attrs[7] == 4)
                                    if (p.hasRole5()) {
                                        attack(p, 9999, 17, 0, 0, -1);
                                    } else {
                                        p.setSpeed(40);
                                        p.computeSpawnTile(attrs[4], attrs[5]);
                                    }
                            } else if (attrs[3] == 1) {
                                if (p.attrs[7] == 6)
                                    if (p.hasRole5()) {
                                        attack(p, 9999, 17, 0, 0, -1);
                                    } else {
                                        p.setSpeed(40);
                                        p.computeSpawnTile(attrs[4], attrs[5]);
                                    }
                            } else if (attrs[3] == 0) {
                                if (p.attrs[7] == 2)
                                    if (p.hasRole5()) {
                                        attack(p, 9999, 17, 0, 0, -1);
                                    } else {
                                        p.setSpeed(40);
                                        p.computeSpawnTile(attrs[4], attrs[5]);
                                    }
                            }
                        }
                    }
                }
                break;
        }

    }

    private void updateSpawnTargets() {
        Unit u;
        switch (attrs[0]) {
            case 14:
                switch (getPosX()) {
                    case 9:
                        if (sprite.isFinished())
                            setAnim(10, 1);
                        break;
                    case 10:
                        if (sprite.isFinished())
                            setAnim(12, -1);
                        break;
                    case 4:
                        // bounds2 is created lazily, the first time this animation runs.
                        if (bounds2 == null) {
                            initBounds2(0);
                        }
                        if (checkRectContains(3)) {

                            if (GameEngine.intersects(GameEngine.player.hitBox, bounds2)) {
                                performAction(true);
                            }

                        }
                        break;
                    case 2:
                    case 12:
                        if (checkRectContains(3)) {
                            // Entries up to objectCount may be null and are skipped. Objects
                            // already in state 2 and types 8, 9, 16, 20 and 21 never trigger.
                            for (int p = 0; p < GameEngine.objectCount; p++) {
                                u = GameEngine.objects[p];
                                if (u != null && u.state != 2 &&
                                        u.attrs[0] != 8 &&
                                        u.attrs[0] != 9 &&
                                        u.attrs[0] != 20 &&
                                        u.attrs[0] != 21 &&
                                        u.attrs[0] != 16) {
                                    if (GameEngine.isInside(u, bounds)) {
                                        // performAction(false) runs once for every matching
                                        // object, so several objects inside bounds call it several
                                        // times in one frame. Types 1, 25, 6 and 7 trigger it but
                                        // are not moved to state 2.
                                        performAction(false);
                                        if (u.attrs[0] != 25 && u.attrs[0] != 1) {
                                            if (u.attrs[0] != 6 && u.attrs[0] != 7) {
                                                u.state = 2;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    private boolean hasMatchingTypes() {
        // A locked or queued unit counts as matching without any state check.
        if (isLocked() || isQueued())
            return true;
        boolean flag1 = this.state == 2 || this.state == 3 || this.state == 1;
        // If no spawner has the uid in attrs[6], only this unit's own state decides.
        Unit u = findSpawnerByUid(attrs[6]);
        boolean flag2 = true;
        if (u != null)
            flag2 = u.state == 2 || u.state == 3 || u.state == 1;
        return flag1 && flag2;
    }

    private boolean isNearView() {
        // Distances are converted out of fixed point before comparing. For attrs[1] 0 or 4 the
        // window is 168 vertically by 560 horizontally; 2 and 6 swap the axes. With distX 500 and
        // distY 100, attrs[1] 0 passes and attrs[1] 2 fails. Any other attrs[1] value depends only
        // on player flag 512.
        int distX = GLLib.fromFixed(GLLib.abs(posX - GameEngine.player.posX));
        int distY = GLLib.fromFixed(GLLib.abs(posY - GameEngine.player.posY));
        boolean flag = GameEngine.player.hasFlag(512);
        switch (attrs[1]) {
            default:
                break;
            case 0:
            case 4:
                flag &= distY < 168 && distX < 560;
                break;
            case 2:
            case 6:
                flag &= distX < 168 && distY < 560;
                break;
        }
        return flag;
    }

    private boolean isSelectable() {
        boolean flag = false;
        switch (kind) {
            default:
                break;
            case 0:
                flag = state != 55 && state != 96 && state != 97
                        && state != 98 && state != 99 && state != 100
                        && state != 101 && state != 56 && state != 90
                        && state != 91 && state != 81 && state != 82
                        && state != 83 && state != 114
                        && state != 13 && state != 127
                        && state != 128 && state != 129
                        && state != 130 && state != 131
                        && active;
                break;
            case 1:
            case 8:
            case 12:
            case 22:
            case 14:
                flag = !isBlocking(this) && active;
                break;
            case 41:
                if (state != 16 && state != 17 && state != 19)
                    flag = active;
                break;
            // Kind 4 is selectable by its object type alone; the active flag is not consulted.
            case 4:
                int i = GameEngine.objectTypes[attrs[0]];
                flag = i == 23 || i == 0;
                break;
        }
        return flag;
    }

    private void updateByKind() {
        switch (GameEngine.objectTypes[this.attrs[0]]) {
            default:
                break;
            case 6:
                switch (getPosX()) {
                    case 3:
                        if (this.sprite.isFinished())
                            finish();
                        break;
                }
                break;
            case 4:
                switch (getPosX()) {
                    default:
                        break;
                    case 1:
                        if (sprite.isFinished())
                            setAnim(3, 1);
                        break;
                }
                break;
            case 30:
                // Called every frame for type 30, before the animation switch.
                releaseLinked();
                switch (getPosX()) {
                    case 5:
                        if (GameEngine.distance(this, GameEngine.player) <= 56) {
                            tryInteract(116);
                            // resetKeys consumes the press, so one tap gives rage once and starts
                            // animation 6. The animations then chain 6→7→8→9.
                            if (GameEngine.isKeyPressed(16416)) {
                                GameEngine.resetKeys();
                                setAnim(6, 1);
                                GameEngine.player.addRage(720);
                                altSprite = getOrCreateSprite(GameEngine.sprites[22], altSprite, 6,
                                        1);
                                GameEngine.playSound(18);
                            }
                        }
                        break;
                    case 9:
                        if (altSprite != null && altSprite.isFinished())
                            altSprite = null;
                        break;
                    case 8:
                        if (sprite.isFinished())
                            setAnim(9, 1);
                        break;

                    case 7:
                        if (sprite.isFinished())
                            setAnim(8, 1);
                        break;
                    case 6:
                        if (sprite.isFinished())
                            setAnim(7, 1);
                        break;
                }
                break;
            case 35:
                switch (getPosX()) {
                    default:
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        attackNearby(200, 1, 5, false);
                        break;
                }
                break;
            case 65:
                switch (getPosX()) {
                    case 0:
                        updateChase(false);
                        if (sprite.isFinished())
                            setAnim(1, -1);
                        break;
                    case 1:
                        updateChase(true);
                        break;
                    case 2:
                        updateChase(false);
                        if (sprite.isFinished())
                            finish();
                        break;
                }
                break;
        }

    }

    /**
     * The owner is reset only if it is kind 6, but this unit always moves to state 2.
     */
    private void resetOwnerState() {
        Unit p = getOwner();
        if (p != null && p.kind == 6)
            p.changeState2(2);
        changeState2(2);
    }

    private void updateByState() {
        Unit p;
        switch (state) {
            case 0:
                SpriteSheet f = GameEngine.sprites[55];
                if (isBaseKind()) {
                    altSprite = getOrCreateSprite(f, altSprite, 2, -1);
                } else {
                    p = getOwner();
                    int fid = 2;
                    if (p != null) {
                        // posY is tested first, so an owner at the same spot gets frame 6. No
                        // owner, or an owner on neither axis, keeps frame 2.
                        if (posY == p.posY)
                            fid = 6;
                        else if (posX == p.posX)
                            fid = 8;
                    }
                    altSprite = getOrCreateSprite(f, altSprite, fid, -1);
                }
                effectA = getOrCreateSprite(f, effectA, 1, -1);
                changeState2(1);
                break;
            case 1:
                if (checkRectContains(3))
                    for (int i = 0; i < GameEngine.objectCount; i++) {
                        p = GameEngine.objects[i];
                        if (p != null && p.state != 2 &&
                                (p.attrs[0] == 0 || p.attrs[0] == 3) &&
                                GameEngine.distance(this, p) <= 168) {
                            int rx = p.posX
                                    + GLLib.random(-3584, 3584);
                            int ry = p.posY
                                    + GLLib.random(-3584, 3584);
                            GameEngine.spawnEffect(rx, ry, 22, 0);
                            // resetOwnerState runs once per matching object, and the loop keeps
                            // going after the state switch. Several nearby objects each spawn
                            // their own effect, offset randomly by up to 3584 fixed units on each
                            // axis.
                            resetOwnerState();
                        }
                    }
                break;
            case 2:
                // The decrement happens before the test. With attrs[1] = 3 the hits run on three
                // frames (values 2, 1 and 0), and state 3 starts on the fourth frame.
                if (--attrs[1] < 0)
                    changeState2(3);
                else {
                    boolean flag1 = false;
                    if (isBaseKind())
                        flag1 = GameEngine.distance(this, GameEngine.player) <= 168;
                    else {
                        p = getOwner();
                        // Outside the base kind the owner is dereferenced directly, so it must
                        // exist while the unit is in state 2.
                        int ox = posX, oy = posY, tx = p.posX, ty = p.posY;
                        int bx = GameEngine.player.bounds[0];
                        int by = GameEngine.player.bounds[1];
                        int bw = GameEngine.player.bounds[2] - GameEngine.player.bounds[0];
                        int bh = GameEngine.player.bounds[3] - GameEngine.player.bounds[1];
                        // In state 38 a group-A player is hit-tested with bounds2 instead of
                        // bounds.
                        if ((GameEngine.player.isGroupA())
                                && GameEngine.player.state == 38) {
                            bx = GameEngine.player.bounds2[0];
                            by = GameEngine.player.bounds2[1];
                            bw = GameEngine.player.bounds2[2] - GameEngine.player.bounds2[0];
                            bh = GameEngine.player.bounds2[3] - GameEngine.player.bounds2[1];
                        }
                        flag1 = false;
                        // The beam runs vertically when the unit and owner share an x and
                        // horizontally otherwise. A target must lie within the beam's span on that
                        // axis and its rectangle must also intersect the segment.
                        if (ox == tx) {
                            int top = GLLib.min(oy, ty);
                            int bottom = GLLib.max(oy, ty);
                            flag1 = !(GameEngine.player.posY < top || GameEngine.player.posY > bottom);
                        } else {
                            int left = GLLib.min(ox, tx);
                            int right = GLLib.max(ox, tx);
                            flag1 = !(GameEngine.player.posX < left || GameEngine.player.posX > right);
                        }
                        flag1 = flag1 && GameEngine.segmentHitsRect(ox, oy, tx, ty, bx, by, bw, bh);
                    }
                    if (flag1)
                        attack(GameEngine.player, 30, 23, 0, 0, -1);
                    for (int i = 0; i < GameEngine.unitCount; i++) {
                        p = GameEngine.units[i];
                        if (isMovableKind(p.kind) && !isDead(p)) {
                            flag1 = false;
                            if (isBaseKind())
                                flag1 = GameEngine.distance(this, p) <= 168;
                            else {
                                Unit owner = getOwner();
                                int ox = posX, oy = posY, tx = owner.posX, ty = owner.posY;                                int bx = p.bounds[0];
                                int by = p.bounds[1];
                                int bw = p.bounds[2] - p.bounds[0];
                                int bh = p.bounds[3] - p.bounds[1];
                                flag1 = false;
                                if (ox == tx) {
                                    int top = GLLib.min(oy, ty);
                                    int bottom = GLLib.max(oy, ty);
                                    flag1 = !(p.posY < top || p.posY > bottom);
                                } else {
                                    int left = GLLib.min(ox, tx);
                                    int right = GLLib.max(ox, tx);
                                    flag1 = !(p.posX < left || p.posX > right);
                                }
                                flag1 = flag1 && GameEngine.segmentHitsRect(ox, oy, tx, ty, bx, by, bw, bh);
                            }
                            // Other units get the same damage values as the player, but through
                            // dispatchAction with false.
                            if (flag1)
                                dispatchAction(p, 30, 23, 0, 0, -1,
                                        false);
                        }
                    }
                }
                break;
            case 3:
                // Counts attrs[3] down and returns to state 1 once it goes below zero.
                attrs[3]--;
                if (attrs[3] < 0)
                    changeState2(1);
        }
    }

    /**
     * These counters are static and shared by all units, so a reset affects every unit.
     */
    public static void resetCounters() {
        coinCount = 0;
        lastYYFrame = 0;
    }

    // attrs[17]: 0 = waiting to spawn a carrier, 1 = carrier held, 2 = cooling down
    private void updateSpawner() {
        // The spawner cycles through these stages in order: 0, then 1, then 2, then back to 0.
        switch (attrs[17]) {
            case 0:
                // The roll is made at most once every 16 frames, and it passes when the value
                // drawn from 0..100 is at or below attrs[10].
                if ((GLLib.frameCounter % 16 == 0) && GameEngine.randomRange(0, 100) <= attrs[10] ) {
                    int actorKind=GameEngine.getSpawnType(65);
                    // These locals shadow the fields. They hold the centre of bounds, which goes
                    // into the spawn data after conversion out of fixed point.
                    int posX = midpointX(bounds);
                    int posY = midpointY(bounds);
                    Unit u = createActor(4, new short[] { 4, -1,
                            (short) GLLib.fromFixed(posX), (short) GLLib.fromFixed(posY),
                            (short) actorKind, 0, 0, 20, 0, 0, -1, 0, -1, 100 });
                    u.cooldown3 = 10;
                    u.forceState(0, 1);
                    u.addFlag(4096);
                    // carrier is set here before the stage becomes 1, so stage 1 can use it
                    // without a null check.
                    carrier = u;
                    attrs[17] = 1;
                }
                break;
            case 1:
                // attrs[3] counts down the hold time. When it runs out, the carrier plays
                // animation 2 once and is released, and attrs[3] is reloaded from attrs[4] so
                // every cycle lasts equally long.
                if (--attrs[3] <= 0) {
                    carrier.setAnim(2, 1);
                    carrier = null;
                    attrs[3] = attrs[4];
                    attrs[17] = 2;
                }
                break;
            case 2:
                // attrs[9] is the cooldown, reloaded from attrs[8] before the next spawn roll.
                if (--attrs[9] <= 0) {
                    attrs[9] = attrs[8];
                    attrs[17] = 0;
                }
                break;
        }
    }

    private void showMarker() {
        // attrs[3] values 0, 1 and 2 give increasingly strong shakes; any other value gives no
        // shake.
        switch (attrs[3]) {
            case 0:
                GameEngine.shakeScreen(3 , 3 , 80);
                break;
            case 1:
                GameEngine.shakeScreen(7 , 7 , 80);
                break;
            case 2:
                GameEngine.shakeScreen(12 , 12 , 80);
                break;
        }
    }
}
