/*
 * Turns one level record, a short array, into a live actor. loadObject keeps the record's owner id
 * and position, then switches on the actor kind. Each case copies kind-specific values from
 * data[4] onward into a freshly sized params array and into flags, cooldown2, groupId or state.
 * Each case also picks seqIdx, sprIdx and repCnt, which the block after the switch uses to build
 * the actor's sprite and start its sequence. Item records are not kept on the actor but appended
 * to the shared static items list, and game-mode checks on GameWorld change some values as they
 * are read.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor2
{
    /**
     * Shared by every Actor2; only a kind 100 record sets it, to 2000, so several such records
     * reset the same value rather than each getting its own.
     */
    private static int holdTimer;
    /**
     * Fixed-capacity list filled by kind 102 records; items[0] up to items[itemCount - 1] hold the
     * loaded ones.
     */
    public static Item[] items = new Item[1000];
    /**
     * Number of filled slots in items and the index the next kind 102 record is written to; it is
     * static, so it grows across all actors and loadObject never resets it.
     */
    public static int itemCount = 0;
    int state;
    int kind;
    int posX;
    int posY;
    int altitude;
    int screenX;
    int screenY;
    int flags;
    /**
     * Slot meanings depend on kind, and each case allocates its own length, so an index valid for
     * one kind can be out of range for another: kind 2 has 33 slots, kind 101 only 2. Kinds that
     * allocate no array keep whatever params held before.
     */
    int[] params;
    int cooldown;
    int[] hitBox;
    private int groupId;
    int cooldown2;
    Sprite sprite;
    /**
     * Only kind 16 creates this second sprite, at screenX and screenY, from sprite data index
     * data[4] and sequence data[5] of its record.
     */
    Sprite effectAnimation;
    /**
     * Only kind 0 creates this part, from GameWorld.spriteData[14] started at sequence 0.
     */
    Sprite auxPart;
    int ownerId;

    /**
     * Expects data[1] as owner id, data[2] and data[3] as position, and kind-specific values from
     * data[4]; data[0] is read only by kind 2. Only cooldown, kind, ownerId and position are set
     * on every path; params, flags, state, groupId and cooldown2 change only in the cases that set
     * them, and other fields keep their earlier values. A record shorter than its kind reads
     * throws ArrayIndexOutOfBoundsException before the sprite block is reached.
     */
    private void loadObject(int actorType, short[] data)
    {
        cooldown = 0;
        kind = actorType;
        ownerId = data[1];
        // The shift by 8 scales by 256, so data[2] = 10 gives posX = 2560; kind 19 later saves
        // these scaled values as its start point.
        posX = data[2] << 8;
        posY = data[3] << 8;
        // Runs once posX and posY hold the record's values and before any case below builds a
        // sprite from screenX and screenY.
        toTilePos();

        // Every case assigns all three of these so the sprite block after the switch can read
        // them; sprIdx = -1 there means fall back to GameWorld.kindSpriteTable[kind].
        short seqIdx;
        int sprIdx;
        int repCnt;
        switch(kind)
        {
            case 0:
                params = new int[45];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                params[3] = params[4] = data[7];
                // In challenge, arcade and one-hit modes only params[4] drops to 1; params[3]
                // keeps the record's value, so the two start equal only in other modes.
                if(GameWorld.isChallengeMode() || GameWorld.isArcadeMode() || GameWorld.isOneHitMode())
                    params[4] = 1;
                params[13] = 720;
                params[11] = 96000;
                params[12] = params[11];
                params[33] = data[8];
                params[34] = 0;
                altitude = 12800;
                state = 0;
                // The main sprite for kind 0 still comes from kindSpriteTable in the block after
                // the switch, because sprIdx stays -1, so this extra part lives in auxPart
                // instead.
                auxPart = new Sprite(GameWorld.spriteData[14], 0, 0);
                auxPart.startSequence(0, -1);
                sprIdx = -1;
                repCnt = -1;
                break;

            case 1:
            {
                params = new int[39];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                groupId = params[1] = data[9];
                // Integer division truncates: data[7] = 50 gives 15, data[7] = 7 gives 2. One-hit
                // mode below sets params[2] and params[4] to 1 but leaves this 30 percent value as
                // computed from the record.
                params[3] = data[7] * 30 / 100;
                params[2] = data[7];
                params[4] = data[7];
                if(GameWorld.isOneHitMode())
                {
                    params[2] = 1;
                    params[4] = 1;
                }
                params[6] = data[11];
                params[7] = data[8];
                params[8] = data[12];
                params[9] = data[14];
                params[10] = data[15];
                params[11] = 200;
                params[12] = 512;
                params[13] = data[10];
                params[15] = data[13];
                params[17] = data[16];
                params[18] = data[18];
                params[19] = data[19];
                params[22] = data[20];
                params[23] = data[21];
                params[32] = data[22];
                // Starts as the ten low bits, 0x3FF, which the loop over data[17] below narrows.
                params[16] = 1023;
                // Checked after data[9] has been copied, so when either holds, params[1] and
                // groupId both end at 0 whatever the record says.
                if(isModeTwo() || isEngaged())
                {
                    params[1] = 0;
                    groupId = 0;
                }
                // each set bit of data[17] clears its bits from the default mask
                int mask = 0;
                // Masking with 0xffff keeps a negative short from sign-extending, so the loop
                // stops after at most 16 bits; only bits 0 to 2 have an effect and higher set bits
                // are ignored.
                for(int bit = 0; (data[17] & 0xffff) >> bit != 0; bit++)
                {
                    if((data[17] >> bit & 1) != 0)
                    {
                        if(bit == 0)
                            mask |= 4;
                        else
                        if(bit == 1)
                            mask |= 2;
                        else
                        if(bit == 2)
                            mask |= 0x30;
                    }
                }
                // Example: data[17] = 5 sets bits 0 and 2, so mask = 4 | 0x30 = 0x34 and
                // params[16] = 0x3FF & ~0x34 = 0x3CB, which is 971.
                params[16] = ~mask & params[16];
                sprIdx = -1;
                repCnt = -1;
                break;
            }

            case 2:
                params = new int[33];
                // Kind 2 keeps the record's data[0] and the unscaled data[2] and data[3] next to
                // the scaled position, and scales data[4] and data[5] by 256 the same way posX is.
                params[0] = data[0];
                params[1] = data[2];
                params[2] = data[3];
                params[3] = data[4] << 8;
                params[4] = data[5] << 8;
                params[7] = 178;
                params[16] = data[8];
                params[22] = data[9];
                params[21] = -1;
                altitude = data[6];
                cooldown2 = data[7];
                // OR-ed in rather than assigned, so flag bits already on this object survive;
                // kinds 5, 201 and 203 do the same.
                flags |= 0x808;
                state = 0;
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            // Kinds 3, 8, 10, 21, 25, 27 to 30, 32, 34, 35, 38, 108 and 110 to 112 read nothing
            // past the position and allocate no params; they only choose the default sprite
            // values.
            case 3:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 4:
                params = new int[5];
                params[0] = data[4];
                params[1] = seqIdx = data[5];
                flags = data[6];
                cooldown2 = data[7];
                params[3] = data[10];
                groupId = data[11];
                params[2] = data[12];
                params[4] = data[13];
                // The record gives an index into GameWorld.spriteTable rather than a sprite
                // directly; kinds 14, 26, 31, 36, 39 and 42 resolve their sprite the same way.
                sprIdx = GameWorld.spriteTable[params[0]];
                repCnt = -1;
                break;

            case 5:
                params = new int[3];
                params[0] = seqIdx = data[4];
                params[1] = data[5];
                params[2] = data[6];
                // Kinds 5 and 7 are the two that pass 1 rather than -1 as the repeat argument to
                // startSequence.
                sprIdx = 24;
                flags |= 0xc;
                repCnt = 1;
                break;

            case 6:
                params = new int[7];
                seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                params[0] = data[7];
                params[2] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                params[6] = data[11];
                // onState(0) runs before the sprite block after the switch, so it sees sprite as
                // it was before this load; kinds 11, 12, 13, 14 and 40 call their own setters at
                // the same point.
                onState(0);
                repCnt = -1;
                sprIdx = -1;
                break;

            case 7:
                params = new int[12];
                params[1] = seqIdx = data[5];
                // The record's data[4] is used directly as the sprite data index here, with no
                // table lookup.
                sprIdx = params[0] = data[4];
                params[3] = -1;
                cooldown2 = 101;
                flags = 12;
                repCnt = 1;
                break;

            case 8:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 9:
                params = new int[10];
                params[0] = seqIdx = data[4];
                params[1] = data[7];
                params[2] = data[8];
                params[3] = 0;
                params[4] = data[9];
                params[5] = data[10];
                params[6] = data[11];
                params[7] = data[12];
                params[8] = data[13];
                params[9] = data[14];
                flags = data[5];
                cooldown2 = data[6];
                // data[12] values 1 and 5 leave flag 0x10 as data[5] gave it; every other value
                // forces that flag on.
                if(params[7] != 1 && params[7] != 5)
                    flags |= 0x10;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 10:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 11:
                params = new int[8];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                params[1] = data[7];
                params[3] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                params[7] = data[11];
                setAction2(0);
                sprIdx = -1;
                repCnt = -1;
                break;

            case 12:
                params = new int[10];
                seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                groupId = data[7];
                params[0] = params[1] = data[8];
                params[2] = data[9];
                params[3] = data[10];
                params[5] = data[11];
                params[7] = data[12];
                params[8] = data[13];
                params[9] = data[14];
                setMoveState(0);
                repCnt = -1;
                sprIdx = -1;
                break;

            case 13:
                params = new int[17];
                flags = data[4];
                cooldown2 = data[5];
                params[0] = data[6];
                params[1] = data[7];
                params[2] = data[8];
                if(params[2] == -1)
                    params[2] = Integer.MAX_VALUE;
                params[3] = data[9];
                params[4] = data[10];
                params[5] = data[11];
                params[6] = params[5];
                params[7] = data[12];
                params[8] = data[13];
                params[9] = data[14];
                params[10] = data[15];
                params[11] = data[16];
                params[12] = data[17];
                params[13] = data[18];
                params[15] = data[19];
                addFlags(4);
                setTriggerState(0);
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 14:
                params = new int[7];
                sprIdx = GameWorld.spriteTable[data[4]];
                seqIdx = data[5];
                flags = data[6];
                cooldown2 = data[7];
                params[0] = params[1] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                params[2] = data[11];
                groupId = data[12];
                setAttackState(0);
                repCnt = -1;
                break;

            case 15:
                params = new int[3];
                params[0] = seqIdx = data[4];
                params[1] = data[7];
                flags = data[5];
                cooldown2 = data[6];
                state = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 16:
                flags = data[7];
                cooldown2 = data[8];
                params = new int[10];
                params[0] = data[6];
                // Only 0 and 1 set params[1], to 10 and -10; any other data[6] leaves it at 0 in
                // the new array.
                if(params[0] == 0)
                    params[1] = 10;
                else
                if(params[0] == 1)
                    params[1] = -10;
                params[8] = data[9];
                params[9] = 3000;
                // Built with screenX and screenY as left by toTilePos above; the main sprite comes
                // later in the sprite block from index 4, sequence 36, if that block runs for kind
                // 16.
                effectAnimation = new Sprite(GameWorld.spriteData[data[4]], screenX, screenY);
                effectAnimation.startSequence(data[5], -1);
                seqIdx = 36;
                repCnt = -1;
                sprIdx = 4;
                break;

            case 17:
                params = new int[4];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[6];
                params[3] = data[7];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 19:
                params = new int[12];
                params[1] = seqIdx = data[5];
                params[4] = data[8];
                // data[4] values within the length of extraSpriteTable are translated through it;
                // larger values are used as the sprite index unchanged.
                if(data[4] < GameWorld.extraSpriteTable.length)
                    sprIdx = params[0] = GameWorld.extraSpriteTable[data[4]];
                else
                    sprIdx = params[0] = data[4];
                params[6] = posX;
                params[7] = posY;
                flags = data[6];
                cooldown2 = data[7];
                repCnt = -1;
                break;

            case 20:
                params = new int[11];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                params[2] = data[8];
                params[1] = data[7];
                params[3] = data[9];
                params[9] = 5000;
                params[8] = 5000;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 21:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 22:
                params = new int[22];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                groupId = params[21] = data[9];
                params[1] = data[7];
                // params[2] starts as a copy of params[1], and in one-hit mode both become 1;
                // groupId and params[21] both hold data[9].
                params[2] = params[1];
                if(GameWorld.isOneHitMode())
                {
                    params[1] = 1;
                    params[2] = 1;
                }
                params[4] = data[8];
                params[5] = data[10];
                params[6] = data[12];
                params[7] = data[14];
                params[8] = data[15];
                params[9] = data[13];
                params[10] = data[11];
                params[11] = data[16];
                params[16] = data[17];
                params[17] = data[18];
                params[19] = data[19];
                sprIdx = -1;
                repCnt = -1;
                break;

            case 23:
                params = new int[8];
                params[0] = data[5];
                params[1] = data[6];
                params[2] = data[7];
                params[3] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                params[6] = data[11];
                params[7] = data[12];
                // Flag 4 is set for kind 23 whatever data[4] holds, and cooldown2 is fixed at 100
                // rather than read from the record.
                flags = data[4] | 4;
                cooldown2 = 100;
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 24:
                params = new int[13];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                // Only this kind passes a record value through GLLib.P before storing it.
                params[1] = GLLib.P(data[7]);
                params[2] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                params[7] = data[11];
                params[9] = data[12];
                params[10] = data[13];
                sprIdx = -1;
                repCnt = -1;
                break;

            case 25:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 26:
                params = new int[8];
                sprIdx = GameWorld.spriteTable[data[4]];
                params[0] = seqIdx = data[5];
                params[1] = data[6];
                cooldown2 = data[7];
                flags = data[8];
                params[2] = data[9];
                params[3] = data[10];
                params[4] = data[11];
                params[5] = data[12];
                params[6] = data[13];
                params[7] = data[14];
                repCnt = -1;
                break;

            case 27:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 28:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 29:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 30:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 31:
                params = new int[2];
                params[1] = seqIdx = data[5];
                params[0] = data[4];
                cooldown2 = data[7];
                flags = data[6];
                sprIdx = GameWorld.spriteTable[params[0]];
                repCnt = -1;
                break;

            case 32:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 33:
                params = new int[5];
                flags = data[4];
                cooldown2 = data[5];
                params[0] = data[6];
                params[1] = data[7];
                // three bytes packed as 0xRRGGBB, with data[7] as the top byte when it is not negative
                params[2] = (data[8] & 0xff) << 16 | (data[9] & 0xff) << 8 | data[10] & 0xff;
                if(params[1] >= 0)
                    params[2] |= (params[1] & 0xff) << 24;
                params[3] = data[11];
                params[4] = data[12];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 34:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 35:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 36:
                params = new int[12];
                params[0] = sprIdx = GameWorld.spriteTable[data[4]];
                params[1] = seqIdx = data[5];
                params[2] = data[6];
                flags = data[7];
                cooldown2 = data[8];
                params[3] = data[9];
                params[4] = data[10];
                params[5] = data[11];
                params[6] = data[12];
                params[7] = data[13];
                params[8] = data[14];
                params[9] = data[15];
                params[11] = data[16];
                // Changes shared GameWorld state: each kind 36 record with data[15] = 1 raises
                // activeTargetCount by one, so loading the same record twice counts it twice.
                if(params[9] == 1)
                    GameWorld.activeTargetCount++;
                repCnt = -1;
                break;

            case 37:
                params = new int[4];
                seqIdx = data[4];
                flags = data[5];
                // Applied after flags is assigned from data[5], so the record's value cannot
                // overwrite the added bits.
                addFlags(2052);
                cooldown2 = data[6];
                // Passes this actor's hitBox array as it stands; loadObject itself never assigns
                // hitBox.
                GameWorld.initHitBox(hitBox);
                repCnt = -1;
                sprIdx = -1;
                break;

            case 38:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 39:
                params = new int[19];
                sprIdx = params[0] = GameWorld.spriteTable[data[4]];
                flags = data[8];
                cooldown2 = data[9];
                params[1] = seqIdx = data[5];
                params[2] = data[6];
                params[3] = data[7];
                // Three pairs start as copies: params[5] and params[6], params[15] and params[16],
                // params[17] and params[18]; one-hit mode sets only the first pair to 1.
                params[5] = params[6] = data[10];
                if(GameWorld.isOneHitMode())
                {
                    params[5] = 1;
                    params[6] = 1;
                }
                params[4] = data[11];
                groupId = params[7] = data[12];
                params[8] = data[13];
                params[12] = data[14];
                params[13] = data[15];
                params[14] = data[16];
                params[16] = data[17];
                params[15] = params[16];
                params[18] = data[18];
                params[17] = params[18];
                repCnt = -1;
                break;

            case 40:
                params = new int[11];
                // Kind 40 takes its sprite from GameWorld.weaponSpriteTable indexed by data[16]
                // and keeps that index in params[10].
                params[10] = sprIdx = GameWorld.weaponSpriteTable[data[16]];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                params[1] = data[7];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                params[5] = data[11];
                params[6] = data[12];
                params[7] = data[13];
                params[8] = data[14];
                params[9] = data[15];
                // hasFlag(32) reads the flags just assigned from data[5]; sequence 3 is excluded
                // from the setAnimState call.
                if(hasFlag(32) && seqIdx != 3)
                    setAnimState(seqIdx);
                repCnt = -1;
                break;

            case 41:
                params = new int[35];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                groupId = data[9];
                // Hard mode with a money count of exactly 5 for the current level doubles data[7]:
                // 40 becomes 80, and params[2] copies the doubled value.
                if(GameWorld.getMoneyCount(GameWorld.currentLevel) == 5 && GameWorld.isHardMode())
                    params[1] = data[7] << 1;
                else
                    params[1] = data[7];
                params[2] = params[1];
                params[4] = data[11];
                params[5] = data[8];
                params[7] = data[12];
                // params[6] and groupId both receive data[9].
                params[6] = data[9];
                params[8] = 0;
                params[9] = 0;
                params[10] = data[10];
                params[11] = data[13];
                params[12] = 16;
                params[14] = 96;
                params[15] = 192;
                params[16] = 0;
                params[17] = 0;
                params[18] = 0;
                params[19] = 80;
                params[20] = 0;
                params[29] = 0;
                params[30] = 1;
                params[31] = 70;
                params[32] = data[14];
                params[33] = data[15];
                sprIdx = -1;
                repCnt = -1;
                break;

            case 42:
                params = new int[9];
                sprIdx = params[0] = GameWorld.spriteTable[data[4]];
                params[1] = seqIdx = data[5];
                params[2] = data[6];
                params[3] = data[7];
                params[4] = data[8];
                params[5] = data[9];
                params[6] = data[12];
                flags = data[10];
                cooldown2 = data[11];
                groupId = data[13];
                repCnt = -1;
                break;

            case 43:
                params = new int[6];
                params[0] = data[4];
                params[1] = data[7];
                params[2] = data[8];
                params[3] = data[9];
                if(GameWorld.isEasyMode())
                    params[3] /= 3;
                params[4] = data[9];
                params[5] = data[10];
                flags = data[5];
                cooldown2 = data[6];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 100:
                flags = data[6];
                params = new int[9];
                params[0] = data[7];
                params[1] = data[4];
                params[2] = data[5];
                params[3] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                params[6] = data[11];
                params[7] = data[12];
                params[8] = data[13];
                // Writes the static holdTimer shared by all actors, not a field of this one.
                holdTimer = 2000;
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 101:
                params = new int[2];
                params[0] = data[4];
                params[1] = data[6];
                flags = data[5];
                addFlags(4);
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 102:
            {
                // The Item takes the already scaled posX and posY and ownerId as its id; kind 102
                // is 100 or more, so the sprite block skips it.
                Item item = new Item(posX, posY);
                item.id = ownerId;
                item.type = data[4];
                item.recordField5 = data[5];
                item.recordField6 = data[6];
                item.recordField7 = data[7];
                item.recordField8 = data[8];
                item.recordField9 = data[9];
                item.recordField10 = data[10];
                item.recordField11 = data[11];
                // Post-increment writes slot itemCount and then advances it; once itemCount
                // reaches 1000 this store throws ArrayIndexOutOfBoundsException, and it sits
                // outside the try block, so the exception leaves loadObject.
                items[itemCount++] = item;
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;
            }

            case 103:
                params = new int[4];
                params[0] = data[5];
                params[1] = data[6];
                params[3] = data[8];
                params[2] = data[7];
                flags = data[4];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 104:
                params = new int[18];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[7];
                params[3] = params[4] = data[8];
                params[6] = data[9];
                params[7] = data[10];
                params[8] = params[9] = data[11];
                // The subtype in params[2] changes loading: 43 clears params[9] while params[8]
                // keeps data[11]; 27 below copies data[14] into cooldown2, and any other subtype
                // leaves cooldown2 unchanged.
                if(params[2] == 43)
                    params[9] = 0;
                params[10] = data[12];
                params[11] = data[13];
                params[14] = data[14];
                params[15] = data[15];
                params[16] = data[16];
                params[17] = 0;
                flags = data[6];
                if(params[2] == 27)
                    cooldown2 = params[14];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 106:
                params = new int[1];
                params[0] = data[4];
                flags = data[5];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 107:
                params = new int[7];
                params[0] = data[4];
                params[1] = data[6];
                params[2] = data[7];
                params[3] = data[8];
                params[4] = data[9];
                params[5] = data[10];
                flags = data[5];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 108:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 109:
                params = new int[9];
                params[0] = seqIdx = data[4];
                flags = data[5];
                cooldown2 = data[6];
                params[5] = data[11];
                params[6] = data[12];
                params[7] = data[13];
                params[1] = data[7];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                params[8] = data[14];
                // Kinds 109 and 114 are 100 or more, so the sprite block skips them and these
                // sprites from GameWorld.spriteData[10] are the only ones they get; 109 starts the
                // record's sequence and 114 always starts sequence 116.
                sprite = new Sprite(GameWorld.spriteData[10], screenX, screenY);
                sprite.startSequence(seqIdx, -1);
                sprIdx = -1;
                repCnt = -1;
                break;

            case 110:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 111:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 112:
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 113:
                params = new int[5];
                flags = data[7];
                cooldown2 = data[6];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 114:
                params = new int[10];
                flags = data[7];
                cooldown2 = data[6];
                params[0] = data[4];
                params[1] = data[5];
                params[2] = data[8];
                params[3] = data[9];
                params[4] = data[10];
                params[5] = data[11];
                params[6] = data[12];
                params[7] = data[13];
                params[8] = data[14];
                params[9] = data[15];
                sprite = new Sprite(GameWorld.spriteData[10], screenX, screenY);
                sprite.startSequence(116, -1);
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 201:
                cooldown2 = data[4];
                flags |= 0x28;
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            case 203:
                cooldown2 = data[4];
                flags |= 0x28;
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;

            // Kinds with no case, such as 18 or 105, become -1, which the sprite block rejects, so
            // the actor gets no new sprite.
            default:
                kind = -1;
                seqIdx = 0;
                sprIdx = -1;
                repCnt = -1;
                break;
        }

        // Any exception while looking up or building the sprite is dropped: sprite keeps its old
        // value if lookup or construction fails, or holds the new sprite if a later step throws.
        try
        {
            // Only kinds 0 to 99 for which isFlyingKind is false get a sprite here; kinds 100 and
            // up and kind -1 skip this block.
            if((kind >= 0) && (kind < 100) && !isFlyingKind(kind))
            {
                // sprIdx = -1 falls back to the per-kind table; if that table also holds a
                // negative value, no sprite is made.
                if(sprIdx < 0)
                    sprIdx = GameWorld.kindSpriteTable[kind];

                if(sprIdx >= 0)
                {
                    sprite = new Sprite(GameWorld.spriteData[sprIdx], screenX, screenY);
                    sprite.startSequence(seqIdx, repCnt);
                    // The lowest flag bit selects the actor at load time; setSelected is called
                    // either way, so an earlier selection is cleared when the bit is off.
                    if((flags & 1) != 0)
                        setSelected(true);
                    else
                        setSelected(false);
                }
            }
        }
        catch(Exception exception)
        {
        }
    }
}
