/*
 * Builds one game unit from a level record: parseRecord takes a type code and a short array,
 * stores the group id and a position scaled by 256, caches the screen position, then switches on
 * the type to fill a per-type params array, flags, cooldown2 and sometimes frameIndex from fixed
 * record offsets. Several types then call a state helper or build extra renderers. After the
 * switch, types 0–99 not excluded by isSpecialKind get a TileMapRenderer from the chosen sprite
 * data and animation, highlighted by the lowest flag bit. Type 102 records instead append to the
 * static pathNodes table that all units share, and unknown types mark the unit with kind -1.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
    /**
     * Static, so one value serves every unit; in this code it is only written by type 100 records,
     * which set it to 2000.
     */
    private static int sharedTimer;
    /**
     * Fixed table of 1000 path nodes shared by all units, filled in record order by type 102;
     * pathNodeCount is the next free slot and is never reset here.
     */
    public static PathNode[] pathNodes = new PathNode[1000];
    public static int pathNodeCount = 0;
    int state;
    int kind;
    /**
     * posX and posY hold the record position with 8 fractional bits, so a record value of 50
     * becomes 50 << 8 = 12800.
     */
    int posX;
    int posY;
    /**
     * Type 0 sets 12800, which is 50 in the same 8-bit fixed point as posX; type 2 copies data[6]
     * unscaled.
     */
    int radius;
    int screenX;
    int screenY;
    /**
     * Bit set whose meaning depends on kind; after the switch its lowest bit decides whether the
     * sprite is highlighted.
     */
    int flags;
    /**
     * Per-kind slots: the array length and what each index holds differ by kind, and kinds with an
     * empty case get no array here.
     */
    int[] params;
    int timer;
    int[] attackMask;
    private int frameIndex;
    int cooldown2;
    int groupId;
    TileMapRenderer sprite;
    TileMapRenderer secondarySprite;
    TileMapRenderer effect;
    
    /**
     * Record layout shared by every kind: data[1] group id, data[2] and data[3] position, data[4]
     * onward kind-specific. Fields read from the record are taken from fixed offsets, so a record
     * shorter than its kind expects throws before the try block is reached.
     */
    private void parseRecord(int type, short[] data) {
        this.timer = 0;
        this.kind = type;
        this.groupId = data[1];
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        // Runs before the switch because the renderers built in cases 16, 109 and 114, and the
        // sprite built after the switch, are placed at screenX and screenY.
        saveScreenPos();
        // Defaults used when a case sets nothing: animation 0, spriteTypeId -1 meaning look up the
        // sprite by kind after the switch, and loopCount -1 passed to setAnim.
        short animId = 0;
        int spriteTypeId = -1;
        int loopCount = -1;
        switch(this.kind) {
        case 0 :
            this.params = new int[45];
            // The chained assignment stores data[4] both in params[0] and as the animation id.
            animId = (short) (this.params[0] = data[4]);
            this.flags = data[5];
            this.cooldown2 = data[6];
            // params[3] keeps the record value while params[4] is forced to 1 in hard, expert or
            // one-hit mode, so the two can differ afterwards.
            this.params[3] = (this.params[4] = data[7]);
            if( GameWorld.isHardMode() || GameWorld.isExpertMode() || GameWorld.isOneHitMode() ) {
                this.params[4] = 1;
            }
            this.params[13] = 720;
            this.params[11] = 96000;
            // params[12] starts as a copy of params[11], 96000.
            this.params[12] = this.params[11];
            this.params[33] = data[8];
            this.params[34] = 0;
            this.radius = 12800;
            this.state = 0;
            // Extra renderer from sprite data 17 at the origin, separate from the main sprite
            // built after the switch.
            this.effect = new TileMapRenderer(GameWorld.spriteData[17], 0, 0);
            this.effect.setAnim(0, -1);
            break;
        case 1 :
            this.params = new int[39];
            animId = (short) (this.params[0] = data[4]);
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.frameIndex = (this.params[1] = data[9]);
            // Integer 30 percent of data[7]: for 25, 25 * 30 / 100 = 7. One-hit mode below sets
            // params[2] and params[4] to 1 but leaves this value.
            this.params[3] = data[7] * 30 / 100;
            this.params[2] = data[7];
            this.params[4] = data[7];
            if( GameWorld.isOneHitMode() ) {
                this.params[2] = 1;
                this.params[4] = 1;
            }
            this.params[6] = data[11];
            this.params[7] = data[8];
            this.params[8] = data[12];
            this.params[9] = data[14];
            this.params[10] = data[15];
            this.params[11] = 200;
            this.params[12] = 512;
            this.params[13] = data[10];
            this.params[15] = data[13];
            this.params[17] = data[16];
            this.params[18] = data[18];
            this.params[19] = data[19];
            this.params[22] = data[20];
            this.params[23] = data[21];
            this.params[32] = data[22];
            // params[16] starts with its ten low bits set and loses the bits chosen by data[17]
            // below.
            this.params[16] = 1023;
            // isStance2 and isReady are called after params and flags are filled; if either holds,
            // params[1] and frameIndex are zeroed, overriding data[9].
            if( isStance2() || isReady() ) {
                this.params[1] = 0;
                this.frameIndex = 0;
            }
            // bits of data[17] select which bits are cleared from params[16]
            int clearMask = 0;
            // The 0xffff mask stops a negative short from sign-extending, so the loop stops after
            // the highest set bit, at most 16 steps; only bits 0 to 2 add to the mask. For
            // data[17] = 5, bits 0 and 2 give 4 | 48 = 52, and 1023 & ~52 = 971.
            for(int i = 0; ((data[17] & 0xffff) >> i) != 0; ++i) {
                if( (data[17] >> i & 1) != 0 ) {
                    switch(i) {
                    case 0 :
                        clearMask |= 4;
                        break;
                    case 1 :
                        clearMask |= 2;
                        break;
                    case 2 :
                        clearMask |= 48;
                        break;
                    }
                }
            }
            this.params[16] = ( ~(clearMask) & (this.params[16]) );
            break;
        case 2 :
            this.params = new int[33];
            // Unlike most kinds, type 2 keeps raw record fields: data[0], the unscaled position in
            // data[2] and data[3], and a second point from data[4] and data[5] scaled by 256.
            this.params[0] = data[0];
            this.params[1] = data[2];
            this.params[2] = data[3];
            this.params[3] = data[4] << 8;
            this.params[4] = data[5] << 8;
            // Stored as the difference, 178.
            this.params[7] = 2048 - 1870;
            this.params[16] = data[8];
            this.params[22] = data[9];
            this.params[21] = -1;
            this.radius = data[6];
            this.cooldown2 = data[7];
            // ORed rather than assigned, so bits 2048 and 8 are added to whatever flags already
            // holds.
            this.flags |= 2048 | 8;
            this.state = 0;
            break;
        case 3 :
            break;
        case 4 :
            this.params = new int[5];
            this.params[0] = data[4];
            animId = data[5];
            this.params[1] = animId;
            this.flags = data[6];
            this.cooldown2 = data[7];
            this.params[3] = data[10];
            this.frameIndex = data[11];
            this.params[2] = data[12];
            this.params[4] = data[13];
            // The sprite comes from GameWorld.spriteIds indexed by data[4], while the animation is
            // data[5].
            spriteTypeId = GameWorld.spriteIds[this.params[0]];
            break;
        case 5 :
            this.params = new int[3];
            animId = (short) (this.params[0] = data[4]);
            this.params[1] = data[5];
            this.params[2] = data[6];
            // Fixed sprite 27 and loopCount 1 instead of -1; flags gains bits 8 and 4.
            spriteTypeId = 27;
            this.flags |= 8 | 4;
            loopCount = 1;
            break;
        case 6 :
            this.params = new int[7];
            animId = data[4];
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.params[0] = data[7];
            this.params[2] = data[8];
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.params[6] = data[11];
            // changeState(0) runs after all of this kind's fields are filled.
            changeState(0);
            break;
        case 7 :
            this.params = new int[12];
            animId = (short) (this.params[1] = data[5]);
            // params[0] also serves as the sprite type id, and cooldown2 and flags are fixed to
            // 101 and 12 whatever the record holds.
            short baseSprite = (short) (this.params[0] = data[4]);
            this.params[3] = -1;
            this.cooldown2 = 101;
            this.flags = 12;
            spriteTypeId = baseSprite;
            loopCount = 1;
            break;
        case 8 :
            break;
        case 9 :
            this.params = new int[10];
            animId = data[4];
            this.params[0] = animId;
            this.params[1] = data[7];
            this.params[2] = data[8];
            this.params[3] = 0;
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.params[6] = data[11];
            this.params[7] = data[12];
            this.params[8] = data[13];
            this.params[9] = data[14];
            this.flags = data[5];
            this.cooldown2 = data[6];
            // Bit 16 is added to flags unless params[7] is 1 or 5.
            if( this.params[7] != 1 && this.params[7] != 5 ) {
                this.flags |= 16;
            }
            break;
        case 10 :
            break;
        case 11 :
            this.params = new int[8];
            animId = (short) (this.params[0] = data[4]);
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.params[1] = data[7];
            this.params[3] = data[8];
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.params[7] = data[11];
            // setStance(0) runs only after the record fields are stored.
            setStance(0);
            break;
        case 12 :
            this.params = new int[10];
            animId = data[4];
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.frameIndex = data[7] ;
            // params[0] and params[1] both start at data[8]; setState8(0) is called once they are
            // set.
            this.params[0] = (this.params[1] = data[8]);
            this.params[2] = data[9];
            this.params[3] = data[10];
            this.params[5] = data[11];
            this.params[7] = data[12];
            this.params[8] = data[13];
            this.params[9] = data[14];
            setState8(0);
            break;
        case 13 :
            this.params = new int[17];
            this.flags = data[4];
            this.cooldown2 = data[5];
            this.params[0] = data[6];
            this.params[1] = data[7];
            this.params[2] = data[8];
            // A record value of -1 is stored as Integer.MAX_VALUE instead.
            if( this.params[2] == -1 ) {
                this.params[2] = 0x7FFFFFFF;
            }
            this.params[3] = data[9];
            this.params[4] = data[10];
            this.params[5] = data[11];
            // params[6] starts as a copy of params[5].
            this.params[6] = this.params[5];
            this.params[7] = data[12];
            this.params[8] = data[13];
            this.params[9] = data[14];
            this.params[10] = data[15];
            this.params[11] = data[16];
            this.params[12] = data[17];
            this.params[13] = data[18];
            this.params[15] = data[19];
            // addFlags(4) and then commitCost(0) are called after every params slot is filled.
            addFlags(4);
            commitCost(0);
            break;
        case 14 :
            this.params = new int[7];
            // Sprite is GameWorld.spriteIds indexed by data[4]; setMoverState(0) below runs after
            // the fields are stored.
            spriteTypeId = GameWorld.spriteIds[data[4]];
            animId = data[5];
            this.flags = data[6];
            this.cooldown2 = data[7];
            this.params[0] = (this.params[1] = data[8]);
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.params[2] = data[11];
            this.frameIndex = data[12];
            setMoverState(0);
            break;
        case 15 :
            this.params = new int[3];
            animId = (short) (this.params[0] = data[4]);
            this.params[1] = data[7];
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.state = 0;
            break;
        case 16 :
            this.flags = data[7];
            this.cooldown2 = data[8];
            this.params = new int[10];
            this.params[0] = data[6];
            // params[0] of 0 gives params[1] = 10, 1 gives -10, and any other value leaves it 0.
            if( this.params[0] == 0 ) {
                this.params[1] = 10;
            }
            else if( this.params[0] == 1 ) {
                this.params[1] = -10;
            }
            this.params[8] = data[9];
            this.params[9] = 3000;
            // The record's sprite and animation go to secondarySprite; the main sprite is always
            // sprite 5, animation 36.
            this.secondarySprite = new TileMapRenderer(GameWorld.spriteData[data[4]], this.screenX, this.screenY);
            this.secondarySprite.setAnim(data[5], -1);
            animId = 36;
            spriteTypeId = 5;
            break;
        case 17 :
            this.params = new int[4];
            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[6];
            this.params[3] = data[7];
            break;
        case 19 :
            this.params = new int[12];
            animId = data[5];
            this.params[1] = animId;
            this.params[4] = data[8];
            // data[4] is mapped through itemSpriteIds when it is below that table's length,
            // otherwise used directly as the sprite id; either result is kept in params[0].
            spriteTypeId = data[4] < GameWorld.itemSpriteIds.length ? (this.params[0] = GameWorld.itemSpriteIds[data[4]]) : (this.params[0] = data[4]);
            // params[6] and params[7] keep the starting fixed-point position.
            this.params[6] = posX;
            this.params[7] = posY;
            this.flags = data[6];
            this.cooldown2 = data[7];
            break;
        case 20 :
            this.params = new int[11];
            animId = (short) (this.params[0] = data[4]);
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.params[2] = data[8];
            this.params[1] = data[7];
            this.params[3] = data[9];
            // params[8] and params[9] both start at 5000.
            this.params[9] = 5000;
            this.params[8] = 5000;
            break;
        case 21 :
            break;
        case 22 :
            this.params = new int[22];
            animId = (short) (this.params[0] = data[4]);
            this.flags = data[5];
            this.cooldown2 = data[6];
            // frameIndex and params[21] both take data[9].
            this.frameIndex = (this.params[21] = data[9]);
            this.params[1] = data[7];
            this.params[2] = this.params[1];
            // One-hit mode forces both copies of data[7] to 1.
            if( GameWorld.isOneHitMode() ) {
                this.params[1] = 1;
                this.params[2] = 1;
            }
            this.params[4] = data[8];
            this.params[5] = data[10];
            this.params[6] = data[12];
            this.params[7] = data[14];
            this.params[8] = data[15];
            this.params[9] = data[13];
            this.params[10] = data[11];
            this.params[11] = data[16];
            this.params[16] = data[17];
            this.params[17] = data[18];
            this.params[19] = data[19];
            break;
        case 23 :
            this.params = new int[8];
            this.params[0] = data[5];
            this.params[1] = data[6];
            this.params[2] = data[7];
            this.params[3] = data[8];
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.params[6] = data[11];
            this.params[7] = data[12];
            // Flags are data[4] with bit 4 added, and cooldown2 is fixed at 100.
            this.flags = data[4] | 1 << 2;
            this.cooldown2 = 100;
            break;
        case 24 :
            this.params = new int[13];
            animId = (short) (this.params[0] = data[4]);
            this.flags = data[5];
            this.cooldown2 = data[6];
            // params[1] is data[7] passed through GLLib.toFixed; the other slots are raw record
            // values.
            this.params[1] = GLLib.toFixed(data[7]);
            this.params[2] = data[8];
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.params[7] = data[11];
            this.params[9] = data[12];
            this.params[10] = data[13];
            break;
        case 25 :
            break;
        case 26 :
            this.params = new int[8];
            // In this layout cooldown2 is read before flags, at data[7] and data[8].
            spriteTypeId = GameWorld.spriteIds[data[4]];
            animId = (short) (this.params[0] = data[5]);
            this.params[1] = data[6];
            this.cooldown2 = data[7];
            this.flags = data[8];
            this.params[2] = data[9];
            this.params[3] = data[10];
            this.params[4] = data[11];
            this.params[5] = data[12];
            this.params[6] = data[13];
            this.params[7] = data[14];
            break;
        case 27 :
        case 28 :
        case 29 :
        case 30 :
            break;
        case 31 :
            this.params = new int[2];
            animId = data[5];
            this.params[1] = animId;
            this.params[0] = data[4];
            this.cooldown2 = data[7];
            this.flags = data[6];
            // Sprite is GameWorld.spriteIds indexed by params[0], the record's data[4].
            spriteTypeId = GameWorld.spriteIds[this.params[0]];
            break;
        case 32 :
            break;
        case 33 :
            this.params = new int[5];
            this.flags = data[4];
            this.cooldown2 = data[5];
            this.params[0] = data[6];
            this.params[1] = data[7];
            // packed colour: three bytes, plus params[1] as the top byte when it is not negative
            this.params[2] = (data[8] & 0xff) << 16 | (data[9] & 0xff) << 8 | data[10] & 0xff;
            // Example: data[8..10] = 0x12, 0x34, 0x56 with params[1] = 128 gives 0x80123456; a
            // negative params[1] leaves the top byte 0.
            if( this.params[1] >= 0 ) {
                this.params[2] |= (this.params[1] & 0xff) << 24;
            }
            this.params[3] = data[11];
            this.params[4] = data[12];
            break;
        case 34 :
        case 35 :
            break;
        case 36 :
            this.params = new int[12];
            spriteTypeId = GameWorld.spriteIds[data[4]];
            this.params[0] = spriteTypeId;
            animId = data[5];
            this.params[1] = animId;
            this.params[2] = data[6];
            this.flags = data[7];
            this.cooldown2 = data[8];
            this.params[3] = data[9];
            this.params[4] = data[10];
            this.params[5] = data[11];
            this.params[6] = data[12];
            this.params[7] = data[13];
            this.params[8] = data[14];
            this.params[9] = data[15];
            this.params[11] = data[16];
            // params[9] == 1 increments the global GameWorld.specialUnitCount, so parsing the same
            // record twice counts it twice.
            if( this.params[9] == 1 ) {
                GameWorld.specialUnitCount++;
            }
            break;
        case 37 :
            this.params = new int[4];
            animId = data[4];
            this.flags = data[5];
            // 2052 is 2048 | 4, added before cooldown2 is read.
            addFlags(2052);
            this.cooldown2 = data[6];
            GameWorld.initMask(attackMask);
            break;
        case 38 :
            break;
        case 39 :
            this.params = new int[19];
            // The mapped sprite id is kept in params[0].
            spriteTypeId = (this.params[0] = GameWorld.spriteIds[data[4]]);
            this.flags = data[8];
            this.cooldown2 = data[9];
            animId = (short) (this.params[1] = data[5]);
            this.params[2] = data[6];
            this.params[3] = data[7];
            // params[5] and params[6] both start at data[10], and one-hit mode sets both to 1.
            this.params[5] = (this.params[6] = data[10]);
            if( GameWorld.isOneHitMode() ) {
                this.params[5] = 1;
                this.params[6] = 1;
            }
            this.params[4] = data[11];
            this.frameIndex = (this.params[7] = data[12]);
            this.params[8] = data[13];
            this.params[12] = data[14];
            this.params[13] = data[15];
            this.params[14] = data[16];
            this.params[16] = data[17];
            // params[15] copies params[16] and params[17] copies params[18], so each pair starts
            // equal.
            this.params[15] = this.params[16];
            this.params[18] = data[18];
            this.params[17] = this.params[18];
            break;
        case 40 :
            this.params = new int[11];
            // Type 40 takes its sprite from altSpriteIds indexed by data[16], and keeps it in
            // params[10].
            spriteTypeId = GameWorld.altSpriteIds[data[16]];
            this.params[10] = spriteTypeId;
            animId = data[4];
            this.params[0] = animId;
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.params[1] = data[7];
            this.params[2] = data[8];
            this.params[3] = data[9];
            this.params[4] = data[10];
            this.params[5] = data[11];
            this.params[6] = data[12];
            this.params[7] = data[13];
            this.params[8] = data[14];
            this.params[9] = data[15];
            // setVariant runs only when flag 32 is set and the animation is not 3.
            if( hasFlag(32) && animId != 3 ) {
                setVariant(animId);
            }
            break;
        case 41 :
            this.params = new int[35];
            animId = (short) (this.params[0] = data[4]);
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.frameIndex = data[9];
            // In world 5 with double mode, data[7] is doubled by the shift, 40 becoming 80;
            // params[2] starts equal to the result.
            if( GameWorld.getWorldIndex(GameWorld.currentLevel) == 5 && GameWorld.isDoubleMode() ) {
                this.params[1] = data[7] << 1;
            }
            else {
                this.params[1] = data[7];
            }
            this.params[2] = this.params[1];
            this.params[4] = data[11];
            this.params[5] = data[8];
            this.params[7] = data[12];
            this.params[6] = data[9];
            this.params[8] = 0;
            this.params[9] = 0;
            this.params[10] = data[10];
            this.params[11] = data[13];
            // The remaining slots start from fixed constants, not record values.
            this.params[12] = 16;
            this.params[14] = 96;
            this.params[15] = 192;
            this.params[16] = 0;
            this.params[17] = 0;
            this.params[18] = 0;
            this.params[19] = 80;
            this.params[20] = 0;
            this.params[29] = 0;
            this.params[30] = 1;
            this.params[31] = 70;
            this.params[32] = data[14];
            this.params[33] = data[15];
            break;
        case 42 :
            this.params = new int[9];
            // The mapped sprite id is kept in params[0] and the animation in params[1].
            spriteTypeId = (this.params[0] = GameWorld.spriteIds[data[4]]);
            animId = (short) (this.params[1] = data[5]);
            this.params[2] = data[6];
            this.params[3] = data[7];
            this.params[4] = data[8];
            this.params[5] = data[9];
            this.params[6] = data[12];
            this.flags = data[10];
            this.cooldown2 = data[11];
            this.frameIndex = data[13];
            break;
        case 43 :
            this.params = new int[6];
            this.params[0] = data[4];
            this.params[1] = data[7];
            this.params[2] = data[8];
            this.params[3] = data[9];
            // Short mode divides params[3] by three with integer division, 10 becoming 3, while
            // params[4] keeps the full data[9].
            if( GameWorld.isShortMode() ) {
                this.params[3] /= 3;
            }
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.flags = data[5];
            this.cooldown2 = data[6];
            break;
        case 100 :
            // Type 100 lies outside the 0–99 range checked after the switch, so no main sprite is
            // made for it.
            this.flags = data[6];
            this.params = new int[9];
            this.params[0] = data[7];
            this.params[1] = data[4];
            this.params[2] = data[5];
            this.params[3] = data[8];
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.params[6] = data[11];
            this.params[7] = data[12];
            this.params[8] = data[13];

            // Static write, so every unit sees 2000 whenever any type 100 record is parsed.
            sharedTimer = 2 * 1000;
            break;
        case 101 :
            this.params = new int[2];
            this.params[0] = data[4];
            this.params[1] = data[6];
            this.flags = data[5];
            // Type 101 adds bit 4 on top of the record's flags.
            addFlags(4);
            break;
        case 102 :
            // path node records are stored in the shared table instead of configuring this unit
            PathNode node = new PathNode(posX, posY);
            node.id = this.groupId;
            node.type = data[4];
            node.nextNode = data[5];
            node.branchNode = data[6];
            node.action = data[7];
            node.delay = data[8];
            node.speed = data[9];
            node.duration = data[10];
            node.direction = data[11];
            // The append happens outside the try block, so a 1001st node throws
            // ArrayIndexOutOfBoundsException out of parseRecord.
            pathNodes[pathNodeCount++] = node;
            break;
        case 103 :
            this.params = new int[4];
            this.params[0] = data[5];
            this.params[1] = data[6];
            this.params[3] = data[8];
            this.params[2] = data[7];
            this.flags = data[4];
            break;
        case 104 :
            this.params = new int[18];
            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[7];
            // params[3] and params[4] both start at data[8], as do params[8] and params[9] from
            // data[11].
            this.params[3] = (this.params[4] = data[8]);
            this.params[6] = data[9];
            this.params[7] = data[10];
            this.params[8] = (this.params[9] = data[11]);
            // When params[2] is 43, params[9] is zeroed while params[8] keeps data[11].
            if( this.params[2] == 43 ) {
                this.params[9] = 0;
            }
            this.params[10] = data[12];
            this.params[11] = data[13];
            this.params[14] = data[14];
            this.params[15] = data[15];
            this.params[16] = data[16];
            this.params[17] = 0;
            this.flags = data[6];
            // Only when params[2] is 27 does cooldown2 take params[14]; otherwise it is left
            // unchanged.
            if( this.params[2] == 27 ) {
                this.cooldown2 = this.params[14];
            }
            break;
        case 106 :
            this.params = new int[1];
            this.params[0] = data[4];
            this.flags = data[5];
            break;
        case 107 :
            this.params = new int[7];
            this.params[0] = data[4];
            this.params[1] = data[6];
            this.params[2] = data[7];
            this.params[3] = data[8];
            this.params[4] = data[9];
            this.params[5] = data[10];
            this.flags = data[5];
            break;
        case 108 :
            break;
        case 109 :
            this.params = new int[9];
            animId = data[4];
            this.params[0] = animId;
            this.flags = data[5];
            this.cooldown2 = data[6];
            this.params[5] = data[11];
            this.params[6] = data[12];
            this.params[7] = data[13];
            this.params[1] = data[7];
            this.params[2] = data[8];
            this.params[3] = data[9];
            this.params[4] = data[10];
            this.params[8] = data[14];
            // Kinds 100 and above skip the sprite block after the switch, so this kind builds its
            // renderer here from sprite data 12.
            this.sprite = new TileMapRenderer(GameWorld.spriteData[12], this.screenX, this.screenY);
            this.sprite.setAnim(animId, -1);
            break;
        case 110 :
        case 111 :
        case 112 :
            break;
        case 113 :
            this.params = new int[5];
            this.flags = data[7];
            this.cooldown2 = data[6];
            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[8];
            this.params[3] = data[9];
            this.params[4] = data[10];
            break;
        case 114 :
            this.params = new int[10];
            this.flags = data[7];
            this.cooldown2 = data[6];
            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[8];
            this.params[3] = data[9];
            this.params[4] = data[10];
            this.params[5] = data[11];
            this.params[6] = data[12];
            this.params[7] = data[13];
            this.params[8] = data[14];
            this.params[9] = data[15];
            // Same sprite data 12, with the fixed animation 116.
            this.sprite = new TileMapRenderer(GameWorld.spriteData[12], this.screenX, this.screenY);
            this.sprite.setAnim(116, -1);
            break;
        case 200 :
        case 201 :
        case 203 :
            // Kinds 200, 201 and 203 only read cooldown2 and add bits 8 and 32 to flags.
            this.cooldown2 = data[4];
            this.flags |= 8 | 32;
            break;
        default :
            // Kind -1 fails the kind >= 0 test below, so no sprite is built; params is not
            // assigned.
            this.kind = -1;
            break;
        }
        // Only sprite creation is inside the try; an exception there, such as a bad table index,
        // is caught and ignored, so the unit may end up without a finished sprite.
        try {
            // Kinds 100 and above and kinds for which isSpecialKind is true get no main sprite
            // here.
            if( this.kind >= 0 && this.kind < 100 && !isSpecialKind(this.kind) ) {
                // -1 means the case chose no sprite, so the per-kind table is used; a negative
                // entry there means no sprite at all.
                if( spriteTypeId < 0 ) {
                    spriteTypeId = GameWorld.kindSpriteIds[this.kind];
                }
                if( spriteTypeId >= 0 ) {
                    this.sprite = new TileMapRenderer(GameWorld.spriteData[spriteTypeId], this.screenX, this.screenY);
                    this.sprite.setAnim(animId, loopCount);
                    // The lowest flag bit picks highlighting, and both branches call
                    // setHighlighted, so it is set either way.
                    if( (this.flags & 1) != 0 ) {
                        setHighlighted(true);
                    }
                    else {
                        setHighlighted(false);
                    }
                }
            }
        }
        catch(Exception e) {

        }
    }
}
