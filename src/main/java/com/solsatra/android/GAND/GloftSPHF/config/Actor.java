/*
 * Builds game actors from rows of shorts in level data. The method loadFromData reads the kind,
 * the type id and a fixed-point position from the first slots of a row. A switch on the kind then
 * allocates a params array whose size depends on the kind and copies the remaining slots into it,
 * into flags and into cooldown3. Each case may also choose three locals: the animation id, a
 * sprite index and a loop mode. A final block uses those locals to build the main SpriteEngine for
 * kinds 0..99. Kinds 100 and 102 change static state shared by all actors instead: holdTimer, and
 * the pickups array with its objectCount.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

/**
 * One placed object. Its meaning comes from kind, and its per-kind data is stored in params slots
 * whose layout differs for each kind.
 */
class Actor {
    /**
     * Shared by every Actor. Only kind 102 loads write here, each into the next free slot, so the
     * array holds at most 1000 entries.
     */
    public static SearchNode[] pickups = new SearchNode[1000];
    /**
     * The next free slot in pickups and the number of kind 102 rows loaded so far. Nothing in this
     * method resets it.
     */
    public static int objectCount = 0;
    /**
     * Static, so it is shared by all actors. Every kind 100 load sets it to 2000, and the most
     * recent such load decides its value.
     */
    private static int holdTimer;

    int state;

    int kind;

    int typeId;

    /**
     * Fixed point with 8 fractional bits. loadFromData stores the data value shifted left by 8, so
     * a data value of 10 becomes 2560.
     */
    int posX;

    int posY;

    /**
     * Kinds differ in how they set this field. Some assign it, some OR bits into it, and some
     * leave it alone, which keeps bits from any earlier value. Bit 0 selects setFlagged(true) in
     * the sprite block.
     */
    int flags;

    /**
     * Kind 0 sets this to 12800 and kind 2 takes it from data[6]. Other kinds leave it unchanged.
     */
    int animFrame;

    int screenX;

    int screenY;

    private int animFrame2;

    /**
     * Its size and slot meanings depend on kind. Kinds whose case allocates no array leave the
     * previous reference, which is null on a new actor.
     */
    int[] params;

    /**
     * loadFromData does not reset this field. Kinds that do not assign it keep whatever value it
     * already had.
     */
    int cooldown3;

    /**
     * The only field that loadFromData clears for every kind.
     */
    int cooldown;

    int[] altBounds;

    /**
     * Built by the final sprite block for kinds 0..99. Kinds 109 and 114 build it directly inside
     * their own case.
     */
    SpriteEngine sprite;

    /**
     * Only kind 0 creates this sprite, and always from spriteData[14] with sequence 0.
     */
    SpriteEngine auxSprite;

    /**
     * Only kind 16 creates this sprite, using the sprite index and sequence read from its data
     * row.
     */
    SpriteEngine altSprite;

