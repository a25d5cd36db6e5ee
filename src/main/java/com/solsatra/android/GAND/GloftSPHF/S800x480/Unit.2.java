/*
 * Draws the queued units for one render pass and applies a deduction tick to a unit. drawAll walks
 * the first drawCount entries of drawOrder, each an index into GameWorld.units, and skips units
 * that are out of cooldown2 range, have no sprite, or belong to the other pass. For each remaining
 * unit it flips the cell offset and draws at the unit's pixel position. tickTimer subtracts from
 * params[1] and then chooses a new state from the remaining value, the health checks and the type.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

// Per-frame drawing pass and the damage tick for units.
class Unit {
    private static short[] drawOrder = new short[500];
    private static int drawCount = 0;
    /*
     * 单位的通用参数数组，用于存储各种属性值
     */
    int[] params;
    /*
     * 精灵动画渲染器
     */
    TileMapRenderer sprite;
    /*
     * 绘制前设置到精灵集上的图层索引
     */
    private int frameIndex;
    /*
     * 单位位置X坐标（单位：1/(1<<8)像素，即256分之一像素）
     */
    int posX;
    /*
     * 单位位置Y坐标（单位：1/(1<<8)像素）
     */
    int posY;
    /*
     * 当前状态
     */
    int state;
    /*
     * 只有在 -10 到 20 之间时才绘制该单位
     */
    int cooldown2;

    /*
     * 低两位为翻转标志，绘制时与单元格变换合并
     */
    int flags;

    public static void drawAll(int cameraX, int cameraY, int anchorY,
            boolean paused) {
        SpriteSheetRenderer spriteSet;
        Unit unit;
        int column, row, offsetX, offsetY;
        int transform, drawX, drawY;
        int frame_id;
        int _flags;
        int zIndex;

        for (zIndex = 0; zIndex < drawCount; zIndex++) {
            unit = GameWorld.units[drawOrder[zIndex]];
            if (unit.cooldown2 < -10 || unit.cooldown2 > 20) {
                continue;
            }
            if (unit.sprite == null) {
                continue;
            }


            // Units with flag 1024 are drawn only in the foreground pass and all others only in
            // the background pass, so each unit is drawn by exactly one of the two passes.
            if (!((GameWorld.isForegroundPass() && unit.hasFlag(1024))
                    || (!GameWorld.isForegroundPass() && !unit.hasFlag(1024)))) {
                continue;
            }

            spriteSet = unit.sprite.getSpriteSet();
            column = unit.getColumn();
            row = 0;

            offsetX = spriteSet.getCellOffsetX(column, row);
            offsetY = spriteSet.getCellOffsetY(column, row);

            /*
             * 根据单位的翻转标志翻转偏移量，使偏移方向与翻转后的视觉方向一致。
             */
            if (unit.hasFlag(1)) {
                offsetX = -offsetX;
            }
            if (unit.hasFlag(2)) {
                offsetY = -offsetY;
            }
            spriteSet.setLayer(unit.frameIndex);

            transform = unit.getAnimSet().getCellTransform(column, row);

            // The unit flip and the cell flip each negate the offset, so both together cancel:
            // offsetX 5 becomes -5, then 5 again.
            if (hasBit(transform, 1)) {
                offsetX = -offsetX;
            }
            if (hasBit(transform, 2)) {
                offsetY = -offsetY;
            }
            drawX = offsetX;
            drawY = offsetY;
            // The two flip sources are OR-ed and masked to the low two bits: transform 1 with
            // flags 2 gives 3, flipped on both axes.
            _flags = transform | unit.flags;
            _flags &= 0x3;
            frame_id = unit.sprite.getFrameId();
            // Shifting right by 8 turns the fixed-point position into pixels: posX 2560 gives
            // pixel 10, and then drawX is added.
            TileMapRenderer.drawMainLayer(0, unit.sprite.getSpriteSet(), frame_id, (unit.posX >> 8)
                    + drawX, (unit.posY >> 8) + drawY, _flags, paused);
        }
    }

    /*
     * 按类型从 params[1] 中扣除数值，并根据剩余值和类型切换状态
     */
    private void tickTimer(int amount, int type, boolean paused) {
        int d;
        boolean flag;
        boolean flag2;

        // When canAct() is false the method returns before touching params or the flag bits.
        if (!canAct()) {
            return;
        }
        // Type 12 ignores the passed amount and uses PlayerCharacter.getCameraY() instead; a value
        // of zero or less leaves params[1] unchanged and sets no flag bit.
        if (type == 12) {
            autoActivate();
            amount = PlayerCharacter.getCameraY();
            if (amount <= 0) {
                return;
            }
        }
        // For example, params[1] 30 and amount 10 leave 20, so the positive branch runs.
        d = params[1] - amount;
        params[1] = d;
        if (params[1] > 0) {
            params[12] = 0x20;

            if (type != 17 && type != 1 && type != 22 && type != 23 && type != 4) {
                flag = true;
            } else {
                /* 这些类型只有 5% 的几率触发 */
                flag = GameWorld.randomRange(0, 100) < 5;
            }
            // State 6 is entered only when the unit is not already in it, isDead() holds, it is
            // not a structure and flag 536870912 is clear.
            flag2 = this.state != 6 && isDead() && !isStructureType() && !hasFlag(536870912);
            if (flag2 && flag) {
                setState(6);
            }
            // The frameCount2 test limits event 16 to frames that are a multiple of 16.
            if (hasSlotCount(3) && (type == 23 || type == 4) && GLLib.frameCount2 % 16 == 0) {
                GameWorld.triggerEvent(16);
            }
        } else {
            /* ---- 数值耗尽：根据类型执行处理 ---- */
            GameWorld.onUnitDefeated(this, paused);
            // Low health is checked first; if neither health check holds, the state is left
            // unchanged.
            flag2 = isLowHealth();
            if (flag2) {
                if (type == 1) {
                    setState(26);
                } else {
                    setState(20);
                }
            } else if (isDead() || isHalfHealth()) {
                if (type == 1) {
                    setState(13);
                } else if (type == 24) {
                    setState(15);
                } else {
                    setState(7);
                }
            }
            if (hasSlotCount(3)) {
                GameWorld.triggerEvent(0x1e);
            }
        }
        // Runs after both branches, so every deduction that gets this far sets bit 3 for type 1
        // and bit 0 for any other type.
        if (type == 1) {
            setFlagBit(3);
        } else {
            setFlagBit(0);
        }
    }

}
