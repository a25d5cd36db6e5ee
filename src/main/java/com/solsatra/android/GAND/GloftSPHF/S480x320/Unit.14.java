package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;

// Game unit: target marker and status drawing, tile and path checks, movement and chase steps,
// line of sight and combat state changes.
class Unit
{
    private static int[] lookupTable;
    private static boolean isUnitColor;
    private static int rectCount;
    private static int statusTimer;
    static Unit currentOwner;
    private static int[] colorRgba = new int[4];
    private static int[][] costTable;
    private static int statusValue;
    int state;
    int prevState;
    int kind;
    /**
     * Positions are fixed point with 8 fraction bits, and tiles are 28 pixels wide: (pos >> 8) /
     * 28 is the tile index.
     */
    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int screenX;
    int screenY;
    int flags;
    int[] attrs;
    int[] hitBox;
    int[] bounds2;
    int[] targetPos;
    int chainLevel;
    Unit target;
    Unit target2;
    public MapCell lastPosition;
    TileMapManager sprite;
    private int lastState = -1;
    
    private void drawTarget(final Graphics graphics) {
        if (!this.isVisible()) {
            return;
        }
        if (Game2.sprites[15] == null || this.sprite == null) {
            return;
        }
        int fn = -1;
        // Kinds not listed draw no marker. Kind 4 draws frame 0 only when its typeTable entry is
        // 23 or 0, so attrs[0] must index typeTable.
        switch (this.kind) {
            case 41: {
                fn = 2;
                break;
            }
            case 12: {
                fn = 0;
                break;
            }
            case 1: {
                fn = 0;
                break;
            }
            case 0: {
                fn = 0;
                break;
            }
            case 14: {
                fn = 0;
                break;
            }
            case 22: {
                fn = 0;
                break;
            }
            case 4: {
                final int n3 = Game2.typeTable[this.attrs[0]];
                if (n3 == 23 || n3 == 0) {
                    fn = 0;
                    break;
                }
                break;
            }
        }
        if (fn >= 0) {
            Game2.sprites[15].drawItemAt(graphics, fn, 0, this.screenX, this.screenY, this.sprite.drawFlags);
            drawQuad(Game2.sprites[15], Unit.colorRgba, fn, 0, this.posX, this.posY, this.sprite.drawFlags);
            isUnitColor = true;
        }
    }
    