    /**
     * Fills this actor from one row. Slot 0 is not read here except by kind 2, slot 1 is the type
     * id, slots 2 and 3 are the position, and slots 4 and up depend on the kind. Because the row
     * holds shorts, each value is sign-extended when widened to int. An out-of-range index in a
     * lookup table or in pickups throws from inside the switch, which is outside the try, so the
     * exception reaches the caller.
     */
    private void loadFromData(int type, short[] data) {
        this.cooldown = 0;
        this.kind = type;
        this.typeId = data[1];
        // Shifting a short sign-extends it, so negative coordinates stay negative. For example, -3
        // becomes -768.
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        // This runs before the switch, so any screen position it sets is already in place when
        // kinds 16, 109 and 114 and the final block pass screenX and screenY to SpriteEngine.
        saveScreenPos();
        // These defaults reach the sprite block unless a case changes them: sequence 0, a sprite
        // index taken from kindSpriteIndex, and loop mode -1.
        short animId = 0;
        int spriteIdx = -1;
        int loopMode = -1;

        switch (this.kind) {
            case 0:
                this.params = new int[45];
                // A chained assignment: params[0] keeps the full int value, and animId keeps a
                // short copy of it.
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                // Both slots start equal. Only params[4] is then forced to 1 in the capped,
                // limited or minimal modes, while params[3] keeps the value from the data.
                this.params[3] = (this.params[4] = data[7]);
                if (GameWorld.isModeCapped() || GameWorld.isModeLimited() || GameWorld.isModeMinimal()) {
                    this.params[4] = 1;
                }
                // These are fixed starting values and are not read from the row.
                this.params[13] = 720;
                this.params[12] = (this.params[11] = 96000);
                this.params[33] = data[8];
                this.params[34] = 0;
                this.animFrame = 12800;
                this.state = 0;
                this.auxSprite = new SpriteEngine(GameWorld.spriteData[14], 0, 0);
                this.auxSprite.setSequence(0, -1);
                break;

            case 1:
                this.params = new int[39];
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                // params[1] and animFrame2 start from the same slot, data[9], and both are zeroed
                // together a few lines below.
                this.animFrame2 = (this.params[1] = data[9]);
                // Integer arithmetic that keeps 30 percent, rounded toward zero. For example, 50
                // gives 1500 / 100 = 15, and 3 gives 90 / 100 = 0. Minimal mode does not clamp
                // this slot.
                this.params[3] = data[7] * 30 / 100;
                this.params[2] = data[7];
                this.params[4] = data[7];
                if (GameWorld.isModeMinimal()) {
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
                // 1023 has the low ten bits set. The loop below can only clear bits 1, 2, 4 and 5
                // of it.
                this.params[16] = 1023;
                if (isCategoryTwo() || isMounted()) {
                    this.params[1] = 0;
                    this.animFrame2 = 0;
                }
                // Translate the bits of data[17] into mask bits cleared from params[16]
                int flagBits = 0;
                // Masking with 0xFFFF keeps the test unsigned, so the loop ends within 16 steps
                // even when the short is negative. Below bit 16 the sign-extended test in the body
                // sees the same bits. Only bits 0 to 2 have any effect.
                for (int bit = 0; (data[17] & 0xFFFF) >> bit != 0; bit++) {
                    if ((data[17] >> bit & 1) != 0) {
                        if (bit == 0) {
                            flagBits |= 4;
                        } else if (bit == 1) {
                            flagBits |= 2;
                        } else if (bit == 2) {
                            flagBits |= 48;
                        }
                    }
                }
                // XOR with 0xFFFFFFFF is a bitwise NOT. For example, data[17] = 5 sets bits 0 and
                // 2, so flagBits = 4 | 48 = 52, and params[16] = 1023 & ~52 = 971.
                this.params[16] = (this.params[16] & (flagBits ^ 0xFFFFFFFF));
                break;

            case 2:
                this.params = new int[33];
                // Unlike the other kinds, kind 2 copies slot 0 and both raw position slots into
                // params.
                this.params[0] = data[0];
                this.params[1] = data[2];
                this.params[2] = data[3];
                // Uses the same 8-bit fixed-point scaling as posX and posY.
                this.params[3] = data[4] << 8;
                this.params[4] = data[5] << 8;
                this.params[7] = 178;
                this.params[16] = data[8];
                this.params[22] = data[9];
                this.params[21] = -1;
                this.animFrame = data[6];
                this.cooldown3 = data[7];
                // OR keeps any bits the actor already had. animId and spriteIdx stay at their
                // defaults, so the sprite comes from kindSpriteIndex with sequence 0.
                this.flags |= 2056;
                this.state = 0;
                break;

            case 3:
                break;

            case 4:
                this.params = new int[5];
                this.params[0] = data[4];
                // Chained assignment: params[1] and animId both receive data[5].
                this.params[1] = (animId = data[5]);
                this.flags = data[6];
                this.cooldown3 = data[7];
                this.params[3] = data[10];
                this.animFrame2 = data[11];
                this.params[2] = data[12];
                this.params[4] = data[13];
                // The table index comes from data[4] through params[0]. Because this lookup is
                // outside the try, a value outside the table throws to the caller.
                spriteIdx = GameWorld.spriteIndexMap[this.params[0]];
                break;

            case 5:
                this.params = new int[3];
                animId = (short)(this.params[0] = data[4]);
                this.params[1] = data[5];
                this.params[2] = data[6];
                // A fixed sprite index, with loop mode 1 passed to setSequence in place of the
                // default -1.
                spriteIdx = 24;
                this.flags |= 12;
                loopMode = 1;
                break;

            case 6:
                this.params = new int[7];
                // animId is set without being stored in params.
                animId = data[4];
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.params[0] = data[7];
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                // This is called before the sprite block, so it runs while this.sprite still holds
                // its value from before this load.
                setState2(0);
                break;

            case 7:
                this.params = new int[12];
                animId = (short)(this.params[1] = data[5]);
                // The sprite index is used directly from the data, with no mapping table in
                // between.
                spriteIdx = (short)(this.params[0] = data[4]);
                this.params[3] = -1;
                this.cooldown3 = 101;
                this.flags = 12;
                loopMode = 1;
                break;

            case 8:
                break;

            case 9:
                this.params = new int[10];
                animId = (short)(this.params[0] = data[4]);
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
                this.cooldown3 = data[6];
                // Row types 1 and 5 leave flags exactly as read. Every other value also sets bit
                // 16.
                if (this.params[7] == 1 || this.params[7] == 5) {
                    break;
                }
                this.flags |= 16;
                break;

            case 10:
                break;

            case 11:
                this.params = new int[8];
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.params[1] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                // Like setState2 for kind 6, this runs before the main sprite is rebuilt.
                setDirectionAction(0);
                break;

            case 12:
                this.params = new int[10];
                animId = data[4];
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.animFrame2 = data[7];
                this.params[0] = (this.params[1] = data[8]);
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[5] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                // Runs before the sprite block, after params 0 to 9 are filled.
                changeState(0);
                break;

            case 13:
                this.params = new int[17];
                this.flags = data[4];
                this.cooldown3 = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                // A value of -1 is turned into Integer.MAX_VALUE, so any comparison against
                // params[2] behaves as if there were no limit.
                if (this.params[2] == -1) {
                    this.params[2] = Integer.MAX_VALUE;
                }
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                // params[6] starts as a copy of params[5]. Slots 14 and 16 are not filled and stay
                // 0.
                this.params[6] = this.params[5];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];
                this.params[13] = data[18];
                this.params[15] = data[19];
                // Applied after flags is assigned from data[4], so bit 4 is never overwritten. No
                // animId is read, so the sprite uses sequence 0.
                addFlags(4);
                setTimedState(0);
                break;

            case 14:
                this.params = new int[7];
                spriteIdx = GameWorld.spriteIndexMap[data[4]];
                animId = data[5];
                this.flags = data[6];
                this.cooldown3 = data[7];
                // params[0] and params[1] start equal, both from data[8].
                this.params[0] = (this.params[1] = data[8]);
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[2] = data[11];
                this.animFrame2 = data[12];
                setPhase(0);
                break;

            case 15:
                this.params = new int[3];
                animId = (short)(this.params[0] = data[4]);
                this.params[1] = data[7];
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.state = 0;
                break;

            case 16:
                this.flags = data[7];
                this.cooldown3 = data[8];
                this.params = new int[10];
                this.params[0] = data[6];
                // Only 0 and 1 give params[1] a sign, 10 or -10. Any other value leaves it at 0.
                if (this.params[0] == 0) {
                    this.params[1] = 10;
                } else if (this.params[0] == 1) {
                    this.params[1] = -10;
                }
                this.params[8] = data[9];
                this.params[9] = 3000;
                // The second sprite's index and sequence come straight from data[4] and data[5].
                // The main sprite below uses the fixed index 4 and sequence 36.
                this.altSprite = new SpriteEngine(GameWorld.spriteData[data[4]], this.screenX, this.screenY);
                this.altSprite.setSequence(data[5], -1);
                animId = 36;
                spriteIdx = 4;
                break;

            case 17:
                this.params = new int[4];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                // No animId or sprite index is read, so the sprite block uses kindSpriteIndex[17]
                // with sequence 0.
                break;

            case 19:
                this.params = new int[12];
                animId = (short)(this.params[1] = data[5]);
                this.params[4] = data[8];
                // Only the upper bound is checked. A data[4] at or beyond the table length is used
                // directly as a spriteData index, and that same index is stored in params[0].
                if (data[4] < GameWorld.altSpriteIndexMap.length) {
                    spriteIdx = this.params[0] = GameWorld.altSpriteIndexMap[data[4]];
                } else {
                    spriteIdx = this.params[0] = data[4];
                }
                // Keeps the starting position in fixed point, so later code can still read where
                // the actor was placed.
                this.params[6] = this.posX;
                this.params[7] = this.posY;
                this.flags = data[6];
                this.cooldown3 = data[7];
                break;

            case 20:
                this.params = new int[11];
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.params[2] = data[8];
                this.params[1] = data[7];
                this.params[3] = data[9];
                // Both slots start at the same fixed value, 5000.
                this.params[9] = (this.params[8] = 5000);
                break;

            case 21:
                break;

            case 22:
                this.params = new int[22];
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.animFrame2 = (this.params[21] = data[9]);
                this.params[1] = data[7];
                // params[2] copies params[1] before the minimal mode clamp, and the clamp then
                // sets both slots to 1.
                this.params[2] = this.params[1];
                if (GameWorld.isModeMinimal()) {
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

            case 23:
                this.params = new int[8];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                // Bit 4 is always added to the value from the data.
                this.flags = data[4] | 4;
                this.cooldown3 = 100;
                break;

            case 24:
                this.params = new int[13];
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                // Only slot 1 goes through GLLib.convertParam. Every other slot is copied as read.
                this.params[1] = GLLib.convertParam(data[7]);
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                this.params[9] = data[12];
                this.params[10] = data[13];
                break;

            case 25:
                break;

            case 26:
                this.params = new int[8];
                spriteIdx = GameWorld.spriteIndexMap[data[4]];
                animId = (short)(this.params[0] = data[5]);
                this.params[1] = data[6];
                // For this kind, cooldown3 and flags come from data[7] and data[8], the reverse of
                // the usual order.
                this.cooldown3 = data[7];
                this.flags = data[8];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.params[7] = data[14];
                break;

            case 27:
                break;

            case 28:
                break;

            case 29:
                break;

            case 30:
                break;

            case 31:
                this.params = new int[2];
                this.params[1] = (animId = data[5]);
                this.params[0] = data[4];
                this.cooldown3 = data[7];
                this.flags = data[6];
                // The same mapped lookup as kind 4, which also throws outside the try for an index
                // outside the table.
                spriteIdx = GameWorld.spriteIndexMap[this.params[0]];
                break;

            case 32:
                break;

            case 33:
                this.params = new int[5];
                this.flags = data[4];
                this.cooldown3 = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                // Packed RGB, with params[1] as alpha when it is not negative
                this.params[2] = ((data[8] & 0xFF) << 16 | (data[9] & 0xFF) << 8 | data[10] & 0xFF);
                if (this.params[1] >= 0) {
                    // With an alpha of 128, the result is 0x80FF8000, which is negative as an int.
                    this.params[2] |= ((this.params[1] & 0xFF) << 24);
                }
                this.params[3] = data[11];
                this.params[4] = data[12];
                break;

            case 34:
                break;

            case 35:
                break;

            case 36:
                this.params = new int[12];
                spriteIdx = (this.params[0] = GameWorld.spriteIndexMap[data[4]]);
                animId = (short)(this.params[1] = data[5]);
                this.params[2] = data[6];
                this.cooldown3 = data[8];
                this.flags = data[7];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[11] = data[16];
                if (this.params[9] == 1) {
                    // A global counter that goes up once for each load of a row with this value.
                    // Loading the same row twice counts it twice.
                    ++GameWorld.flaggedCount;
                }
                break;

            case 37:
                this.params = new int[4];
                animId = data[4];
                this.flags = data[5];
                // Added after flags is assigned, so bits 2052 survive whatever data[5] holds.
                addFlags(2052);
                this.cooldown3 = data[6];
                // Passes altBounds as it stands. This method does not assign altBounds.
                GameWorld.registerBounds(this.altBounds);
                break;

            case 38:
                break;

            case 39:
                this.params = new int[19];
                spriteIdx = (this.params[0] = GameWorld.spriteIndexMap[data[4]]);
                this.flags = data[8];
                this.cooldown3 = data[9];
                animId = (short)(this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                // Both slots take data[10] and are then clamped to 1 together in minimal mode.
                this.params[5] = (this.params[6] = data[10]);
                if (GameWorld.isModeMinimal()) {
                    this.params[5] = 1;
                    this.params[6] = 1;
                }
                this.params[4] = data[11];
                this.animFrame2 = (this.params[7] = data[12]);
                this.params[8] = data[13];
                this.params[12] = data[14];
                this.params[13] = data[15];
                this.params[14] = data[16];
                this.params[16] = data[17];
                // Slots 15 and 16 are paired, as are slots 17 and 18, and each pair starts equal.
                this.params[15] = this.params[16];
                this.params[18] = data[18];
                this.params[17] = this.params[18];
                break;

            case 40:
                this.params = new int[11];
                // The sprite index comes from a separate table, extraSpriteIndexMap, indexed by
                // data[16] rather than data[4].
                spriteIdx = (this.params[10] = GameWorld.extraSpriteIndexMap[data[16]]);
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                // Runs before the sprite block, and only when flag bit 32 is set and animId is not
                // 3.
                if (hasFlag(32) && animId != 3) {
                    applyStartVariant(animId);
                }
                break;

            case 41:
                this.params = new int[35];
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.animFrame2 = data[9];
                // Doubling applies only when both conditions hold. For example, data[7] = 40 gives
                // 80, and params[2] then copies the doubled value.
                if (GameWorld.categoryOf(GameWorld.currentId) == 5 && GameWorld.isModeDoubled()) {
                    this.params[1] = data[7] << 1;
                } else {
                    this.params[1] = data[7];
                }
                this.params[2] = this.params[1];
                this.params[4] = data[11];
                this.params[5] = data[8];
                this.params[7] = data[12];
                // params[6] and animFrame2 both come from data[9].
                this.params[6] = data[9];
                this.params[8] = 0;
                this.params[9] = 0;
                this.params[10] = data[10];
                this.params[11] = data[13];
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

            case 42:
                this.params = new int[9];
                spriteIdx = (this.params[0] = GameWorld.spriteIndexMap[data[4]]);
                animId = (short)(this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[12];
                this.flags = data[10];
                this.cooldown3 = data[11];
                this.animFrame2 = data[13];
                break;

            case 43:
                this.params = new int[6];
                this.params[0] = data[4];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                if (GameWorld.isModeReduced()) {
                    // Integer division, so 10 becomes 3. params[4] keeps the undivided data[9].
                    this.params[3] /= 3;
                }
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.flags = data[5];
                this.cooldown3 = data[6];
                break;

            case 100:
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
                // This value is static and shared by every actor. Kind 100 builds no sprite
                // because it is 100 or above.
                holdTimer = 2000;
                break;

            case 101:
                this.params = new int[2];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.flags = data[5];
                addFlags(4);
                break;

            case 102:
                // The node starts at posX and posY, which are already in fixed point. The row's
                // slots then fill the node's fields in order.
                SearchNode sn = new SearchNode(this.posX, this.posY);
                sn.id = this.typeId;
                sn.type = data[4];
                sn.parentX = data[5];
                sn.gCost = data[6];
                sn.hCost = data[7];
                sn.cost = data[8];
                sn.fCost = data[9];
                sn.depth = data[10];
                sn.distance = data[11];
                // No params is allocated for this kind. The node is stored at index objectCount,
                // which then increases by one, so a 1001st node throws
                // ArrayIndexOutOfBoundsException.
                pickups[objectCount++] = sn;
                break;

            case 103:
                this.params = new int[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[3] = data[8];
                this.params[2] = data[7];
                this.flags = data[4];
                break;

            case 104:
                this.params = new int[18];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                // Slots 3 and 4 are paired, as are slots 8 and 9, and each pair starts equal.
                this.params[3] = (this.params[4] = data[8]);
                this.params[6] = data[9];
                this.params[7] = data[10];
                this.params[8] = (this.params[9] = data[11]);
                // Type 43 zeroes only params[9], so params[8] keeps the value from the data.
                if (this.params[2] == 43) {
                    this.params[9] = 0;
                }
                this.params[10] = data[12];
                this.params[11] = data[13];
                this.params[14] = data[14];
                this.params[15] = data[15];
                this.params[16] = data[16];
                this.params[17] = 0;
                this.flags = data[6];
                // Only type 27 sets cooldown3. Every other type keeps its previous value.
                if (this.params[2] == 27) {
                    this.cooldown3 = this.params[14];
                }
                break;

            case 106:
                this.params = new int[1];
                this.params[0] = data[4];
                this.flags = data[5];
                break;

            case 107:
                this.params = new int[7];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.flags = data[5];
                break;

            case 108:
                break;

            case 109:
                this.params = new int[9];
                animId = (short)(this.params[0] = data[4]);
                this.flags = data[5];
                this.cooldown3 = data[6];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[8] = data[14];
                // Kinds of 100 and above skip the sprite block, so this kind builds its own sprite
                // from spriteData[10] using the animId it read.
                this.sprite = new SpriteEngine(GameWorld.spriteData[10], this.screenX, this.screenY);
                this.sprite.setSequence(animId, -1);
                break;

            case 110:
                break;

            case 111:
                break;

            case 112:
                break;

            case 113:
                this.params = new int[5];
                this.flags = data[7];
                this.cooldown3 = data[6];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                break;

            case 114:
                this.params = new int[10];
                this.flags = data[7];
                this.cooldown3 = data[6];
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
                // Built directly for the same reason as kind 109, but with the fixed sequence 116.
                this.sprite = new SpriteEngine(GameWorld.spriteData[10], this.screenX, this.screenY);
                this.sprite.setSequence(116, -1);
                break;

            case 201:
                // Kinds 201 and 203 load the same way: only cooldown3 is set, and bits 40 are ORed
                // into flags.
                this.cooldown3 = data[4];
                this.flags |= 40;
                break;

            case 203:
                this.cooldown3 = data[4];
                this.flags |= 40;
                break;

            default:
                // Setting kind to -1 makes the sprite block skip this actor. Apart from the reset
                // cooldown, its params and other fields keep their old values.
                this.kind = -1;
                break;
        }

        // The sprite block runs only for kinds 0..99 that isBreakable rejects. Any exception
        // thrown inside it is swallowed. The actor then keeps every field set above, but its
        // sprite may be missing or have no sequence.
        try {
            // isBreakable is checked after the range test, so it only sees kinds 0 to 99.
            if (this.kind >= 0 && this.kind < 100 && !isBreakable(this.kind)) {
                if (spriteIdx < 0) {
                    // Used only when the case left spriteIdx at -1. If the table also gives a
                    // negative value, the actor gets no sprite.
                    spriteIdx = GameWorld.kindSpriteIndex[this.kind];
                }
                if (spriteIdx >= 0) {
                    boolean isFlagged = false;
                    this.sprite = new SpriteEngine(GameWorld.spriteData[spriteIdx], this.screenX, this.screenY);
                    this.sprite.setSequence(animId, loopMode);
                    // Bit 0 of flags decides the argument, so setFlagged is called on every actor
                    // that gets a sprite here, with either true or false.
                    if ((this.flags & 1) != 0) {
                        isFlagged = true;
                    }
                    if (isFlagged) {
                        setFlagged(true);
                    } else {
                        setFlagged(false);
                    }
                }
            }
        } catch (Exception exception) { }
    }
}
