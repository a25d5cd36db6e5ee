/*
 * Turns one level-data record, a short array, into a live game object. The record's kind picks a
 * switch branch. Each branch sizes the params array and copies the kind's fields into params,
 * flags, timer and sometimes phase or depth, applying game-mode adjustments as it goes. It also
 * picks a sprite index i, an animation anim and a second animation argument j, which the code
 * after the switch uses to build the animator for kinds 0 to 99. Kind 102 creates no sprite and
 * instead appends a PathNode to the static pathNodes table, which all actors share. Kind 100
 * resets the shared static countdownTimer.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {

    /**
     * Shared by every Actor and filled only by kind-102 records, in load order; it holds at most
     * 1000 nodes.
     */
    public static PathNode[] pathNodes = new PathNode[1000];

    /**
     * Next free slot in pathNodes and the number of nodes stored; a 1001st kind-102 record would
     * index past the array and throw an ArrayIndexOutOfBoundsException.
     */
    public static int pathNodeCount = 0;

    /**
     * Per-instance value loaded from the record by kinds 1, 4, 12, 14, 22, 39, 41 and 42; kind 1
     * clears it to 0 for team-one or team-two actors.
     */
    private int phase;

    /**
     * Static, so one value serves all actors; each kind-100 setup resets it to 2000, and the last
     * such record loaded wins.
     */
    private static int countdownTimer;

    int kind;

    /**
     * Position in fixed point with 8 fractional bits: the record's coordinate is shifted left by
     * 8.
     */
    int posX;

    int posY;

    int depth;

    int drawX;

    int drawY;

    /**
     * Bit 1 decides visibility after the animator is built; several kinds only OR bits in, so bits
     * the field already held are kept.
     */
    int flags;

    int state;

    int timer;

    Sprite2 animator;

    Sprite2 bodySprite;

    Sprite2 altSprite;

    /**
     * Passed to GameCore.initRect by kind 37; this method does not allocate it.
     */
    int[] hitRect;

    /**
     * Kind-specific slots whose length depends on kind; kinds whose branch only sets anim leave
     * the existing array in place.
     */
    int[] params;

    int uniqueId;

    int cooldown;

    // Sets up this actor from its level data record; afterwards creates the sprite for ordinary kinds.
    private void applyShortBuffer(int kind, short[] data) {
        // Only cooldown is cleared up front; flags, state, params and depth keep earlier values
        // unless the chosen branch overwrites them.
        this.cooldown = 0;
        this.kind = kind;
        this.uniqueId = data[1];
        // Example: data[2] = 10 gives posX = 10 << 8 = 2560.
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        // Runs after both coordinates are converted, so it sees the fixed-point position.
        savePosition();
        short anim;
        // i is the sprite-sheet index, where -1 means use GameCore.kindSpriteIndices for the kind;
        // j is the second argument given to setAnimation.
        int i = -1;
        int j = -1;
        switch (this.kind) {
            case 0:
                this.params = new int[45];
                // params holds the widened short, so casting it back to short for anim loses
                // nothing.
                anim = (short) (this.params[0] = data[4]);
                this.flags = data[5];
                this.timer = data[6];
                // Both slots start from data[7], but only params[4] is forced to 1 in low-health,
                // hard or one-hit mode; params[3] keeps the record value.
                this.params[3] = this.params[4] = data[7];
                if (GameCore.isLowHealthMode() || GameCore.isHardMode() || GameCore.isOneHitMode())
                    this.params[4] = 1;
                this.params[13] = 720;
                this.params[11] = 96000;
                // params[12] copies params[11], so both start at 96000.
                this.params[12] = this.params[11];
                this.params[33] = data[8];
                this.params[34] = 0;
                this.depth = 12800;
                this.state = 0;
                // Kind 0 gets its own body sprite from sheet 17 at animation 0, besides the
                // animator built after the switch.
                this.bodySprite = new Sprite2(GameCore.sprites[17], 0, 0);
                this.bodySprite.setAnimation(0, -1);
                i = -1; j = -1;
                break;
            case 1:
                this.params = new int[39];
                anim = (short) (this.params[0] = data[4]);
                this.flags = data[5];
                this.timer = data[6];
                phase = this.params[1] = data[9];
                // Integer division truncates: data[7] = 50 gives 15, and data[7] = 7 gives 2.
                this.params[3] = data[7] * 30 / 100;
                this.params[2] = data[7];
                this.params[4] = data[7];
                // One-hit mode sets both slots to 1, but params[3] keeps the 30 percent value
                // computed from the record.
                if (GameCore.isOneHitMode()) {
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
                this.params[16] = 1023;
                // Team-one and team-two actors drop the record's phase and start at 0 in both
                // params[1] and phase.
                if (isTeamTwo() || isTeamOne()) {
                    this.params[1] = 0;
                    phase = 0;
                }
                // Collects bits to clear from the 1023 mask in params[16]: record bit 0 clears 4,
                // bit 1 clears 2 and bit 2 clears 0x30. Higher bits are scanned but change
                // nothing.
                int temp = 0;
                // Masking with 0xFFFF keeps a negative short from sign-extending, so the loop
                // stops after at most 16 steps.
                for (int n = 0; ((data[17] & 0xFFFF) >> n) != 0; n++) {
                    if (((data[17] >> n) & 0x1) != 0) {
                        if (n == 0) {
                            temp |= 4;
                        } else if (n == 1) {
                            temp |= 2;
                        } else if (n == 2) {
                            temp |= 0x30;
                        }
                    }
                }
                // Example: data[17] = 5 sets bits 0 and 2, so temp = 0x34 and params[16] = 0x3FF &
                // ~0x34 = 971.
                this.params[16] &= ~temp;
                i = -1; j = -1;
                break;
            case 2:
                this.params = new int[33];
                // Kind 2 stores the raw record coordinates in params[1] and params[2], unshifted,
                // next to the fixed-point copies of data[4] and data[5] in params[3] and
                // params[4].
                this.params[0] = data[0];
                this.params[1] = data[2];
                this.params[2] = data[3];
                this.params[3] = data[4] << 8;
                this.params[4] = data[5] << 8;
                this.params[7] = 178;
                this.params[16] = data[8];
                this.params[22] = data[9];
                this.params[21] = -1;
                // Kind 2 takes depth from the record, while kind 0 uses the constant 12800.
                this.depth = data[6];
                this.timer = data[7];
                // ORs in 0x800 and 0x8 without clearing other bits.
                this.flags |= 0x808;
                this.state = 0;
                anim = 0;
                i = -1; j = -1;
                break;
            case 3:
                anim = 0;
                i = -1; j = -1;
                break;
            case 4:
                this.params = new int[5];
                this.params[0] = data[4];
                this.params[1] = anim = data[5];
                this.flags = data[6];
                this.timer = data[7];
                this.params[3] = data[10];
                phase = data[11];
                this.params[2] = data[12];
                this.params[4] = data[13];
                // The record holds an entry in GameCore.spriteIndices, not a sheet number; the
                // mapped value becomes i.
                i = GameCore.spriteIndices[this.params[0]];
                j = -1;
                break;
            case 5:
                this.params = new int[3];
                anim = (short) (this.params[0] = data[4]);
                this.params[1] = data[5];
                this.params[2] = data[6];
                // Kind 5 uses sheet 27 with j = 1 and ORs in bits 4 and 8.
                i = 27;
                this.flags |= 0xc;
                j = 1;
                break;
            case 6:
                this.params = new int[7];
                anim = data[4];
                this.flags = data[5];
                this.timer = data[6];
                this.params[0] = data[7];
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                // Runs after params is filled from the record.
                setState3(0);
                i = -1; j = -1;
                break;
            case 7:
                this.params = new int[12];
                anim = (short) (this.params[1] = data[5]);
                // Unlike kinds 4, 14, 26 and 31, kind 7 uses data[4] directly as the sheet index,
                // without mapping it through GameCore.spriteIndices.
                short spriteIndex = (short) (this.params[0] = data[4]);
                this.params[3] = -1;
                // Kind 7 ignores the record for timer and flags and uses 101 and 12.
                this.timer = 101;
                this.flags = 12;
                i = spriteIndex;
                j = 1;
                break;
            case 8:
                anim = 0;
                i = -1; j = -1;
                break;
            case 9:
                this.params = new int[10];
                this.params[0] = anim = data[4];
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
                this.timer = data[6];
                // Bit 0x10 is added to flags unless params[7] is 1 or 5; the sprite choice is the
                // same either way.
                if (this.params[7] == 1 || this.params[7] == 5) {
                    i = -1; j = -1;
                    break;
                }
                this.flags |= 0x10;
                i = -1; j = -1;
                break;
            case 10:
                anim = 0;
                i = -1; j = -1;
                break;
            case 11:
                this.params = new int[8];
                anim = (short) (this.params[0] = data[4]);
                this.flags = data[5];
                this.timer = data[6];
                this.params[1] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                // Called after all params slots are set.
                setMode(0);
                i = -1; j = -1;
                break;
            case 12:
                this.params = new int[10];
                anim = data[4];
                this.flags = data[5];
                this.timer = data[6];
                phase = data[7];
                // params[0] and params[1] both start from data[8].
                this.params[0] = this.params[1] = data[8];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[5] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                // Runs once the record fields are copied.
                setState2(0);
                i = -1; j = -1;
                break;
            case 13:
                this.params = new int[17];
                // Kind 13 has no animation field, so its record fields start at index 4 with
                // flags.
                this.flags = data[4];
                this.timer = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                // A -1 in the record is stored as Integer.MAX_VALUE; any other value, including
                // other negatives, is kept as is.
                if (this.params[2] == -1)
                    this.params[2] = Integer.MAX_VALUE;
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                // params[6] starts equal to params[5].
                this.params[6] = this.params[5];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];
                this.params[13] = data[18];
                this.params[15] = data[19];
                // Bit 4 is added before commitPending(0) runs, so that call already sees it.
                addFlag(4);
                commitPending(0);
                anim = 0;
                i = -1; j = -1;
                break;
            case 14:
                this.params = new int[7];
                i = GameCore.spriteIndices[data[4]];
                anim = data[5];
                this.flags = data[6];
                this.timer = data[7];
                // params[0] and params[1] both start from data[8].
                this.params[0] = this.params[1] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[2] = data[11];
                phase = data[12];
                // Called after i and params are set; j is assigned only afterwards.
                setState4(0);
                j = -1;
                break;
            case 15:
                this.params = new int[3];
                anim = (short) (this.params[0] = data[4]);
                this.params[1] = data[7];
                this.flags = data[5];
                this.timer = data[6];
                this.state = 0;
                i = -1; j = -1;
                break;
            case 16:
                this.flags = data[7];
                this.timer = data[8];
                this.params = new int[10];
                this.params[0] = data[6];
                // params[1] becomes +10 for direction 0 and -10 for direction 1; any other value
                // leaves it at the array's default of 0.
                if (this.params[0] == 0) {
                    this.params[1] = 10;
                } else if (this.params[0] == 1) {
                    this.params[1] = -10;
                }
                this.params[8] = data[9];
                this.params[9] = 3000;
                // The second sprite takes its sheet index straight from data[4], unmapped, and its
                // animation from data[5]; the main animator is forced to sheet 5 with animation
                // 36.
                this.altSprite = new Sprite2(GameCore.sprites[data[4]], this.drawX, this.drawY);
                this.altSprite.setAnimation(data[5], -1);
                anim = 36;
                j = -1;
                i = 5;
                break;
            case 17:
                this.params = new int[4];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                anim = 0;
                i = -1; j = -1;
                break;
            case 19:
                this.params = new int[12];
                this.params[1] = anim = data[5];
                this.params[4] = data[8];
                // Indices inside GameCore.blockSpriteIndices are mapped and others are used as raw
                // sheet numbers. For example, with a 4-entry table, data[4] = 2 maps through the
                // table, while data[4] = 7 is used as sheet 7.
                if (data[4] < GameCore.blockSpriteIndices.length) {
                    i = (this.params[0] = GameCore.blockSpriteIndices[data[4]]);
                } else {
                    i = (this.params[0] = data[4]);
                }
                // Keeps the fixed-point starting position next to posX and posY.
                this.params[6] = this.posX;
                this.params[7] = this.posY;
                this.flags = data[6];
                this.timer = data[7];
                j = -1;
                break;
            case 20:
                this.params = new int[11];
                anim = (short) (this.params[0] = data[4]);
                this.flags = data[5];
                this.timer = data[6];
                this.params[2] = data[8];
                this.params[1] = data[7];
                this.params[3] = data[9];
                // params[8] and params[9] both start at 5000.
                this.params[9] = this.params[8] = 5000;
                i = -1; j = -1;
                break;
            case 21:
                anim = 0;
                i = -1; j = -1;
                break;
            case 22:
                this.params = new int[22];
                anim = (short) (this.params[0] = data[4]);
                this.flags = data[5];
                this.timer = data[6];
                // data[9] goes into both phase and params[21].
                phase = this.params[21] = data[9];
                this.params[1] = data[7];
                this.params[2] = this.params[1];
                // One-hit mode replaces the record value in both params[1] and params[2] with 1.
                if (GameCore.isOneHitMode()) {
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
                j = -1; i = -1;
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
                this.flags = data[4];
                // Whatever data[4] holds, bit 4 ends up set.
                this.flags |= 0x4;
                this.timer = 100;
                anim = 0;
                j = -1; i = -1;
                break;
            case 24:
                this.params = new int[13];
                anim = (short) (this.params[0] = data[4]);
                this.flags = data[5];
                this.timer = data[6];
                // The branch stores the result of GLLib.P on data[7], not the raw value.
                this.params[1] = GLLib.P(data[7]);
                this.params[2] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[7] = data[11];
                this.params[9] = data[12];
                this.params[10] = data[13];
                j = -1; i = -1;
                break;
            case 25:
                anim = 0;
                i = -1; j = -1;
                break;
            case 26:
                this.params = new int[8];
                i = GameCore.spriteIndices[data[4]];
                anim = (short) (this.params[0] = data[5]);
                this.params[1] = data[6];
                // Kind 26 reads timer before flags, the reverse of most kinds' record layout.
                this.timer = data[7];
                this.flags = data[8];
                this.params[2] = data[9];
                this.params[3] = data[10];
                this.params[4] = data[11];
                this.params[5] = data[12];
                this.params[6] = data[13];
                this.params[7] = data[14];
                j = -1;
                break;
            case 27:
                anim = 0;
                i = -1; j = -1;
                break;
            case 28:
                anim = 0;
                i = -1; j = -1;
                break;
            case 29:
                anim = 0;
                i = -1; j = -1;
                break;
            case 30:
                anim = 0;
                i = -1; j = -1;
                break;
            case 31:
                this.params = new int[2];
                this.params[1] = anim = data[5];
                this.params[0] = data[4];
                this.timer = data[7];
                this.flags = data[6];
                // Maps params[0] through GameCore.spriteIndices, as kind 4 does.
                i = GameCore.spriteIndices[this.params[0]];
                j = -1;
                break;
            case 32:
                anim = 0;
                i = -1; j = -1;
                break;
            case 33:
                this.params = new int[5];
                this.flags = data[4];
                this.timer = data[5];
                this.params[0] = data[6];
                this.params[1] = data[7];
                // Packs the low bytes of data[8], data[9] and data[10] into a 24-bit value, with
                // data[8] on top.
                this.params[2] = ((data[8] & 0xff) << 16) | ((data[9] & 0xff) << 8) | ((data[10] & 0xff) << 0);
                // When params[1] is 0 or more, its low byte fills bits 24 to 31. Example: bytes
                // 0x12, 0x34, 0x56 with params[1] = 0x80 give 0x80123456, a negative int. A
                // negative params[1] leaves the top byte 0.
                if (this.params[1] >= 0) {
                    this.params[2] |= (this.params[1] & 0xff) << 24;
                }
                this.params[3] = data[11];
                this.params[4] = data[12];
                anim = 0;
                j = -1; i = -1;
                break;
            case 34:
                anim = 0;
                i = -1; j = -1;
                break;
            case 35:
                anim = 0;
                i = -1; j = -1;
                break;
            case 36:
                this.params = new int[12];
                // params[0] keeps the mapped sheet index, not the raw record value.
                i = this.params[0] = GameCore.spriteIndices[data[4]];
                this.params[1] = anim = data[5];
                this.params[2] = data[6];
                this.flags = data[7];
                this.timer = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[11] = data[16];
                j = -1;
                // Each kind-36 actor set up with params[9] == 1 adds one to the shared
                // GameCore.needHelpCount; nothing in this method lowers it.
                if (this.params[9] == 1)
                    GameCore.needHelpCount++;
                break;
            case 37:
                this.params = new int[4];
                anim = data[4];
                this.flags = data[5];
                // 2052 is 0x804, so bits 0x800 and 0x4 are added on top of the record's flags.
                addFlag(2052);
                this.timer = data[6];
                GameCore.initRect(this.hitRect);
                i = -1; j = -1;
                break;
            case 38:
                anim = 0;
                i = -1; j = -1;
                break;
            case 39:
                this.params = new int[19];
                i = this.params[0] = GameCore.spriteIndices[data[4]];
                this.flags = data[8];
                this.timer = data[9];
                anim = (short) (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                // params[5] and params[6] both start from data[10], and one-hit mode forces both
                // to 1.
                this.params[5] = this.params[6] = data[10];
                if (GameCore.isOneHitMode()) {
                    this.params[5] = 1;
                    this.params[6] = 1;
                }
                this.params[4] = data[11];
                phase = this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[12] = data[14];
                this.params[13] = data[15];
                this.params[14] = data[16];
                this.params[16] = data[17];
                // Slots 15 and 16 both start from data[17], and slots 17 and 18 both from
                // data[18].
                this.params[15] = this.params[16];
                this.params[18] = data[18];
                this.params[17] = this.params[18];
                j = -1;
                break;
            case 40:
                this.params = new int[11];
                // The sheet comes from GameCore.protectSpriteIndices indexed by data[16], and the
                // mapped value is kept in params[10].
                i = this.params[10] = GameCore.protectSpriteIndices[data[16]];
                this.params[0] = anim = data[4];
                this.flags = data[5];
                this.timer = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                // flags was just loaded from data[5], so bit 32 here comes from the record;
                // selectVariant runs only when that bit is set and anim is not 3.
                if (hasFlag(32) && anim != 3) {
                    selectVariant(anim);
                    j = -1;
                    break;
                }
                j = -1;
                break;
            case 41:
                this.params = new int[35];
                anim = (short) (this.params[0] = data[4]);
                this.flags = data[5];
                this.timer = data[6];
                phase = data[9];
                // Doubling happens only when the current level's type is 5 and double-health mode
                // is on. For example, data[7] = 40 gives 80, and params[2] copies whichever value
                // results.
                if (GameCore.getLevelType(GameCore.currentLevel) == 5 && GameCore.isDoubleHealthMode()) {
                    this.params[1] = data[7] << 1;
                } else {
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
                i = -1; j = -1;
                break;
            case 42:
                this.params = new int[9];
                i = this.params[0] = GameCore.spriteIndices[data[4]];
                anim = (short) (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[12];
                this.flags = data[10];
                this.timer = data[11];
                phase = data[13];
                j = -1;
                break;
            case 43:
                this.params = new int[6];
                this.params[0] = data[4];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                // Quick mode divides only params[3], with truncation (10 becomes 3); params[4]
                // keeps the undivided data[9].
                if (GameCore.isQuickMode())
                    this.params[3] /= 3;
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.flags = data[5];
                this.timer = data[6];
                anim = 0;
                j = -1; i = -1;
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
                // Overwrites the timer shared by every actor.
                countdownTimer = 2000;
                anim = 0;
                j = -1; i = -1;
                break;
            case 101:
                this.params = new int[2];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.flags = data[5];
                addFlag(4);
                anim = 0;
                j = -1; i = -1;
                break;
            case 102:
                // Kind 102 keeps no params or sprite; the node is built at the fixed-point
                // position and tagged with this actor's uniqueId.
                PathNode pathNode = new PathNode(this.posX, this.posY);
                pathNode.id = this.uniqueId;
                pathNode.type = data[4];
                pathNode.parentX = data[5];
                pathNode.heuristic = data[6];
                pathNode.cost = data[7];
                pathNode.hScore = data[8];
                pathNode.pathCost = data[9];
                pathNode.depth = data[10];
                pathNode.gScore = data[11];
                // Not covered by the try block below, so a full table throws out of this method.
                pathNodes[pathNodeCount++] = pathNode;
                anim = 0;
                j = -1; i = -1;
                break;
            case 103:
                this.params = new int[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[3] = data[8];
                this.params[2] = data[7];
                this.flags = data[4];
                anim = 0;
                j = -1; i = -1;
                break;
            case 104:
                this.params = new int[18];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                this.params[3] = this.params[4] = data[8];
                this.params[6] = data[9];
                this.params[7] = data[10];
                this.params[8] = this.params[9] = data[11];
                // Subtype 43 keeps params[8] from the record but clears params[9].
                if (this.params[2] == 43)
                    this.params[9] = 0;
                this.params[10] = data[12];
                this.params[11] = data[13];
                this.params[14] = data[14];
                this.params[15] = data[15];
                this.params[16] = data[16];
                this.params[17] = 0;
                this.flags = data[6];
                // Only subtype 27 loads timer, from params[14]; both exits pick the same anim, i
                // and j.
                if (this.params[2] == 27) {
                    this.timer = this.params[14];
                    anim = 0;
                    j = -1; i = -1;
                    break;
                }
                anim = 0;
                j = -1; i = -1;
                break;
            case 106:
                this.params = new int[1];
                this.params[0] = data[4];
                this.flags = data[5];
                anim = 0;
                j = -1; i = -1;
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
                anim = 0;
                j = -1; i = -1;
                break;
            case 108:
                anim = 0;
                i = -1; j = -1;
                break;
            case 109:
                this.params = new int[9];
                this.params[0] = anim = data[4];
                this.flags = data[5];
                this.timer = data[6];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[8] = data[14];
                // Kinds of 100 and up skip the sprite step after the switch, so kind 109 builds
                // its animator here from sheet 12 with anim.
                this.animator = new Sprite2(GameCore.sprites[12], this.drawX, this.drawY);
                this.animator.setAnimation(anim, -1);
                i = -1; j = -1;
                break;
            case 110:
                anim = 0;
                i = -1; j = -1;
                break;
            case 111:
                anim = 0;
                i = -1; j = -1;
                break;
            case 112:
                anim = 0;
                i = -1; j = -1;
                break;
            case 113:
                this.params = new int[5];
                this.flags = data[7];
                this.timer = data[6];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                anim = 0;
                j = -1; i = -1;
                break;
            case 114:
                this.params = new int[10];
                this.flags = data[7];
                this.timer = data[6];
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
                // Kind 114 also builds its own animator from sheet 12, with the fixed animation
                // 116; the anim value 0 set below goes unused because of the kind-range check.
                this.animator = new Sprite2(GameCore.sprites[12], this.drawX, this.drawY);
                this.animator.setAnimation(116, -1);
                anim = 0;
                j = -1; i = -1;
                break;
            case 200:
                this.timer = data[4];
                // Kinds 200, 201 and 203 differ only in kind: each takes timer from data[4] and
                // ORs in 0x20 and 0x8.
                this.flags |= 0x28;
                anim = 0;
                j = -1; i = -1;
                break;
            case 201:
                this.timer = data[4];
                this.flags |= 0x28;
                anim = 0;
                j = -1; i = -1;
                break;

            case 203:
                this.timer = data[4];
                this.flags |= 0x28;
                anim = 0;
                j = -1; i = -1;
                break;
            default:
                // Setting kind to -1 makes the check below fail, so unknown records get no sprite.
                this.kind = -1;
                anim = 0;
                j = -1; i = -1;
                break;
        }
        try {
            // Only kinds 0 to 99 that isSpecialKind rejects reach sprite creation; kinds 100 and
            // up rely on their own branches.
            if (this.kind >= 0 && this.kind < 100 && !isSpecialKind(this.kind)) {
                // A branch that left i at -1 falls back to the per-kind default table.
                if (i < 0) {
                    i = GameCore.kindSpriteIndices[this.kind];
                }
                // A negative table entry means the kind has no sprite, and animator is left
                // unchanged.
                if (i >= 0) {
                    this.animator = new Sprite2(GameCore.sprites[i], this.drawX, this.drawY);
                    this.animator.setAnimation(anim, j);
                    // Bit 1 of flags, set by the record for most kinds, sets the new sprite's
                    // starting visibility.
                    if ((this.flags & 1) != 0) {
                        setVisible(true);
                    } else {
                        setVisible(false);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