    /**
     * Like checkPathStep, but only type-2 tiles block in mode 1. It returns true only when the
     * unit was moved onto the tile. A unit with attrs[0] == 7 is never moved and gets false.
     */
    private boolean handleTile(final int n, final int n2, final int n3) {
        boolean b = false;
        switch (n) {
            case 0: {
                b = false;
                if (Game2.getTileType(n2, n3) == 2) {
                    b = true;
                }
                if ((this.kind == 2 && !this.hasFlag(512)) & Game2.getTileType(n2, n3) == 12) {
                    b = true;
                    break;
                }
                break;
            }
            case 1: {
                if (Game2.getTileType(n2, n3) == 2 || (isAirborneKind(Game2.getTileType(n2, n3)) && this.posZ < 7680)) {
                    if (this.attrs[0] != 7) {
                        this.attrs[15] = Game2.getTileType(n2, n3);
                        this.state = 2;
                        if (this.attrs[3] == 0) {
                            this.posY = (n3 * 28 + GLLib.random(0, 28) << 8);
                            this.posY += this.attrs[14];
                        }
                        else if (this.attrs[4] == 0) {
                            this.posX = (n2 * 28 + GLLib.random(0, 28) << 8);
                        }
                        else if (this.attrs[3] != 0 && this.attrs[4] != 0) {
                            final int trunc = n2 * 28 + GLLib.random(0, 28);
                            this.posX = (trunc << 8);
                            this.posY = (this.attrs[6] + ((trunc - (this.attrs[5] >> 8)) * this.attrs[4] / this.attrs[3] << 8));
                        }
                        b = true;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        return b;
    }
    
    public static void drawStatus(final Graphics graphics) {
        if (Game2.isPaused() || Game2.isLoading()) {
            return;
        }
        if (Unit.currentOwner == null) {
            return;
        }
        if ("" != "") {
            Game2.drawString(graphics, "", Game2.fonts[5], 478, 70, 24, true, 0);
        }
        // Counts down on every call, even when nothing is drawn. A timer of 3 draws the text on
        // three calls, then stops.
        if (--Unit.statusTimer < 0) {
            return;
        }
        String g;
        // An owner in state 1 shows no text.
        if (Unit.currentOwner.state != 1) {
            g = replaceFirstFormat("\\0" + Game2.getText(884), "" + Unit.statusValue);
        }
        else {
            g = "";
        }
        if (g != "") {
            Game2.drawString(graphics, g, Game2.fonts[4], 240, 106, 3, true, 1);
        }
    }
    
    private int[] computePath(final boolean b) {
        int n = this.sprite.getSource().getGlyphType(this.getPosX(), 0);
        if (b) {
            n = this.sprite.getCurrentTile();
        }
        if (this.getTileMap().hasMarkers(n, -1)) {
            int posY = 0;
            if (b) {
                posY = this.getPosY();
            }
            // lookupTable is one static array for all units, so each call replaces the array
            // returned by the previous one.
            Unit.lookupTable = this.getTileMap().getItemPixels(this.getPosX(), posY, null, 1, -1);
            if (this.hasFlag(1)) {
                // Negates the first value of every four-int group to mirror the table for units
                // carrying flag 1.
                for (int i = 0; i < Unit.lookupTable.length; i += 4) {
                    Unit.lookupTable[i] = -Unit.lookupTable[i];
                }
            }
        }
        else {
            Unit.lookupTable = null;
        }
        return Unit.lookupTable;
    }
    
    private void tryStep(final int n, final int n2, final int n3) {
        if (this.spawnCompanion(n, n2, n3)) {
            this.updateLinked();
        }
    }
    
    private void setHidden(final boolean b) {
        final BitmapFont source = this.sprite.getSource();
        if (b) {
            source.formatFlags |= 0x4000;
        }
        else {
            source.formatFlags &= ~0x4000;
        }
    }
    
    private static void drawRects(final Graphics graphics) {
        if (Unit.rectCount > 0) {
            if (Game2.debugMode) {
                GLLib.setColor(16711935);
                for (int i = 0; i < Unit.rectCount; ++i) {
                    GLLib.drawRect(GLLib.fixedToInt(Unit.costTable[i][0] - Game2.camera[0]), GLLib.fixedToInt(Unit.costTable[i][1] - Game2.camera[1]), GLLib.fixedToInt(Unit.costTable[i][2] - Unit.costTable[i][0]), GLLib.fixedToInt(Unit.costTable[i][3] - Unit.costTable[i][1]));
                }
            }
            final int s = TileMapManager.getLayer2Width(2);
            final int n = TileMapManager.getLayer2Height(2);
            // Redraws layer-2 tiles flagged 0x80 under each rectangle. Layer 1 is added when game
            // flag 128 is set. Corners go fixed point → pixels → tiles: 14336 → 56 → tile 2.
            for (int j = 0; j < Unit.rectCount; ++j) {
                final int n2 = Unit.costTable[j][0] >> 8;
                final int n3 = Unit.costTable[j][1] >> 8;
                final int n4 = Unit.costTable[j][2] >> 8;
                final int n5 = Unit.costTable[j][3] >> 8;
                final int n6 = n2 / 28;
                final int n7 = n3 / 28;
                final int n8 = n4 / 28;
                final int n9 = n5 / 28;
                // Clamping keeps indices inside the layer, so a rectangle partly off the map still
                // redraws its edge tiles. Both bounds are inclusive.
                int aj = Game2.clamp(n6, 0, s - 1);
                final int aj2 = Game2.clamp(n8, 0, s - 1);
                int n10 = Game2.clamp(n7, 0, n - 1);
                int n11 = Game2.clamp(n9, 0, n - 1);
                while (n10 <= n11) {
                    for (int k = aj; k <= aj2; ++k) {
                        final int n12 = k * 28 - TileMapManager.getMainX(0);
                        final int n13 = n10 * 28 - TileMapManager.getMainY(0);
                        if ((Game2.getTileFlags(k, n10) & 0x80) != 0x0) {
                            TileMapManager.drawSprite(graphics, 2, k, n10, n12, n13);
                            if (Game2.isFlagSet(128)) {
                                TileMapManager.drawSprite(graphics, 1, k, n10, n12, n13);
                            }
                        }
                    }
                    ++n10;
                }
            }
        }
    }
    
    private void updateChase(final boolean b) {
        // The push vector is 768 scaled by cos/sin of the angle between the two positions. The
        // player takes it unless in state 5.
        if (overlaps(this, Game2.player)) {
            this.bb(0);
            if (b && !Game2.player.isBusy() && Game2.player.cooldown <= 0 && !Game2.isEmptyRect(this.bounds2) && Game2.rectsIntersect(Game2.player.hitBox, this.bounds2)) {
                final int b2 = GLLib.atan2(this.posX - Game2.player.posX, this.posY - Game2.player.posY);
                this.velX = GLLib.fixedToInt(GLLib.cos(b2) * 768);
                this.velY = GLLib.fixedToInt(GLLib.sin(b2) * 768);
                if (Game2.player.state != 5) {
                    Game2.player.velX = this.velX;
                    Game2.player.velY = this.velY;
                }
                Game2.player.holder = this;
                Game2.player.target = this;
            }
            else if (Game2.player.holder == this) {
                Game2.player.holder = null;
                Game2.player.target = null;
                Game2.player.clearMotion();
            }
        }
        for (int i = 0; i < Game2.unitCount; ++i) {
            final Unit unit = Game2.units[i];
            // Ineligible units drop this unit as their target, so a stale chase target does not
            // survive.
            if (unit.kind != 1 || this.isDead(unit) || unit.hasRole4() || unit.isFrozen()) {
                if (unit.target == this) {
                    unit.target = null;
                }
            }
            else {
                this.bb(0);
                if (overlaps(this, unit)) {
                    unit.bb(1);
                    if (!b || Game2.isEmptyRect(this.bounds2) || !Game2.rectsIntersect(unit.hitBox, this.bounds2)) {
                        continue;
                    }
                    final int b3 = GLLib.atan2(this.posX - unit.posX, this.posY - unit.posY);
                    this.velX = GLLib.fixedToInt(GLLib.cos(b3) * 768);
                    this.velY = GLLib.fixedToInt(GLLib.sin(b3) * 768);
                    unit.velX = this.velX;
                    unit.velY = this.velY;
                    unit.target = this;
                    if (unit.kind != 1 || unit.state == 61) {
                        continue;
                    }
                    // Switching to 61 happens once. Later frames only refresh the velocity and
                    // target.
                    unit.setSpeed(61);
                }
            }
        }
    }
    
    private void performAction(final boolean b) {
        if (b) {
            // Only the 0x600 bits of this unit's flags pass to the spawned effect.
            Game2.spawnUnit(this.getBoxX(3), this.getBoxY(3), 46, 2).addFlag(this.flags & 0x600);
            Game2.playHitEffect();
            Game2.shakeScreen(3, 3, 16);
            if (this.getPosX() == 4 && this.transferTo(this.attrs[4], false)) {
                // Cleared after a successful transfer, so the same attrs[4] is not transferred
                // twice.
                this.attrs[4] = -1;
            }
        }
        else {
            this.setActionMode(this.posX, this.posY, -1, true, true, false, 2);
            if (this.transferTo(this.attrs[4], false)) {
                this.attrs[4] = -1;
            }
        }
        // Runs on both branches.
        this.finish();
    }
    
    /**
     * Mode 0 returns the next path state, or -1 when the tile blocks. Modes 1 and others always
     * return -1, and mode 1 may first drop the unit onto the tile it hit.
     */
    private int checkPathStep(final int n, final int n2, final int n3, int n4) {
        switch (n) {
            case 0: {
                if (Game2.getTileType(n2, n3) == 2) {
                    n4 = -1;
                    break;
                }
                if (n4 == 0 && Game2.getTileType(n2, n3) != 12) {
                    n4 = -1;
                    break;
                }
                if (n4 == 1 && Game2.getTileType(n2, n3) == 12) {
                    n4 = 0;
                    break;
                }
                if (n4 == 2 && Game2.getTileType(n2, n3) == 12) {
                    n4 = -1;
                    break;
                }
                break;
            }
            case 1: {
                final boolean blocked = Game2.getTileType(n2, n3) == 2 || (!this.hasFlag(512) && Game2.getTileType(n2, n3) == 12);
                // posZ is fixed point, so 7680 is 30 pixels. Units at or above that height pass
                // over airborne-kind tiles.
                if (blocked || (isAirborneKind(Game2.getTileType(n2, n3)) && this.posZ < 7680)) {
                    if (this.attrs[0] != 7) {
                        this.attrs[15] = Game2.getTileType(n2, n3);
                        this.state = 2;
                        if (this.attrs[3] == 0) {
                            // Picks a random pixel in the tile's 28-pixel band and shifts it into
                            // fixed point. Row 3 with offset 5 gives (84 + 5) << 8 = 22784.
                            this.posY = (n3 * 28 + GLLib.random(0, 28) << 8);
                            this.posY += this.attrs[14];
                        }
                        else if (this.attrs[4] == 0) {
                            this.posX = (n2 * 28 + GLLib.random(0, 28) << 8);
                        }
                        else if (this.attrs[3] != 0 && this.attrs[4] != 0) {
                            final int trunc = n2 * 28 + GLLib.random(0, 28);
                            this.posX = (trunc << 8);
                            // Keeps the unit on the line through (attrs[5], attrs[6]) with slope
                            // attrs[4]/attrs[3]. attrs[3] is nonzero here. The division truncates
                            // before the shift: x 100, origin 80, slope 1/2 adds 10 << 8 = 2560.
                            this.posY = (this.attrs[6] + ((trunc - (this.attrs[5] >> 8)) * this.attrs[4] / this.attrs[3] << 8));
                        }
                    }
                }
                n4 = -1;
                break;
            }
            default: {
                n4 = -1;
                break;
            }
        }
        return n4;
    }
    
    private void moveTo(final int n, final int n2, final int n3, final int n4) {
        this.setAnim(this.adjustByTerrain(n, 0, n3), n2);
    }
    
    /**
     * With mode 0, attrs[2] values 5..7 mirror to n + 8 - attrs[2] with highlighting on. For
     * example, 6 gives n + 2. Mode 1 folds onto three frames: 3..5 → n+2, 2 → n+1, 6 → n+1
     * highlighted. Other modes keep n.
     */
    private void setDirection(final int n, final int n2, final int n3) {
        int n4 = n;
        final int n5 = this.attrs[2];
        if (n3 == 0) {
            if (n5 >= 5) {
                this.setHighlighted(true);
                n4 = n + 8 - n5;
            }
            else {
                this.setHighlighted(false);
                n4 = n + n5;
            }
        }
        else if (n3 == 1) {
            if (n5 >= 3 && n5 <= 5) {
                n4 = n + 2;
                this.setHighlighted(false);
            }
            else if (n5 == 2) {
                n4 = n + 1;
                this.setHighlighted(false);
            }
            else if (n5 == 6) {
                n4 = n + 1;
                this.setHighlighted(true);
            }
            else {
                this.setHighlighted(false);
            }
        }
        else if (n5 >= 5) {
            this.setHighlighted(true);
        }
        else {
            this.setHighlighted(false);
        }
        this.setAnim(n4, n2);
    }
    
    final void setAnim(final int n, final int n2) {
        if (this.sprite != null) {
            // restart the sequence when the current animation is requested again with a loop count
            if (this.lastState == -1 && n2 != -1 && n == this.getPosX()) {
                this.sprite.setSequence(-1, 1);
            }
            this.sprite.setSequence(n, n2);
            // Records the loop count. The restart above can happen again only after a call with
            // loop count -1.
            this.lastState = n2;
        }
    }
    
    public final int angleTo(final Unit unit, final int n, final int n2) {
        this.bb(2);
        unit.bb(0);
        // Falls back to raw positions when either box is empty. Kind 22 always uses positions, and
        // kind 12 aims from its box 2 instead of targetPos.
        final boolean g = Game2.isEmptyRect(this.targetPos);
        final boolean g2 = Game2.isEmptyRect(unit.bounds2);
        int n3;
        int n4;
        int n5;
        int n6;
        if (!g && !g2) {
            if (this.kind == 12) {
                n3 = this.getBoxX(2);
                n4 = this.getBoxY(2);
            }
            else {
                n3 = this.targetPos[0];
                n4 = this.targetPos[1];
            }
            n5 = unit.getBoxX(0);
            n6 = unit.getBoxY(0);
            if (this.kind == 22) {
                n3 = this.posX;
                n4 = this.posY;
                n5 = unit.posX;
                n6 = unit.posY;
            }
        }
        else {
            n3 = this.posX;
            n4 = this.posY;
            n5 = unit.posX;
            n6 = unit.posY;
        }
        return GLLib.atan2(n5 - n3, n6 - n4);
    }
    
    final void attack(final Unit unit, final int n, final int n2, final int n3, final int n4, final int n5) {
        this.dispatchAction(unit, n, n2, n3, n4, n5, 0, -1, true);
    }
    
    // Walks the tile line between both units; returns true as soon as a tile blocks it.
    public final boolean hasLineOfSight(final Unit unit, final Unit unit2, final int n) {
        final int n2 = unit.posX >> 8;
        final int n3 = unit.posY >> 8;
        final int n4 = unit2.posX >> 8;
        final int n5 = unit2.posY >> 8;
        int n6 = n2 / 28;
        final int n7 = n4 / 28;
        int n8 = n3 / 28;
        final int n9 = n5 / 28;
        final boolean hasFlag = unit.hasFlag(512);
        final boolean hasFlag2 = unit2.hasFlag(512);
        // Path state for checkPathStep mode 0. With 4, only type-2 tiles block. With 2, type-12
        // tiles also block. With 1, the line may enter type-12 tiles but must then stay on them
        // until the end.
        int n10;
        if (hasFlag) {
            n10 = 4;
        }
        else if (hasFlag2) {
            n10 = 1;
        }
        else {
            n10 = 2;
        }
        int n11 = n7 - n6;
        int n12 = n9 - n8;
        int n13 = 1;
        if (n11 < 0) {
            n11 = -n11;
            n13 = -1;
        }
        int n14 = 1;
        if (n12 < 0) {
            n12 = -n12;
            n14 = -1;
        }
        if (n11 > n12) {
            int n15 = n11 >> 1;
            while (true) {
                if (n6 == n7) {
                    break;
                }
                final int checkPathStep = this.checkPathStep(0, n6, n8, n10);
                if (checkPathStep < 0) {
                    return true;
                }
                n10 = checkPathStep;
                n6 += n13;
                n15 += n12;
                if (n15 <= n11) {
                    continue;
                }
                n8 += n14;
                n15 -= n11;
            }
        }
        else {
            int n16 = n12 >> 1;
            while (true) {
                if (n8 == n9) {
                    break;
                }
                final int checkPathStep2 = this.checkPathStep(0, n6, n8, n10);
                if (checkPathStep2 < 0) {
                    return true;
                }
                n10 = checkPathStep2;
                n8 += n14;
                n16 += n11;
                if (n16 <= n12) {
                    continue;
                }
                n6 += n13;
                n16 -= n12;
            }
        }
        return false;
    }
    
    final void addFlag(final int n) {
        this.flags |= n;
    }
    
    final void removeFlag(final int n) {
        this.flags &= ~n;
    }
    
    final boolean hasFlag(final int n) {
        return (this.flags & n) != 0x0;
    }
    
    final int getAttr(final int n) {
        return this.attrs[n];
    }
    
    public final Unit spawnProjectile(final int n, final int n2, final int n3) {
        final Unit unit = Game2.spawnUnit(this.posX, this.posY, 46, 7);
        unit.addFlag(2052);
        // Each spawned projectile is one chain level deeper than its spawner.
        unit.chainLevel = this.chainLevel + 1;
        final int startX = this.targetPos[0];
        final int startY = this.targetPos[1];
        // Midpoint of the x values: (2560 + 5120) >> 1 = 3840.
        final int midX = startX + n2 >> 1;
        // the arc peaks above the higher of the two end points
        final int topY = startY <= n3 ? startY : n3;
        unit.attrs[2] = 0;
        unit.attrs[4] = startX;
        unit.attrs[5] = startY;
        unit.attrs[6] = midX;
        // 17900 in fixed point is about 70 pixels above the higher end point.
        unit.attrs[7] = topY - 17900;
        unit.attrs[8] = n2;
        unit.attrs[9] = n3;
        return unit;
    }
    
    final void setAttr(final int n, final int n2) {
        this.attrs[n] = n2;
    }
    
    /**
     * Unlike setAnim, always restarts the sequence first.
     */
    final void forceState(final int n, final int n2) {
        if (this.sprite != null) {
            this.sprite.setSequence(-1, 1);
            this.sprite.setSequence(n, n2);
            this.lastState = n2;
        }
    }
    
    public final void queueMove(final int n, final int n2, final int n3) {
        this.updateState(n, n2, true);
    }
    
    public final void queueAttack(final int n, final int n2, final int n3) {
        this.updateAction(n, n2, true);
    }
    
    /**
     * Mode 0 accepts the range n..n+4 and mode 1 accepts n..n+2. Any other mode needs an exact
     * match.
     */
    public final boolean isKindOf(final int n, final int n2) {
        if (n2 == 0) {
            return this.getPosX() >= n && this.getPosX() <= n + 4;
        }
        if (n2 != 1) {
            return this.getPosX() == n;
        }
        return this.getPosX() >= n && this.getPosX() <= n + 2;
    }
    
    /**
     * Returns 1 when there is no cell or the chain ends, 3 when the move fails, 2 while the cell's
     * key stays positive, and 4 after advancing to the next cell.
     */
    public final int useWeapon(final int n, final int n2) {
        if (this.lastPosition == null) {
            return 1;
        }
        if (this.moveDirect(this.lastPosition.x, this.lastPosition.y, n)) {
            final MapCell lastPosition = this.lastPosition;
            // Each successful move spends n2 from the key. A key of 5 with n2 = 2 advances on the
            // third move.
            lastPosition.sortKey -= n2;
            if (lastPosition.sortKey <= 0) {
                this.lastPosition = findSpriteById(this.lastPosition.prevX);
                if (this.lastPosition == null) {
                    return 1;
                }
                this.lastPosition.updateSortKey();
                return 4;
            }
            else {
                return 2;
            }
        }
        else {
            return 3;
        }
    }
    
    public final void takeDamage(final int n, final int n2) {
        this.attrs[0] -= n;
        // Every further hit while attrs[0] stays at or below zero runs the state-4 entry again,
        // including its spawn, shake and sound.
        if (this.attrs[0] <= 0) {
            this.changeState(4);
        }
        else if (this.hasRole4Check() && this.state != 2 && this.state != 3) {
            // Only damage types 0 and 3 make the unit turn on the player.
            if (n2 == 0 || n2 == 3) {
                this.target2 = Game2.player;
                this.changeState(2);
            }
        }
    }
    
    public final void changeState(final int n) {
        switch (n) {
            case 1: {
                this.stopMoving();
                this.target2 = null;
                break;
            }
            case 2: {
                switch (this.attrs[3]) {
                    case 0: {
                        this.moveX(0, -1, 0);
                        break;
                    }
                    case 1: {
                        this.moveX(11, -1, 0);
                        break;
                    }
                    case 2: {
                        this.setAnim(22, -1);
                        break;
                    }
                    case 3: {
                        this.setAnim(25, -1);
                        break;
                    }
                }
                this.attrs[4] = this.attrs[5];
                break;
            }
            case 3: {
                this.stopMoving();
                this.attrs[6] = this.attrs[7];
                break;
            }
            case 4: {
                Game2.spawnUnit(this.posX, this.posY, 46, 3);
                Game2.shakeScreen(4, 4, 4);
                Game2.playSound(17);
                // attrs[3] values outside 0..3 leave the animation unchanged.
                switch (this.attrs[3]) {
                    case 0: {
                        this.setAnim(10, 1);
                        break;
                    }
                    case 1: {
                        this.setAnim(21, 1);
                        break;
                    }
                    case 2: {
                        this.setAnim(24, 1);
                        break;
                    }
                    case 3: {
                        this.setAnim(27, 1);
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // prevState is written after the entry actions, so those actions still see the old state
        // in this.state.
        this.prevState = this.state;
        this.state = n;
    }
}
