package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit {
    int prevState;
    Unit carrier;
    int screenX;
    int screenY;
    int velX;
    int velY;
    int[] attrs;
    int state;
    int[] bounds2;
    int age;
    Unit companion;
    int flags;
    public static int spawnCounter = 0;
    public static int cooldown2;
    int cooldown;
    int cooldown3;
    ScriptTrack effect;
    private int height;
    int[] cornerIndices = new int[13];
    int posX;
    int posY;
    int kind;
    int altitude;
    int forceX;
    int forceY;
    private int heightFixed;
    int[] hitBox;
    TileMapManager sprite;
    TileMapManager altSprite;
    Unit creator;
    Animation2 animator;
    private int facing;

    final boolean tryChangeMode(int n) {
        boolean b;
        // Request 16 marks a pending layer switch with flag 16384 and sets the airborne base 70.
        // It is accepted only when grounded or already airborne.
        if (n == 16 && (this.isGrounded() || this.hasFlag(512))) {
            this.addFlag(16384);
            this.cooldown3 = 70;
            b = true;
        }
        else if (!this.hasFlag(32768) && n == 13 && (this.isGrounded() || this.hasFlag(512))) {
            this.addFlag(32768);
            b = true;
        }
        else if (this.hasFlag(16384) && (n == 12 || n == 1)) {
            if (n == 12) {
                this.addFlag(512);
                this.cooldown3 = 70;
            }
            else if (n == 1) {
                this.clearFlags(512);
                this.cooldown3 = 20;
            }
            this.clearFlags(16384);
            b = true;
        }
        else if (this.hasFlag(32768) && (n == 12 || n == 1)) {
            if (this.hasFlag(512) && n == 1) {
                b = false;
            }
            else if (!this.hasFlag(512) && n == 12) {
                b = false;
            }
            else {
                this.clearFlags(32768);
                b = true;
            }
        }
        else if (this.hasFlag(512)) {
            b = (n == 12 || n == 13 || n == 18 || n == 19 || n == 20 || n == 21);
        }
        else {
            b = (n == 1 || n == 15 || n == 4 || n == 5 || n == 6 || n == 7 || n == 13 || n == 15);
        }
        return b;
    }

    public final void changeState(final int newState) {
        switch (newState) {
            case 3: {
                this.attrs[3] = this.attrs[4];
                break;
            }
            case 2: {
                GameEngine.playSound(16);
                if (this.checkRectContains(3)) {
                    GameEngine.triggerAreaEvent();
                }
                // -1 in attrs[2] stands for no limit and is stored as Integer.MAX_VALUE.
                if (this.attrs[2] == -1) {
                    this.attrs[1] = Integer.MAX_VALUE;
                }
                else {
                    this.attrs[1] = this.attrs[2];
                }
                if (this.attrs[6] > 0) {
                    this.effect = new ScriptTrack();
                    this.effect.start(ScriptTrack.indexOfTrack(this.attrs[6]));
                    this.effect.reset();
                    this.onEffectStarted();
                    break;
                }
                break;
            }
        }
        // prevState is overwritten even when newState equals the current state, and the side
        // effects above run before the switch.
        this.prevState = this.state;
        this.state = newState;
    }

    public final void takeDamage(final int x, final int y, final int amount, final int type, final int source) {
        final boolean b;
        // Damage lands only in state 0 on units that are not immune; types 8 and 17 also need
        // their extra checks.
        if (this.state == 0 && !isImmune(this)) {
            b = true;
        }
        else {
            b = false;
        }
        if (b && (type != 8 || this.canBeHitByKind8()) && (type != 17 || this.isTargetable())) {
            GLLib.atan2(x, y);
            // Health is not clamped and may drop below zero; the kill is reported after the damage
            // notice.
            this.attrs[6] -= amount;
            if (type == 1) {
                this.setAction(3);
            }
            else if (source >= 0 && type != 17 && type != 8) {
                this.updateBounds(0);
                if (!GameEngine.isRectEmpty(this.bounds2)) {
                    GameEngine.spawnEffect(GameEngine.midpoint(this.bounds2[0], this.bounds2[2]), GameEngine.midpoint(this.bounds2[1], this.bounds2[3]), 22, 0);
                }
            }
            if (this.attrs[0] == 6) {
                this.setAction(0);
            }
            GameEngine.onUnitDamaged(this);
            if (this.attrs[6] <= 0) {
                GameEngine.playSound(34);
                GameEngine.onUnitKilled(this);
            }
        }
    }

    public final void clearVelX() {
        this.velX = 0;
        this.forceX = 0;
    }

    public final void clearVelY() {
        this.velY = 0;
        this.forceY = 0;
    }

    public final void clearMotion() {
        this.forceX = (this.forceY = (this.velX = (this.velY = 0)));
    }

    final boolean isHidden() {
        return this.altitude < 0;
    }

    final void applyForces() {
        // With sub-steps, force and velocity are each divided per step and integer division
        // truncates, so force 5 over 4 sub-steps adds 1. Velocity changes before position uses it.
        if (GameEngine.useSubSteps) {
            this.velX += this.forceX / GameEngine.subSteps;
            this.velY += this.forceY / GameEngine.subSteps;
            this.posX += this.velX / GameEngine.subSteps;
            this.posY += this.velY / GameEngine.subSteps;
        }
        else {
            this.velX += this.forceX;
            this.velY += this.forceY;
            this.posX += this.velX;
            this.posY += this.velY;
        }
        // Forces are consumed on each call, so they must be applied again every tick.
        this.forceX = 0;
        this.forceY = 0;
    }

    final void finish() {
        // Bit 0x10000 marks the unit for removal, and the engine is told the unit list changed.
        this.flags |= 0x10000;
        GameEngine.unitsChanged = true;
        if (GameEngine.selectedUnit != null && GameEngine.selectedUnit == this) {
            GameEngine.selectedUnit = null;
            GameEngine.setMode(GameEngine.previousMode);
        }
        if (GameEngine.focusedUnit != null && GameEngine.focusedUnit == this) {
            PlayerController.releaseFocus();
        }
        if (this.kind == 104 && this.attrs[2] == 7) {
            GameEngine.player.secondary = null;
        }
        // Kind 11 units whose attrs[5] or age equals this unit's age are marked too, this unit
        // included.
        if (this.kind == 11) {
            final int age = this.age;
            int i = 0;
            while (i < GameEngine.unitCount) {
                final Unit p = GameEngine.units[i];
                if (p != null && p.kind == 11 && (p.attrs[5] == age || p.age == age)) {
                    p.flags |= 0x10000;
                }
                ++i;
            }
        }
        // The companion is finished first and the link is dropped after.
        if (this.companion != null) {
            this.companion.finish();
            this.companion = null;
        }
    }

    final void clearReferences() {
        if (GameEngine.focusedUnit != null && GameEngine.focusedUnit == this) {
            PlayerController.releaseFocus();
        }
        if (GameEngine.selectedUnit != null && GameEngine.selectedUnit == this) {
            GameEngine.selectedUnit = null;
            GameEngine.setMode(GameEngine.previousMode);
        }
        // Selection and focus are released before the sprite, effect and animation links are
        // dropped.
        this.sprite = null;
        this.altSprite = null;
        this.effect = null;
        if (this.animator != null) {
            this.animator.free();
            this.animator = null;
        }
    }

    final boolean isActive() {
        return !this.hasFlag(32);
    }

    final boolean isFrozen() {
        return this.hasFlag(16);
    }

    final void reactivate() {
        // Only units carrying flag 32 are changed; active units are left as they are.
        if (!this.isActive()) {
            this.clearFlags(32);
            this.clearFlags(16);
            this.clearFlags(64);
            if (this.kind == 20 && this.isPrimaryRole()) {
                // The first primary kind 20 unit to reactivate only bumps spawnCounter; later ones
                // go to phase 9 instead.
                if (Unit.spawnCounter != 0) {
                    this.setPhase(9);
                }
                else {
                    ++Unit.spawnCounter;
                }
            }
            if (this.kind == 101) {
                this.addFlag(4);
            }
            if (this.kind == 100 && this.attrs[0] == 6) {
                this.addFlag(4);
                // A running cooldown2 is not restarted here. Kind 104 with subkind 27 overwrites
                // it with attrs[9] times 1000, so 30 gives 30000.
                if (Unit.cooldown2 <= 0) {
                    Unit.cooldown2 = 90000;
                }
            }
            else if (this.kind == 104 && this.attrs[2] == 27) {
                this.addFlag(8);
                this.addFlag(4);
                Unit.cooldown2 = this.attrs[9] * 1000;
            }
        }
    }

    final void deactivate() {
        // Kind 20 units change phase instead of setting flag 32, so they stay active here.
        if (this.kind == 20) {
            if (this.isPrimaryRole()) {
                final Unit e = findPartner(this.attrs[6]);
                final int state = this.state;
                if (state == 1) {
                    this.setPhase(7);
                    if (e != null) {
                        e.attrs[5] = 2;
                    }
                }
                else if (state == 2 || state == 3) {
                    if (e != null) {
                        e.setPhase(7);
                    }
                    this.attrs[5] = 2;
                }
            }
            else if (this.isSecondaryRole() || this.isTertiaryRole()) {
                this.attrs[5] = 3;
                final int state2 = this.state;
                if (state2 == 11) {
                    this.setPhase(7);
                }
                else if (state2 != 10 && state2 == 12) {
                    this.finish();
                }
            }
        }
        else {
            this.flags |= 0x20;
            if (this.kind == 100 && this.attrs[0] == 6) {
                // Clears flag 4, which reactivate sets for the same kind.
                this.flags &= 0xFFFFFFFB;
            }
            if (GameEngine.selectedUnit != null && GameEngine.selectedUnit == this) {
                GameEngine.selectedUnit = null;
                GameEngine.setMode(GameEngine.previousMode);
            }
            if (GameEngine.focusedUnit != null && GameEngine.focusedUnit == this) {
                PlayerController.releaseFocus();
            }
            if (this.kind == 104 && this.attrs[2] == 7) {
                GameEngine.player.secondary = null;
            }
        }
    }

    final void saveScreenPos() {
        // Positions are fixed point with 8 fractional bits. The screen copy keeps whole pixels
        // relative to the main map origin, so a save and restore drops the fraction. Example: posX
        // 7300 is pixel 28; with origin 10 it is saved as 18 and restores to (18 + 10) << 8 =
        // 7168.
        this.screenX = (this.posX >> 8) - TileMapManager.getMainX(0);
        this.screenY = (this.posY >> 8) - TileMapManager.getMainY(0);
        this.height = this.heightFixed >> 8;
    }

    final void restoreScreenPos() {
        // Addition binds tighter than the shift, so the origin is added back before scaling to
        // fixed point.
        this.posX = (this.screenX + TileMapManager.getMainX(0) << 8);
        this.posY = (this.screenY + TileMapManager.getMainY(0) << 8);
        this.heightFixed = this.height << 8;
    }

    final int getMode() {
        return this.cooldown3;
    }

    final int getDisplayMode() {
        // The value 95 defers to a per-kind attribute; other kinds return 95 itself.
        if (this.cooldown3 != 95) {
            return this.cooldown3;
        }
        if (this.kind == 0) {
            return this.attrs[39];
        }
        if (this.kind == 27) {
            return this.attrs[35];
        }
        if (this.kind == 8) {
            return this.attrs[20];
        }
        return this.cooldown3;
    }

    final int getTileHere() {
        // Tiles are 28 pixels square, so pixel 100 falls in tile 3. Division truncates toward
        // zero, so pixels -27 to 27 all map to tile 0.
        this.cornerIndices[8] = GameEngine.tileAt((this.posX >> 8) / 28, (this.posY >> 8) / 28);
        return this.cornerIndices[8];
    }

    public final void updateNeighborTiles() {
        // hitBox must be refreshed first, because its edges pick the tile columns and rows read
        // below.
        this.updateBounds(1);
        final int n = (this.posX >> 8) / 28;
        final int n2 = (this.posY >> 8) / 28;
        final int n3 = (this.hitBox[1] >> 8) / 28;
        final int n4 = (this.hitBox[3] >> 8) / 28;
        final int n5 = (this.hitBox[0] >> 8) / 28;
        final int n6 = (this.hitBox[2] >> 8) / 28;
        // Slots 0 to 3 hold the tiles at the hitBox edges on the unit's own row or column, and 4
        // to 7 the four hitBox corners. Slot 8 is the tile under the unit, and 9 to 12 the tiles
        // above, left, right and below it.
        this.cornerIndices[1] = GameEngine.tileAt(n, n3);
        this.cornerIndices[3] = GameEngine.tileAt(n, n4);
        this.cornerIndices[0] = GameEngine.tileAt(n5, n2);
        this.cornerIndices[2] = GameEngine.tileAt(n6, n2);
        this.cornerIndices[4] = GameEngine.tileAt(n5, n3);
        this.cornerIndices[5] = GameEngine.tileAt(n6, n3);
        this.cornerIndices[6] = GameEngine.tileAt(n5, n4);
        this.cornerIndices[7] = GameEngine.tileAt(n6, n4);
        this.cornerIndices[8] = GameEngine.tileAt(n, n2);
        this.cornerIndices[10] = GameEngine.tileAt(n - 1, n2);
        this.cornerIndices[11] = GameEngine.tileAt(n + 1, n2);
        this.cornerIndices[9] = GameEngine.tileAt(n, n2 - 1);
        this.cornerIndices[12] = GameEngine.tileAt(n, n2 + 1);
    }

    final boolean isOnSpecialTile() {
        // Reads slot 8 as last stored by getTileHere or updateNeighborTiles; it is not refreshed
        // here.
        final int n = this.cornerIndices[8];
        boolean b = false;
        // 0x200 is the airborne flag, so airborne units test tiles 18 to 21 and the others test 4
        // to 7.
        if ((this.flags & 0x200) == 0x0) {
            if (n == 5 || n == 6 || n == 7 || n == 4) {
                b = true;
            }
            return b;
        }
        if (n == 18 || n == 19 || n == 20 || n == 21) {
            b = true;
        }
        return b;
    }

    final boolean isFlying() {
        return (this.flags & 0x800) != 0x0 || this.kind == 2 || this.kind == 108 || this.kind == 31;
    }

    final void syncFlagsToBody() {
        if (this.sprite != null) {
            // Mirrors bit 0 of flags into bit 0 of the sprite's drawFlags.
            if ((this.flags & 0x1) != 0x0) {
                final TileMapManager sprite = this.sprite;
                sprite.drawFlags |= 0x1;
            }
            else if ((this.flags & 0x1) == 0x0) {
                final TileMapManager sprite2 = this.sprite;
                sprite2.drawFlags &= 0xFFFFFFFE;
            }
        }
    }

    public final boolean isDisabled() {
        return this.hasFlag(1024);
    }

    public final boolean isAirborne() {
        return this.hasFlag(512);
    }

    public final boolean isGrounded() {
        // Grounded means neither disabled (1024) nor airborne (512).
        return !this.hasFlag(1024) && !this.hasFlag(512);
    }

    // Total duration of the current animation, summed over all of its frames.
    final int getAnimationLength() {
        final int animation = this.getAnimation();
        final int frameCount = this.getFrameCount();
        final BitmapFont source = this.getTileMap();
        int total = 0;
        for (int i = 0; i < frameCount; i++) {
            total += source.getFrameDuration(animation, i);
        }
        return total;
    }

    public final void tickCooldown() {
        // Clamped, so cooldown never stays below zero.
        if (--this.cooldown <= 0) {
            this.cooldown = 0;
        }
    }

    public final boolean isCooldownReady() {
        return this.cooldown <= 0;
    }

    public final void renderBody() {
        if (this.sprite != null) {
            // Units drawn from sprite source 6 always use palette 0; others use their facing.
            if (GameEngine.sprites[6] == this.sprite.getSource()) {
                this.sprite.setPaletteId(0);
            }
            else {
                this.sprite.setPaletteId(this.facing);
            }
            // The body is drawn raised by height above its ground point.
            this.sprite.setPosition(this.screenX, this.screenY - this.height);
            this.sprite.draw();
        }
    }

    final int getDirection() {
        // Eight-way index. It is 0 for negative velY alone, 2 for positive velX alone, 4 for
        // positive velY alone and 6 for negative velX alone, with the diagonals in between. It is
        // -1 when not moving.
        int n;
        if (this.velX > 0) {
            if (this.velY > 0) {
                n = 3;
            }
            else if (this.velY < 0) {
                n = 1;
            }
            else {
                n = 2;
            }
        }
        else if (this.velX < 0) {
            if (this.velY > 0) {
                n = 5;
            }
            else if (this.velY < 0) {
                n = 7;
            }
            else {
                n = 6;
            }
        }
        else if (this.velY > 0) {
            n = 4;
        }
        else if (this.velY < 0) {
            n = 0;
        }
        else {
            n = -1;
        }
        return n;
    }

    final boolean hasMover() {
        return this.effect != null;
    }

    public final boolean isInvulnerable() {
        return this.hasFlag(536870912);
    }

    public final boolean isInStage0() {
        return this.attrs[6] == 0;
    }

    public final boolean isInStage1() {
        return this.attrs[6] == 1;
    }

    public final boolean isInStage2() {
        return this.attrs[6] == 2;
    }

    public final boolean canInteract() {
        return !this.hasMover() && this.isActive() && !this.hasFlag(64) && !this.isBuildingType() && this.state != 0;
    }

    public final boolean isNeutralKind() {
        return this.attrs[0] == 0;
    }

    public final boolean hasSpecialFlag() {
        return GameEngine.categoryTable[this.attrs[0]] == 65;
    }

    public final boolean isBaseKind() {
        return this.attrs[0] == 0;
    }

    public final boolean isSubKind11() {
        return this.attrs[2] == 11;
    }

    final void clearLinked() {
        if (this.companion != null) {
            this.companion.finish();
            this.companion = null;
        }
    }

    final void updateLinked() {
        if (this.companion != null) {
            this.companion.flags &= 0xFFFFFFEF;
            // Linking unfreezes the companion, sets its flags 8 and 4, and makes it copy this
            // unit's 1024 flag. releaseLinked undoes the first three.
            this.companion.flags |= 0x8;
            this.companion.flags |= 0x4;
            if (this.hasFlag(1024)) {
                this.companion.addFlag(1024);
            }
            else {
                this.companion.clearFlags(1024);
            }
        }
    }

    final void releaseLinked() {
        if (this.companion != null) {
            this.companion.flags |= 0x10;
            this.companion.flags &= 0xFFFFFFF7;
            this.companion.flags &= 0xFFFFFFFB;
        }
    }

    public final void checkAggro() {
        // Only units in state 1 look for targets, and aggro moves them to state 2. Types 28 and 7
        // never aggro.
        if (this.state == 1 && this.attrs[0] != 28 && this.attrs[0] != 7) {
            if (this.hasUnitInRect(this.attrs[8], this.attrs[9], this.attrs[10], this.attrs[11], 1)) {
                this.state = 2;
                this.attrs[19] = 0;
            }
            else {
                for (int i = 0; i < GameEngine.objectCount; ++i) {
                    final Unit l = GameEngine.objects[i];
                    if (l.kind == 3) {
                        // 7680 is 30 pixels in fixed point.
                        if (this.altitude <= 7680) {
                            final int mask;
                            // attrs[0] of 8, 9 or 16 matches bit 2 of the object's attrs[7], and 0
                            // matches bit 1. Any other type gets mask 0 and matches none.
                            if (this.attrs[0] != 8 && this.attrs[0] != 9 && this.attrs[0] != 16) {
                                mask = (this.attrs[0] == 0) ? 1 : 0;
                            }
                            else {
                                mask = 2;
                            }
                            final boolean b = (mask & l.attrs[7]) != 0x0 && l.state == 0;
                            if (b && GameEngine.isInsideRect(this, l.bounds2)) {
                                this.state = 2;
                                this.attrs[19] = 0;
                                this.attrs[15] = 14;
                                // The first match wins.
                                return;
                            }
                        }
                    }
                    else if (l.kind == 108 && !GameEngine.player.hasFlag(1024) && ((this.creator == GameEngine.player && GameEngine.player.target5 == null) || (GameEngine.player.target5 != null && !GameEngine.player.target5.hasFlag(512))) && GameEngine.touchesRect(this, l.hitBox) && this.attrs[0] != 1) {
                        this.state = 2;
                        this.attrs[19] = 0;
                        this.attrs[15] = 14;
                        return;
                    }
                }
            }
        }
    }

    public final void moveToEntity(final Unit unit) {
        if (unit != null) {
            this.setTargetAngle(unit.posX, unit.posY);
        }
    }

    public final boolean isBusyState() {
        return this.state == 15 || this.state == 31 || this.state == 32 || this.state == 33 || this.state == 16 || this.state == 36 || this.state == 12 || this.state == 19 || this.state == 34 || this.state == 13 || this.state == 14 || this.state == 17 || this.state == 18 || this.state == 35 || this.state == 54 || this.state == 56 || this.state == 55 || this.state == 59 || this.state == 60 || this.state == 57 || this.state == 58 || this.state == 62 || this.state == 63 || this.state == 66 || this.state == 67;
    }

    public final boolean canReceiveOrders() {
        final boolean hasMover = this.hasMover();
        boolean b = false;
        // A unit with a mover can take orders only on screen type 14, and role 3 never can.
        if (!hasMover || GameEngine.screenTypeOf(GameEngine.currentScreen) == 14) {
            if (this.hasRole3()) {
                return b;
            }
            if (this.isActive() && !this.hasFlag(64) && !this.isBusyState() && this.state != 0 && this.state != 40 && this.state != 41 && this.state != 53 && this.state != 47) {
                b = true;
            }
            return b;
        }
        return b;
    }

    public final boolean hasRole0() {
        return !this.isBlocked() && this.attrs[8] == 0;
    }

    public final boolean isBlocked() {
        // hasRole0, 1, 3, 4 and 5 require this to be false; hasRole2 and the Direct checks ignore
        // it.
        return !testBits(this.attrs[16], 16) || !testBits(this.attrs[16], 32);
    }

    public final boolean hasRole1() {
        return !this.isBlocked() && this.attrs[8] == 1;
    }

    public final boolean hasRole3() {
        return !this.isBlocked() && this.attrs[8] == 3;
    }

    public final boolean hasRole4() {
        return !this.isBlocked() && this.attrs[8] == 4;
    }

    public final boolean hasRole5() {
        return !this.isBlocked() && this.attrs[8] == 5;
    }

    public final boolean hasRole2() {
        return this.attrs[8] == 2;
    }

    public final boolean isRole5Direct() {
        return this.attrs[8] == 5;
    }

    public final boolean isRole4Direct() {
        return this.attrs[8] == 4;
    }

    public final boolean isReadyToAct() {
        return this.isActive() && !this.hasFlag(64) && this.state != 0 && this.state != 4 && this.hasTarget() && this.targetInRange();
    }

    public final boolean canBeAttacked() {
        return this.isActive() && !this.hasFlag(64) && this.state == 0 && this.isTargetable() && (((this.matchesPrimaryMode() && !GameEngine.player.isAlternateMode()) || (this.matchesAlternateMode() && GameEngine.player.isAlternateMode())) && (this.attrs[4] & 0x2000) != 0x0);
    }

    public final void chaseTarget(final Unit unit) {
        // Velocity magnitude is 2048 before fixedToInt, twice that of moveToward. Facing is the
        // 8-way index of the velocity turned half around.
        final int b = GLLib.atan2(this.posX - unit.posX, this.posY - unit.posY);
        this.velX = GLLib.fixedToInt(GLLib.cos(b) * 2048);
        this.velY = GLLib.fixedToInt(GLLib.sin(b) * 2048);
        this.setDirection((angleBetween(this.velX, this.velY) + 4) % 8);
        this.setSpeed(23);
    }

    public final void startCooldown(final int n) {
        if (this.cooldown <= 0) {
            this.cooldown = 3;
        }
    }

    public final void setState(final int state) {
        this.state = state;
    }

    public final void setSubKind(final int n) {
        this.attrs[2] = n;
    }

    public final void alignFacing() {
        this.updateBounds(3);
        this.updateBounds(0);
        this.updateBounds(1);
        if (this.getAnimation() == 3) {
            this.applyFacing(3);
        }
        else if (this.getAnimation() == 0) {
            this.applyFacing(1);
        }
        else if (this.getAnimation() == 2) {
            this.applyFacing(4);
        }
        else if (this.getAnimation() == 1) {
            this.applyFacing(2);
        }
    }

    public final boolean hasAbility() {
        return this.attrs[7] == 1;
    }

    public final boolean canBeSelected() {
        boolean b;
        if (this.hasMover()) {
            b = false;
        }
        else if (this.canPlaceLocked()) {
            // Units under canPlaceLocked can be selected only in state 22.
            b = (this.isActive() && !this.hasFlag(64) && this.state == 22);
        }
        else {
            b = (this.isActive() && !this.hasFlag(64) && this.state != 16 && this.state != 17 && this.state != 0 && this.state != 12 && this.state != 14 && this.state != 19);
        }
        return b;
    }

    public final void moveToward(final Unit unit) {
        final int b = GLLib.atan2(this.posX - unit.posX, this.posY - unit.posY);
        // Half the velocity magnitude of chaseTarget, with speed 22 instead of 23.
        this.velX = GLLib.fixedToInt(GLLib.cos(b) * 1024);
        this.velY = GLLib.fixedToInt(GLLib.sin(b) * 1024);
        this.setDirection((angleBetween(this.velX, this.velY) + 4) % 8);
        this.setSpeed(22);
    }

    final void shiftPosition(final int n, final int n2, final int n3, final int n4) {
        if (GameEngine.useSubSteps) {
            // With 2 sub-steps, n = 8 and n3 = 4 move posX by (8 / 2 + 4) / 2 = 4. Without
            // sub-steps the same call moves it by 12.
            final int n5 = n / GameEngine.subSteps + n3;
            final int n6 = n2 / GameEngine.subSteps + n4;
            this.posX += n5 / GameEngine.subSteps;
            this.posY += n6 / GameEngine.subSteps;
        }
        else {
            this.posX = n3 + n + this.posX;
            this.posY = n4 + n2 + this.posY;
        }
    }

    final int adjustByTerrain(int n, final int n2, final int n3) {
        if (n2 == 0) {
            if (n3 >= 5) {
                this.setHighlighted(true);
                n = n + 8 - n3;
            }
            else {
                this.setHighlighted(false);
                n += n3;
            }
        }
        else if (n2 == 1) {
            if (n3 >= 3 && n3 <= 5) {
                n += 2;
            }
            else if (n3 == 2) {
                ++n;
            }
            else if (n3 == 6) {
                ++n;
                this.setHighlighted(true);
                return n;
            }
            this.setHighlighted(false);
        }
        else {
            if (n3 >= 5) {
                this.setHighlighted(true);
                return n;
            }
            this.setHighlighted(false);
        }
        return n;
    }

    public final boolean moveWithCollision(final int n, final int n2, final int n3, final int n4) {
        final boolean airborne = this.hasFlag(512);
        int n5;
        // cooldown3 holds a layer base (70 when airborne, 20 when grounded) minus an offset. The
        // offset is kept so that only the base changes below. Example: 67 gives offset 3, and
        // landing on terrain 1 then makes it 17.
        if (this.cooldown3 > 20) {
            n5 = 70 - this.cooldown3;
        }
        else {
            n5 = 20 - this.cooldown3;
        }
        final int k = n3 - n;
        final int i = n4 - n2;
        // The step count is the larger distance in whole 28-pixel tiles plus one, so no step skips
        // a tile. Example: 100 px across and 30 px down gives max(3, 1) + 1 = 4 steps of 25 px
        // each.
        final int n6 = GLLib.max((GLLib.abs(k) >> 8) / 28, (GLLib.abs(i) >> 8) / 28) + 1;
        final int n7 = k / n6;
        final int n8 = i / n6;
        int n9 = n2;
        int n10 = n;
        int n11 = 0;
        MapCell mapCell;
        // Step towards the target about one tile at a time and stop at the first impassable point.
        while (true) {
            if (n11 >= n6) {
                mapCell = new MapCell(n3, n4);
                break;
            }
            n10 += n7;
            n9 += n8;
            if (!this.isPassable(n10, n9)) {
                mapCell = new MapCell(n10, n9);
                break;
            }
            ++n11;
        }
        final MapCell mapCell2 = new MapCell(n3, n4);
        // Terrain is read at the start point, in pixels, and it updates the layer whether or not
        // the path is clear.
        final int ba = GameEngine.terrainAt(n >> 8, n2 >> 8);
        if (ba == 12) {
            this.addFlag(512);
            this.cooldown3 = 70 - n5;
        }
        else if (ba == 1) {
            this.clearFlags(512);
            this.cooldown3 = 20 - n5;
        }
        else if (ba == 13) {
            this.addFlag(32768);
            if (airborne) {
                this.addFlag(512);
                this.cooldown3 = 70 - n5;
            }
            else {
                this.clearFlags(512);
                this.cooldown3 = 20 - n5;
            }
        }
        // True when the path is clear or the first blocked sample falls in the same pixel as the
        // target.
        return (mapCell2.x >> 8 == mapCell.x >> 8 && mapCell2.y >> 8 == mapCell.y >> 8);
    }

    /**
     * Returns null when there is no sprite and the kind has no sprite index.
     */
    final BitmapFont getTileMap() {
        BitmapFont bitmapFont = null;
        if (this.sprite != null) {
            bitmapFont = this.sprite.getSource();
        }
        else if (GameEngine.spriteIndexByKind[this.kind] >= 0) {
            bitmapFont = GameEngine.sprites[GameEngine.spriteIndexByKind[this.kind]];
        }
        return bitmapFont;
    }

    public final Unit getOwner() {
        if (this.carrier == null) {
            // Cached after the first successful lookup; a null result is looked up again on the
            // next call.
            this.carrier = GameEngine.findUnit(this.attrs[5]);
        }
        return this.carrier;
    }

    public final void drawHealthBar(final a.a.b.y graphics) {
        if (!this.hasFlag(64) && this.isActive() && !this.isFrozen() && (GameEngine.activeCutscene == null || !GameEngine.activeCutscene.isRunning() || !GameEngine.hideHudInCutscene)) {
            // The default bar is 35 by 3 pixels, centered on screenX. n5 is the current value and
            // n4 the maximum. Kinds not listed keep both at 0 and draw nothing.
            int n = 35;
            int n2 = this.screenX - n / 2;
            int n3 = this.screenY;
            int n4 = 0;
            int n5 = 0;
            int n6 = 3;
            switch (this.kind) {
                case 1: {
                    n5 = this.attrs[2];
                    n4 = this.attrs[4];
                    n3 -= 85;
                    break;
                }
                case 12: {
                    if ((this.hasTarget() && !this.targetInRange()) || this.suppressesHealthBar()) {
                        return;
                    }
                    n5 = this.attrs[0];
                    n4 = this.attrs[1];
                    n3 += 8;
                    break;
                }
                case 14: {
                    n5 = this.attrs[0];
                    n4 = this.attrs[1];
                    n3 -= 85;
                    break;
                }
                case 20: {
                    n5 = this.attrs[8];
                    n4 = this.attrs[9];
                    // Kind 20 draws a fixed 110 by 10 bar at screen point 185, 300.
                    n6 = 10;
                    n = 110;
                    n2 = 185;
                    n3 = 300;
                    break;
                }
                case 39: {
                    n5 = this.attrs[6];
                    n4 = this.attrs[5];
                    this.updateBounds(1);
                    if (!GameEngine.isRectEmpty(this.hitBox)) {
                        n = GLLib.fixedToInt(this.hitBox[2] - this.hitBox[0]);
                        final int centerX = centerX(this.hitBox);
                        final int centerY = centerY(this.hitBox);
                        n2 = (centerX >> 8) - TileMapManager.getMainX(0) - n / 2;
                        n3 = (centerY >> 8) - TileMapManager.getMainY(0);
                        break;
                    }
                    break;
                }
            }
            // Drawn only when both values are positive, which also keeps the division below from
            // hitting zero.
            if (n4 > 0 && n5 > 0) {
                graphics.setColor(16777215);
                GLLib.fillRect(graphics, n2, n3, n, n6);
                graphics.setColor(0);
                GLLib.drawRect(graphics, n2, n3, n, n6);
                int color;
                // Red (0xFF0000) at or below a third of the maximum, green otherwise. For example,
                // 10 of 40 is red, since 10 <= 13.
                if (n5 <= n4 / 3) {
                    color = 16711680;
                }
                else {
                    color = 65280;
                }
                graphics.setColor(color);
                // The inner fill spans the width minus one and is at least 1 pixel. Width 35 with
                // 10 of 40 gives 34 * 10 / 40 = 8.
                final int n7 = (n - 1) * n5 / n4;
                GLLib.fillRect(graphics, n2 + 1, n3 + 1, (n7 == 0) ? 1 : n7, n6 - 1);
            }
        }
    }

}
