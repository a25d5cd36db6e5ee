package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Actor
{
    private static int eventTimer;
    public static MapCell[] cells = new MapCell[1000];
    public static int cellCount = 0;
    int state;
    int kind;
    int posX, posY;
    int altitude;
    int screenX;
    int screenY;
    int flags;
    int[] attrs;
    int cooldown;
    int[] bounds2;
    private int facing;
    int drawLayer;
    int age;
    TileMapManager bodyAnim;
    TileMapManager sprite;
    TileMapManager altSprite;

    private void loadObject(final int kind, final short[] array) {
        this.cooldown = 0;
        this.kind = kind;
        this.age = array[1];
        // Positions are stored with 8 fractional bits, so a map value of 10 becomes 2560 (10 <<
        // 8).
        this.posX = array[2] << 8;
        this.posY = array[3] << 8;
        // Called before the switch because the TileMapManager constructors below read screenX and
        // screenY.
        this.saveScreenPos();
        // Defaults: initAnim 0, spriteId -1 (use the per-kind sprite table at the end) and
        // playmode -1 (passed as is to setSequence).
        short initAnim = 0;
        int spriteId = -1;
        int playmode = -1;
        switch (this.kind) {
            case 0: {
                this.attrs = new int[45];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                // attrs[3] keeps the map value even when the harder modes below force attrs[4] to
                // 1.
                this.attrs[3] = (this.attrs[4] = array[7]);
                if (GameEngine.isHardMode() || GameEngine.isExpertMode() || GameEngine.isOneHitMode()) {
                    this.attrs[4] = 1;
                }
                this.attrs[13] = 720;
                this.attrs[11] = 96000;
                // attrs[11] and attrs[12] both start at 96000.
                this.attrs[12] = this.attrs[11];
                this.attrs[33] = array[8];
                this.attrs[34] = 0;
                this.altitude = 12800;
                this.state = 0;
                (this.bodyAnim = new TileMapManager(GameEngine.sprites[17], 0, 0)).setSequence(0, -1);
                break;
            }
            case 1: {
                this.attrs = new int[39];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.facing = (this.attrs[1] = array[9]);
                // 30% of array[7], truncated by integer division: 50 gives 15, 3 gives 0.
                this.attrs[3] = array[7] * 30 / 100;
                // In one-hit mode attrs[2] and attrs[4] drop to 1, but attrs[3] keeps its value
                // from the unmodified array[7].
                this.attrs[2] = (this.attrs[4] = array[7]);
                if (GameEngine.isOneHitMode()) {
                    this.attrs[2] = 1;
                    this.attrs[4] = 1;
                }
                this.attrs[6] = array[11];
                this.attrs[7] = array[8];
                this.attrs[8] = array[12];
                this.attrs[9] = array[14];
                this.attrs[10] = array[15];
                this.attrs[11] = 200;
                this.attrs[12] = 512;
                this.attrs[13] = array[10];
                this.attrs[15] = array[13];
                this.attrs[17] = array[16];
                this.attrs[18] = array[18];
                this.attrs[19] = array[19];
                this.attrs[22] = array[20];
                this.attrs[23] = array[21];
                this.attrs[32] = array[22];
                // Starts with the low ten bits set (0x3FF); array[17] below can only clear bits,
                // never set them.
                this.attrs[16] = 1023;
                // Stationary or fixed-facing objects ignore array[9] and face 0.
                if (this.isStationary() || this.isFixedFacing()) {
                    this.attrs[1] = 0;
                    this.facing = 0;
                }
                // Each set bit of array[17] clears a group of bits in attrs[16].
                int n = 0;
                // Bit 0 clears 0x4, bit 1 clears 0x2 and bit 2 clears 0x30; higher bits clear
                // nothing. Example: array[17] = 5 gives n = 0x34 and attrs[16] = 0x3FF & ~0x34 =
                // 0x3CB (971). A value of 0 clears nothing.
                for (int n2 = 0; array[17] >> n2 != 0; ++n2) {
                    if ((array[17] >> n2 & 0x1) != 0x0) {
                        if (n2 == 0) {
                            n |= 0x4;
                        }
                        else if (n2 == 1) {
                            n |= 0x2;
                        }
                        else if (n2 == 2) {
                            n |= 0x30;
                        }
                    }
                }
                this.attrs[16] &= ~n;
                break;
            }
            case 2: {
                this.attrs = new int[33];
                // This kind keeps array[0] and the raw map coordinates as well as the shifted
                // position.
                this.attrs[0] = array[0];
                this.attrs[1] = array[2];
                this.attrs[2] = array[3];
                // Same 8-bit fixed-point scaling as posX and posY.
                this.attrs[3] = array[4] << 8;
                this.attrs[4] = array[5] << 8;
                this.attrs[7] = 178;
                this.attrs[16] = array[8];
                this.attrs[22] = array[9];
                this.attrs[21] = -1;
                this.altitude = array[6];
                this.drawLayer = array[7];
                // ORed in, so bits already present in flags are kept.
                this.flags |= 0x808;
                this.state = 0;
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                this.attrs = new int[5];
                this.attrs[0] = array[4];
                this.attrs[1] = (initAnim = array[5]);
                this.flags = array[6];
                this.drawLayer = array[7];
                this.attrs[3] = array[10];
                this.facing = array[11];
                this.attrs[2] = array[12];
                this.attrs[4] = array[13];
                // Unlike kind 7, the sprite index goes through GameEngine.spriteIds.
                spriteId = GameEngine.spriteIds[this.attrs[0]];
                break;
            }
            case 5: {
                this.attrs = new int[3];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.attrs[1] = array[5];
                this.attrs[2] = array[6];
                spriteId = 27;
                // Adds 0xC to any existing flags; sprite 27 plays with mode 1 rather than the
                // default -1.
                this.flags |= 0xC;
                playmode = 1;
                break;
            }
            case 6: {
                this.attrs = new int[7];
                initAnim = array[4];
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[0] = array[7];
                this.attrs[2] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.changeState2(0);
                break;
            }
            case 7: {
                this.attrs = new int[12];
                initAnim = (short)(this.attrs[1] = array[5]);
                // Used directly as a sprite index, with no GameEngine.spriteIds lookup.
                spriteId = (this.attrs[0] = array[4]);
                this.attrs[3] = -1;
                this.drawLayer = 101;
                this.flags = 12;
                playmode = 1;
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                this.attrs = new int[10];
                this.attrs[0] = (initAnim = array[4]);
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = 0;
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                this.attrs[9] = array[14];
                this.flags = array[5];
                this.drawLayer = array[6];
                // Every variant except 1 and 5 gets flag 0x10.
                if (this.attrs[7] != 1 && this.attrs[7] != 5) {
                    this.flags |= 0x10;
                    break;
                }
                break;
            }
            case 10: {
                break;
            }
            case 11: {
                this.attrs = new int[8];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[1] = array[7];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[7] = array[11];
                // Called after attrs is filled, so the first cycle starts from the loaded values.
                this.startCycle(0);
                break;
            }
            case 12: {
                this.attrs = new int[10];
                initAnim = array[4];
                this.flags = array[5];
                this.drawLayer = array[6];
                this.facing = array[7];
                this.attrs[0] = (this.attrs[1] = array[8]);
                this.attrs[2] = array[9];
                this.attrs[3] = array[10];
                this.attrs[5] = array[11];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                this.attrs[9] = array[14];
                // Called after attrs is filled, so motion starts from the loaded values.
                this.startMotion(0);
                break;
            }
            case 13: {
                this.attrs = new int[17];
                this.flags = array[4];
                this.drawLayer = array[5];
                this.attrs[0] = array[6];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                // A map value of -1 becomes Integer.MAX_VALUE, so attrs[2] compares above any real
                // count.
                if (this.attrs[2] == -1) {
                    this.attrs[2] = Integer.MAX_VALUE;
                }
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                // attrs[6] starts as a copy of attrs[5].
                this.attrs[6] = this.attrs[5];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                this.attrs[9] = array[14];
                this.attrs[10] = array[15];
                this.attrs[11] = array[16];
                this.attrs[12] = array[17];
                this.attrs[13] = array[18];
                this.attrs[15] = array[19];
                // Flag 4 is added before the timer starts.
                this.addFlag(4);
                this.startTimer(0);
                break;
            }
            case 14: {
                this.attrs = new int[7];
                spriteId = GameEngine.spriteIds[array[4]];
                initAnim = array[5];
                this.flags = array[6];
                this.drawLayer = array[7];
                this.attrs[0] = (this.attrs[1] = array[8]);
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[2] = array[11];
                this.facing = array[12];
                // Called after attrs is filled, so the first phase sees the loaded values.
                this.startPhase(0);
                break;
            }
            case 15: {
                this.attrs = new int[3];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.attrs[1] = array[7];
                this.flags = array[5];
                this.drawLayer = array[6];
                this.state = 0;
                break;
            }
            case 16: {
                this.flags = array[7];
                this.drawLayer = array[8];
                this.attrs = new int[10];
                this.attrs[0] = array[6];
                // Direction 0 gives +10 and 1 gives -10; any other value leaves attrs[1] at 0.
                if (this.attrs[0] == 0) {
                    this.attrs[1] = 10;
                }
                else if (this.attrs[0] == 1) {
                    this.attrs[1] = -10;
                }
                this.attrs[8] = array[9];
                this.attrs[9] = 3000;
                (this.altSprite = new TileMapManager(GameEngine.sprites[array[4]], this.screenX, this.screenY)).setSequence(array[5], -1);
                initAnim = 36;
                spriteId = 5;
                break;
            }
            case 17: {
                this.attrs = new int[4];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[6];
                this.attrs[3] = array[7];
                break;
            }
            case 19: {
                this.attrs = new int[12];
                this.attrs[1] = (initAnim = array[5]);
                this.attrs[4] = array[8];
                // Indexes inside extraSpriteIds are remapped; larger values are used as sprite
                // indexes directly.
                if (array[4] < GameEngine.extraSpriteIds.length) {
                    spriteId = (this.attrs[0] = GameEngine.extraSpriteIds[array[4]]);
                }
                else {
                    spriteId = (this.attrs[0] = array[4]);
                }
                // Keeps the spawn position in the same fixed-point form as posX and posY.
                this.attrs[6] = this.posX;
                this.attrs[7] = this.posY;
                this.flags = array[6];
                this.drawLayer = array[7];
                break;
            }
            case 20: {
                this.attrs = new int[11];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[2] = array[8];
                this.attrs[1] = array[7];
                this.attrs[3] = array[9];
                this.attrs[9] = 5000;
                this.attrs[8] = 5000;
                break;
            }
            case 21: {
                break;
            }
            case 22: {
                this.attrs = new int[22];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[21] = array[9];
                // facing and attrs[21] both come from array[9].
                this.facing = this.attrs[21];
                this.attrs[1] = array[7];
                this.attrs[2] = this.attrs[1];
                // One-hit mode sets both attrs[1] and attrs[2] to 1.
                if (GameEngine.isOneHitMode()) {
                    this.attrs[1] = 1;
                    this.attrs[2] = 1;
                }
                this.attrs[4] = array[8];
                this.attrs[5] = array[10];
                this.attrs[6] = array[12];
                this.attrs[7] = array[14];
                this.attrs[8] = array[15];
                this.attrs[9] = array[13];
                this.attrs[10] = array[11];
                this.attrs[11] = array[16];
                this.attrs[16] = array[17];
                this.attrs[17] = array[18];
                this.attrs[19] = array[19];
                break;
            }
            case 23: {
                this.attrs = new int[8];
                this.attrs[0] = array[5];
                this.attrs[1] = array[6];
                this.attrs[2] = array[7];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.attrs[7] = array[12];
                this.flags = array[4] | 0x4;
                this.drawLayer = 100;
                break;
            }
            case 24: {
                this.attrs = new int[13];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                // Only this field goes through GLLib.convertValue; the others are copied raw.
                this.attrs[1] = GLLib.convertValue(array[7]);
                this.attrs[2] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[7] = array[11];
                this.attrs[9] = array[12];
                this.attrs[10] = array[13];
                break;
            }
            case 25: {
                break;
            }
            case 26: {
                this.attrs = new int[8];
                spriteId = GameEngine.spriteIds[array[4]];
                initAnim = (short)(this.attrs[0] = array[5]);
                this.attrs[1] = array[6];
                this.drawLayer = array[7];
                this.flags = array[8];
                this.attrs[2] = array[9];
                this.attrs[3] = array[10];
                this.attrs[4] = array[11];
                this.attrs[5] = array[12];
                this.attrs[6] = array[13];
                this.attrs[7] = array[14];
                break;
            }
            case 27: {
                break;
            }
            case 28: {
                break;
            }
            case 29: {
                break;
            }
            case 30: {
                break;
            }
            case 31: {
                this.attrs = new int[2];
                this.attrs[1] = (initAnim = array[5]);
                this.attrs[0] = array[4];
                this.drawLayer = array[7];
                this.flags = array[6];
                spriteId = GameEngine.spriteIds[this.attrs[0]];
                break;
            }
            case 32: {
                break;
            }
            case 33: {
                this.attrs = new int[5];
                this.flags = array[4];
                this.drawLayer = array[5];
                this.attrs[0] = array[6];
                this.attrs[1] = array[7];
                // Packs the low bytes of array[8], array[9] and array[10] into bits 16–23, 8–15
                // and 0–7. The 0xFF masks drop the sign extension of negative shorts.
                this.attrs[2] = (array[8] & 0xFF) << 16 | (array[9] & 0xFF) << 8 | (array[10] & 0xFF);
                // A non-negative attrs[1] also supplies bits 24–31. Example: bytes 0x12, 0x34,
                // 0x56 with attrs[1] = 0x80 give 0x80123456, a negative int.
                if (this.attrs[1] >= 0) {
                    this.attrs[2] |= (this.attrs[1] & 0xFF) << 24;
                }
                this.attrs[3] = array[11];
                this.attrs[4] = array[12];
                break;
            }
            case 34: {
                break;
            }
            case 35: {
                break;
            }
            case 36: {
                this.attrs = new int[12];
                spriteId = (this.attrs[0] = GameEngine.spriteIds[array[4]]);
                initAnim = (short)(this.attrs[1] = array[5]);
                this.attrs[2] = array[6];
                this.flags = array[7];
                this.drawLayer = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[8] = array[14];
                this.attrs[9] = array[15];
                this.attrs[11] = array[16];
                // Each object loaded with attrs[9] == 1 adds one to the global
                // GameEngine.markedCount. Loading the same object twice counts it twice.
                if (this.attrs[9] == 1) {
                    ++GameEngine.markedCount;
                    break;
                }
                break;
            }
            case 37: {
                this.attrs = new int[4];
                initAnim = array[4];
                this.flags = array[5];
                // 2052 is 0x804: the same two bits that kind 2 sets, added after flags is loaded.
                this.addFlag(2052);
                this.drawLayer = array[6];
                // Passes the current bounds2 field; this method never assigns it.
                GameEngine.registerBounds(this.bounds2);
                break;
            }
            case 38: {
                break;
            }
            case 39: {
                this.attrs = new int[19];
                spriteId = (this.attrs[0] = GameEngine.spriteIds[array[4]]);
                this.flags = array[8];
                this.drawLayer = array[9];
                initAnim = (short)(this.attrs[1] = array[5]);
                this.attrs[2] = array[6];
                this.attrs[3] = array[7];
                this.attrs[5] = (this.attrs[6] = array[10]);
                if (GameEngine.isOneHitMode()) {
                    this.attrs[5] = 1;
                    this.attrs[6] = 1;
                }
                this.attrs[4] = array[11];
                this.facing = (this.attrs[7] = array[12]);
                this.attrs[8] = array[13];
                this.attrs[12] = array[14];
                this.attrs[13] = array[15];
                this.attrs[14] = array[16];
                this.attrs[16] = array[17];
                this.attrs[15] = this.attrs[16];
                this.attrs[18] = array[18];
                this.attrs[17] = this.attrs[18];
                break;
            }
            case 40: {
                this.attrs = new int[11];
                // The sprite comes from linkedSpriteIds, indexed by array[16] rather than
                // array[4].
                spriteId = (this.attrs[10] = GameEngine.linkedSpriteIds[array[16]]);
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[8] = array[14];
                this.attrs[9] = array[15];
                // The variant applies only when flag 32 is set and the start animation is not 3.
                if (this.hasFlag(32) && initAnim != 3) {
                    this.applyVariant(initAnim);
                    break;
                }
                break;
            }
            case 41: {
                this.attrs = new int[35];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.facing = array[9];
                // In stage 5 under boosted mode, attrs[1] and attrs[2] are doubled: 40 becomes 80.
                if (GameEngine.stageOf(GameEngine.currentLevel) == 5 && GameEngine.isBoostedMode()) {
                    this.attrs[2] = (this.attrs[1] = array[7] << 1);
                }
                else {
                    this.attrs[2] = (this.attrs[1] = array[7]);
                }
                this.attrs[4] = array[11];
                this.attrs[5] = array[8];
                this.attrs[7] = array[12];
                // attrs[6] holds the same map value (array[9]) as facing.
                this.attrs[6] = array[9];
                this.attrs[8] = 0;
                this.attrs[9] = 0;
                this.attrs[10] = array[10];
                this.attrs[11] = array[13];
                this.attrs[12] = 16;
                this.attrs[14] = 96;
                this.attrs[15] = 192;
                this.attrs[16] = 0;
                this.attrs[17] = 0;
                this.attrs[18] = 0;
                this.attrs[19] = 80;
                this.attrs[20] = 0;
                this.attrs[29] = 0;
                this.attrs[30] = 1;
                this.attrs[31] = 70;
                this.attrs[32] = array[14];
                this.attrs[33] = array[15];
                break;
            }
            case 42: {
                this.attrs = new int[9];
                spriteId = (this.attrs[0] = GameEngine.spriteIds[array[4]]);
                initAnim = (short)(this.attrs[1] = array[5]);
                this.attrs[2] = array[6];
                this.attrs[3] = array[7];
                this.attrs[4] = array[8];
                this.attrs[5] = array[9];
                this.attrs[6] = array[12];
                this.flags = array[10];
                this.drawLayer = array[11];
                this.facing = array[13];
                break;
            }
            case 43: {
                this.attrs = new int[6];
                this.attrs[0] = array[4];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                // Reduced mode divides attrs[3] by 3 with truncation (10 becomes 3); attrs[4]
                // keeps the undivided array[9].
                if (GameEngine.isReducedMode()) {
                    this.attrs[3] /= 3;
                }
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.flags = array[5];
                this.drawLayer = array[6];
                break;
            }
            case 100: {
                this.flags = array[6];
                this.attrs = new int[9];
                this.attrs[0] = array[7];
                this.attrs[1] = array[4];
                this.attrs[2] = array[5];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                // eventTimer is static, so every object of this kind resets the shared timer to
                // 2000.
                eventTimer = 2000;
                break;
            }
            case 101: {
                this.attrs = new int[2];
                this.attrs[0] = array[4];
                this.attrs[1] = array[6];
                this.flags = array[5];
                this.addFlag(4);
                break;
            }
            case 102: {
                // Map cells are collected into the shared static table.
                final MapCell cell = new MapCell(this.posX, this.posY);
                // The cell id comes from array[1], the same value stored in age.
                cell.id = this.age;
                cell.type = array[4];
                cell.prevX = array[5];
                cell.left = array[6];
                cell.depth = array[7];
                cell.layer = array[8];
                cell.top = array[9];
                cell.right = array[10];
                cell.bottom = array[11];
                // cells holds at most 1000 entries. This store is outside the try block below, so
                // a 1001st cell throws out of loadObject.
                cells[cellCount++] = cell;
                break;
            }
            case 103: {
                this.attrs = new int[4];
                this.attrs[0] = array[5];
                this.attrs[1] = array[6];
                this.attrs[3] = array[8];
                this.attrs[2] = array[7];
                this.flags = array[4];
                break;
            }
            case 104: {
                this.attrs = new int[18];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[7];
                this.attrs[3] = (this.attrs[4] = array[8]);
                this.attrs[6] = array[9];
                this.attrs[7] = array[10];
                this.attrs[8] = (this.attrs[9] = array[11]);
                // Type 43 starts attrs[9] at 0 while attrs[8] keeps the map value.
                if (this.attrs[2] == 43) {
                    this.attrs[9] = 0;
                }
                this.attrs[10] = array[12];
                this.attrs[11] = array[13];
                this.attrs[14] = array[14];
                this.attrs[15] = array[15];
                this.attrs[16] = array[16];
                this.attrs[17] = 0;
                this.flags = array[6];
                // Only type 27 takes its draw layer from attrs[14].
                if (this.attrs[2] == 27) {
                    this.drawLayer = this.attrs[14];
                    break;
                }
                break;
            }
            case 106: {
                this.attrs = new int[1];
                this.attrs[0] = array[4];
                this.flags = array[5];
                break;
            }
            case 107: {
                this.attrs = new int[7];
                this.attrs[0] = array[4];
                this.attrs[1] = array[6];
                this.attrs[2] = array[7];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.flags = array[5];
                break;
            }
            case 108: {
                break;
            }
            case 109: {
                this.attrs = new int[9];
                this.attrs[0] = (initAnim = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[8] = array[14];
                (this.sprite = new TileMapManager(GameEngine.sprites[12], this.screenX, this.screenY)).setSequence(initAnim, -1);
                break;
            }
            case 110: {
                break;
            }
            case 111: {
                break;
            }
            case 112: {
                break;
            }
            case 113: {
                this.attrs = new int[5];
                this.flags = array[7];
                this.drawLayer = array[6];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                break;
            }
            case 114: {
                this.attrs = new int[10];
                this.flags = array[7];
                this.drawLayer = array[6];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[8] = array[14];
                this.attrs[9] = array[15];
                (this.sprite = new TileMapManager(GameEngine.sprites[12], this.screenX, this.screenY)).setSequence(116, -1);
                break;
            }
            case 200: {
                this.drawLayer = array[4];
                // Kinds 200, 201 and 203 only set a layer and add 0x28 to flags; attrs stays
                // unassigned.
                this.flags |= 0x28;
                break;
            }
            case 201: {
                this.drawLayer = array[4];
                this.flags |= 0x28;
                break;
            }
            case 203: {
                this.drawLayer = array[4];
                this.flags |= 0x28;
                break;
            }
            default: {
                // Unknown kinds become -1, so the sprite step below skips them.
                this.kind = -1;
                break;
            }
        }
        try {
            // Only kinds 0–99 not excluded by skipsSprite get the shared sprite step. Kinds with
            // empty cases come through here with animation 0.
            if (this.kind >= 0 && this.kind < 100 && !this.skipsSprite(this.kind)) {
                // A case that set no sprite falls back to the per-kind table; a negative entry
                // there means no sprite.
                if (spriteId < 0) {
                    spriteId = GameEngine.kindSpriteIds[this.kind];
                }
                if (spriteId >= 0) {
                    (this.sprite = new TileMapManager(GameEngine.sprites[spriteId], this.screenX, this.screenY)).setSequence(initAnim, playmode);
                    if (this.shouldBeActive()) {
                        this.setActive(true);
                    }
                    else {
                        this.setActive(false);
                    }
                }
            }
        }
        catch (Exception ex) {
            // A sprite that fails to load leaves the object without one.
        }
    }
}
