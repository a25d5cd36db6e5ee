/*
 * Holds per-actor state (fixed-point position, deltas, the params slot array, animator and bounds)
 * and runs the damage and per-frame logic for these actors. updateAction applies a hit: it lowers
 * health in params[2] by damage type, picks a reaction or death action, and may spawn a hit-effect
 * actor on a curved flight and a drop actor with a randomized landing point. runStateMachine then
 * drives such spawned actors each frame by params[0] and params[1], using params[2] as a frame
 * counter and params[4..9] as flight points. The static effectCount ties the two together: drops
 * spawn only while it is below 2, and it goes down when a landed drop finishes.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor
{
    /**
     * Count of live drop actors; updateAction spawns a drop only while it is below 2, and
     * runStateMachine decrements it, clamped at 0, when a landed drop (ids 346–351) is removed.
     */
    static int effectCount;
    /**
     * Shared by all actors; set to 1 in layers 7–9 of behaviour group 35 and reset to 0 when layer
     * 10 finishes.
     */
    private static int attackFlag;
    int state;
    int kind;
    int posX;
    int posY;
    int deltaX;
    int deltaY;
    int drawX;
    int drawY;
    /**
     * In the shown code, [0] picks the behaviour group, [1] the sub-id and [2] health or a frame
     * counter. [3] is a second pool cut by damage types 4 and 5, [4..9] hold the start, control
     * and end points of a flight, and [16] is a bit mask that gates hit effects.
     */
    int[] params;
    int[] hitBox;
    int[] hitRect;
    int[] altBounds;
    int timer;
    Animator animator;
    Effect effect;
    Actor partner;
    Actor followTarget;
    /**
     * Four values tested against GameCore.screenRect to remove actors that leave the screen.
     */
    int[] bounds = new int[4];
    /**
     * Stays -1 unless set elsewhere; in group 53, an actor with holdId -1 that the player no
     * longer follows is removed.
     */
    private int holdId = -1;

    /**
     * i is damage, j the attack source id, k the damage type and flag1 is passed on to
     * GameCore.onActorKilled. The steps run in order: adjust damage and type, subtract from
     * params[2], choose a reaction or death action, then spawn a hit effect or drop and play a
     * sound slot.
     */
    private void updateAction(int i, int j, int k, boolean flag1)
    {
        if(!canJump())
            return;
        // In level mode 14, an actor for which hasPath() is true loses its effect before the hit
        // is applied.
        if(GameCore.getLevelMode(GameCore.currentLevel) == 14 && hasPath())
            effect = null;
        // Source 12 ignores the passed damage and uses the player's special damage; a result of 0
        // or less cancels the whole hit.
        if(j == 12)
        {
            checkAutoAction();
            i = PlayerStats.getSpecialDamage();
            if(i <= 0)
                return;
        }
        // Team-four and active team-five actors treat every nonzero type as -1 (plain damage), so
        // only type 0 keeps its special handling for them.
        if((isTeamFour() || isTeamFiveActive()) && k != 0)
            k = -1;
        boolean spawnHitEffect;
        // Type -1 just subtracts and never spawns a hit effect. Team-four actors score a fifth of
        // the damage, at least 1: damage 12 gives 2, damage 3 gives 1.
        if(k == -1)
        {
            if(isTeamFour())
            {
                int j1 = i / 5;
                GameCore.addScore(j1 <= 0 ? 1 : j1);
            }
            params[2] = params[2] - i;
            spawnHitEffect = false;
        } else
        {
            int l1;
            // Types 4 and 5 drain params[3] and params[2] together. When params[3] reaches 0 the
            // mask becomes 48, the type is normalized to 4, the shield-broken hooks run and action
            // 28 is queued.
            if(k == 4 || k == 5)
            {
                params[3] = params[3] - i;
                params[2] = params[2] - i;
                if(params[3] <= 0)
                {
                    l1 = 48;
                    k = 4;
                    onShieldBroken();
                    GameCore.notifyArmorBreak(0);
                    addAction(28);
                } else
                {
                    l1 = 0;
                }
            } else
            if(k == 0)
            {
                // Type 0 doubles the damage. Team four scores (doubled × 2) / 5, at least 1, and
                // doubles that score while the player's power is active: damage 10 gives 20
                // doubled, score 8, or 16 with power. For others, a lethal doubled hit sets mask 1
                // and reports a critical hit.
                int i3 = i << 1;
                if(isTeamFour())
                {
                    int k3 = (i3 << 1) / 5;
                    if(k3 <= 0)
                        k3 = 1;
                    GameCore.addScore(GameCore.player.isPowerActive() ? k3 << 1 : k3);
                    l1 = 0;
                } else
                if(params[2] - i3 <= 0)
                {
                    l1 = 1;
                    k = 0;
                    GameCore.notifyCriticalHit();
                } else
                {
                    l1 = 0;
                }
                params[2] = params[2] - i3;
            } else
            if(k == 3 || k == 1 || k == 2)
            {
                // Types 1–3 take normal damage and have a 25% chance of a status, split evenly
                // between mask 2 with type 1 and mask 4 with type 2.
                params[2] = params[2] - i;
                if(GameCore.randomRange(0, 100) < 25)
                {
                    if(GameCore.randomRange(0, 100) < 50)
                    {
                        l1 = 2;
                        k = 1;
                    } else
                    {
                        l1 = 4;
                        k = 2;
                    }
                } else
                {
                    l1 = 0;
                }
            } else
            {
                l1 = 0;
            }
            // A hit effect spawns only when a mask was chosen and isBitSet(k, params[16]) holds;
            // the mask's bits are then cleared from params[16], so the same effect cannot repeat
            // until those bits are set again.
            if(l1 != 0 && isBitSet(k, params[16]))
            {
                params[16] = ~l1 & params[16];
                spawnHitEffect = true;
            } else
            {
                spawnHitEffect = false;
            }
            // A lethal hit from source 20 turns into type 0 half the time. This steers the death
            // choice below and sets the effect id to 81.
            if(j == 20 && params[2] <= 0 && GameCore.randomRange(0, 100) < 50)
                k = 0;
        }
        // Team-four actors with an item group in params[15] hand it to the target from
        // pickTarget(); all other actors reset params[17] to -1.
        if(isTeamFour())
        {
            if(params[15] >= 0)
            {
                int i4 = pickTarget();
                if(i4 != -1)
                    collectItems(params[15], i4);
            }
        } else
        {
            params[17] = -1;
        }
        boolean dropItem;
        // Survivors get params[14] = 32. Sources 17, 1, 22, 23 and 4 make a survivor react only 5%
        // of the time; every other source always does.
        if(params[2] > 0)
        {
            params[14] = 32;
            boolean flag9;
            if(j == 17 || j == 1 || j == 22 || j == 23 || j == 4)
                flag9 = GameCore.randomRange(0, 100) < 5;
            else
                flag9 = true;
            // No reaction in the listed states, for team three, active team five or team four
            // actors, or when flag 0x20000000 is set.
            if(state != 6 && state != 49 && state != 9 && state != 28 && state != 10 && state != 11 && state != 41 && state != 42 && state != 40 && state != 68 && !isTeamThree() && !isTeamFiveActive() && !isTeamFour() && !hasFlag(0x20000000) && flag9)
            {
                // The checks run in order: a blocking actor gets 28, then type 0 gets 10, source
                // 19 gets 11, and anything else gets 9.
                if(hasBlockingFlag())
                    addAction(28);
                else
                if(k == 0)
                    addAction(10);
                else
                if(j == 19)
                    addAction(11);
                else
                    addAction(9);
                if(checkReachable(3) && (j == 23 || j == 4) && GLLib.frameCounter % 16 == 0)
                    GameCore.playSound(16);
            }
            // Sources 23 and 4 play sound 16 on every 16th frame whether or not the actor reacted.
            if((j == 23 || j == 4) && GLLib.frameCounter % 16 == 0)
                GameCore.playSound(16);
            dropItem = false;
        } else
        {
            // The kill is reported before the death action is chosen, so onActorKilled still sees
            // this actor's state from before its death action is queued.
            GameCore.onActorKilled(this, flag1);
            dropItem = false;
            if(hasBlockingFlag())
            {
                // A blocking actor hit by any source but 18 uses 34, 32 or 31 by source, except
                // that type 0 does so only half the time. Source 18 and the other type-0 half get
                // 36, which also cancels the hit effect.
                if(j != 18 && (k != 0 || GameCore.randomRange(0, 100) >= 50))
                {
                    if(j == 1)
                        addAction(34);
                    else
                    if(j == 25)
                        addAction(32);
                    else
                        addAction(31);
                } else
                {
                    addAction(36);
                    spawnHitEffect = false;
                }
            } else
            if(isTeamFiveActive() || isTeamFour())
            {
                // Team five or four deaths always flag a drop.
                addAction(53);
                dropItem = true;
            } else
            if(j == 1)
            {
                if(GameCore.randomRange(0, 100) < 50)
                    addAction(13);
                else
                    addAction(14);
            } else
            if(j == 2 || j == 3)
            {
                // Sources 2 and 3 also flag a drop.
                addAction(55);
                dropItem = true;
            } else
            if(j == 19)
            {
                if(GameCore.randomRange(0, 100) < 50)
                    addAction(57);
                else
                    addAction(58);
            } else
            if(j == 4 || j == 20 && GameCore.randomRange(0, 100) < 50)
                addAction(62);
            else
            if(j == 25)
            {
                addAction(66);
            } else
            if(state == 5 && GameCore.randomRange(0, 100) < 50)
            {
                addAction(12);
            } else
            if(k == 0 && j != 20 && GameCore.randomRange(0, 100) < 50)
            {
                addAction(16);
                spawnHitEffect = false;
            } else
            {
                addAction(15);
            }
            if(checkReachable(3))
                GameCore.playSound(30);
        }
        // Effect ids by type: 0 → 81, 1 → 83, 2 → 82, 4 and 5 → 84. Any other type leaves -1.
        if(spawnHitEffect && k != -1)
        {
            int i5 = -1;
            switch(k)
            {
            default:
                break;

            case 0: // '\0'
                i5 = 81;
                break;

            case 1: // '\001'
                i5 = 83;
                break;

            case 2: // '\002'
                i5 = 82;
                break;

            case 4: // '\004'
            case 5: // '\005'
                i5 = 84;
                break;
            }
            // The effect starts at the actor's position, shifted by lookupPair(k) converted to
            // fixed point when buildPath(true) returns a path.
            int j2 = posX;
            int k2 = posY;
            if(buildPath(true) != null)
            {
                int ai1[] = lookupPair(k);
                j2 += GLLib.toFixedPoint(ai1[0]);
                k2 = GLLib.toFixedPoint(ai1[1]) + k2;
            }
            // The effect's timer is one above this actor's; runStateMachine lowers it by 2 when
            // the effect lands.
            Actor actor1 = GameCore.spawnActor(j2, k2, 1, i5);
            actor1.setGoal(i5, -1);
            actor1.timer = timer + 1;
            actor1.addFlag(6144);
            // The landing point is the actor's position moved by a randomExcluding(-2, 2, 0) step
            // of 9216 units horizontally and a randomExcluding(-1, 1, 0) step vertically.
            int l4 = posX + GameCore.randomExcluding(-2, 2, 0) * 9216;
            int i6 = posY + GameCore.randomExcluding(-1, 1, 0) * 9216;
            // control point of the flight curve: halfway across, above the higher end
            int j6 = j2 + l4 >> 1;
            int k6;
            if(k2 <= i6)
                k6 = k2;
            else
                k6 = i6;
            // The frame counter starts at 0; [4,5] hold the start, [6,7] the control point and
            // [8,9] the end, all read by runStateMachine ids 81–84. With start x 100000 and end x
            // 118432, the control x is (100000 + 118432) >> 1 = 109216, and its y is the smaller
            // of the two ys minus 23000.
            actor1.params[2] = 0;
            actor1.params[4] = j2;
            actor1.params[5] = k2;
            actor1.params[6] = j6;
            actor1.params[7] = k6 - 23000;
            actor1.params[8] = l4;
            actor1.params[9] = i6;
        }
        if(dropItem && GameCore.randomRange(0, 100) < 100)
        {
            // The drop id comes from randomExcluding(0, 5, 3): 0 → 342, 1 → 344, 2 → 343, 4 or 5 →
            // 345. Nothing spawns on -1 or while two drops are already live.
            int k4 = GameCore.randomExcluding(0, 5, 3);
            if(k4 != -1 && effectCount < 2)
            {
                effectCount++;
                int l6;
                switch(k4)
                {
                default:
                    l6 = -1;
                    break;

                case 0: // '\0'
                    l6 = 342;
                    break;

                case 1: // '\001'
                    l6 = 344;
                    break;

                case 2: // '\002'
                    l6 = 343;
                    break;

                case 4: // '\004'
                case 5: // '\005'
                    l6 = 345;
                    break;
                }
                Actor actor2 = GameCore.spawnActor(posX, posY, 1, l6);
                actor2.setGoal(l6, -1);
                // The drop starts at the actor's position with timer 100 and params[3] at 100. Its
                // target is a random screen point in x 213–640 and y 120–360, converted to world
                // coordinates.
                actor2.timer = 100;
                actor2.params[3] = 100;
                actor2.addFlag(2052);
                actor2.params[2] = 0;
                actor2.params[4] = posX;
                actor2.params[5] = posY;
                actor2.params[8] = GameCore.toWorldX(GameCore.randomRange(213, 640));
                actor2.params[9] = GameCore.toWorldY(GameCore.randomRange(120, 360));
            }
        }
        // Source 1 plays slot 3, source 23 slot 2, and every other source slot 0.
        if(j == 1)
            playSlot(3);
        else
        if(j == 23)
            playSlot(2);
        else
            playSlot(0);
    }

    private boolean isAttackingState()
    {
        // True only for behaviour group 35 in layers 8, 9 or 10, the flight-end chain that sets
        // attackFlag.
        return params[0] == 35 && (getLayerIndex() == 8 || getLayerIndex() == 9 || getLayerIndex() == 10);
    }

    /**
     * Runs one frame for the actor's behaviour group params[0]. After the switch, a null or
     * finished animator removes the actor. Paths that return early, as in group 10, skip that
     * final check.
     */
    private void runStateMachine()
    {
        switch(params[0])
        {
        default:
            break;

        case 1: // '\001'
            switch(params[1])
            {
            default:
                break;

            case 342: 
            case 343: 
            case 344: 
            case 345: 
            {
                // A drop flies for 12 frames, adding 10 to params[3] each frame (100 up to 220).
                // Its step is a twelfth of the fixed start-to-target distance, so it covers the
                // whole distance in 12 steps.
                if(++params[2] <= 12)
                {
                    params[3] += 10;
                    int i = GameCore.distance(params[4], params[5], params[8], params[9]) / 12;
                    stepToward(params[8], params[9], GLLib.toFixedPoint(i));
                    break;
                }
                int ai5[] = params;
                int j;
                switch(params[1])
                {
                default:
                    j = -1;
                    break;

                case 342: 
                    // After the flight the drop becomes one of a random pair of landed ids,
                    // restarts its counter at 24 and shakes the screen.
                    j = GameCore.randomRange(346, 347);
                    break;

                case 343: 
                case 344: 
                    j = GameCore.randomRange(348, 349);
                    break;

                case 345: 
                    j = GameCore.randomRange(350, 351);
                    break;
                }
                ai5[1] = j;
                setMapIndex(params[1], -1);
                params[2] = 24;
                GameCore.startShake(2, 4, 16);
                break;
            }

            case 346: 
            case 347: 
            case 348: 
            case 349: 
            case 350: 
            case 351: 
                // The landed counter runs down from 24. For the first 8 frames nothing moves. From
                // 15 down to 1, drawY closes 1/counter of the gap to 720 each frame, so at counter
                // 15 a drawY of 400 becomes 400 + 320/15 = 421, and at counter 1 it reaches 720.
                // At 0 the drop is removed and effectCount drops, never below 0.
                params[2]--;
                if(params[2] < 16)
                    if(params[2] <= 0)
                    {
                        markDead();
                        if(--effectCount < 0)
                            effectCount = 0;
                    } else
                    {
                        savePosition();
                        drawY = (720 - drawY) / params[2] + drawY;
                        restorePosition();
                    }
                break;

            case 81: // 'Q'
            case 82: // 'R'
            case 83: // 'S'
            case 84: // 'T'
            {
                // The effect follows the curve in 12 equal steps of GLLib.curveScale / 12, with
                // the world points converted to screen space first.
                if(++params[2] <= 12)
                {
                    // follow the curve from params[4..5] over params[6..7] to params[8..9]
                    GLLib.evalCurve(GameCore.toScreenX(params[4]), GameCore.toScreenY(params[5]), GameCore.toScreenX(params[6]), GameCore.toScreenY(params[7]), GameCore.toScreenX(params[8]), GameCore.toScreenY(params[9]), (params[2] * GLLib.curveScale) / 12);
                    drawX = GLLib.curveX;
                    drawY = GLLib.curveY;
                    restorePosition();
                    break;
                }
                int ai10[] = params;
                int l;
                switch(params[1])
                {
                default:
                    l = -1;
                    break;

                case 81: // 'Q'
                    l = 85;
                    break;

                case 82: // 'R'
                    l = 87;
                    break;

                case 83: // 'S'
                    l = 86;
                    break;

                case 84: // 'T'
                    l = 88;
                    break;
                }
                // On landing it becomes the matching resting id (81 → 85, 82 → 87, 83 → 86, 84 →
                // 88) and holds for 80 frames.
                ai10[1] = l;
                setMapIndex(params[1], -1);
                timer -= 2;
                params[2] = 80;
                break;
            }

            case 85: // 'U'
            case 86: // 'V'
            case 87: // 'W'
            case 88: // 'X'
                // The resting effect counts down its 80 frames, then is removed.
                if(--params[2] <= 0)
                    markDead();
                break;
            }
            break;

        case 10: // '\n'
            // Group 10 animations 16 and 21 stick to the player's position plus delta, one unit
            // lower, while the player is carrying.
            if(animator.getCurrentIndex() == 16)
            {
                if(GameCore.player.isCarrying())
                {
                    posX = GameCore.player.posX + GameCore.player.deltaX;
                    posY = GameCore.player.posY + GameCore.player.deltaY + 1;
                }
                if(animator.isFinished())
                {
                    animator.setMapIndex(21, -1);
                    params[2] = 16;
                }
                return;
            }
            if(animator.getCurrentIndex() == 21)
            {
                if(GameCore.player.isCarrying())
                {
                    posX = GameCore.player.posX + GameCore.player.deltaX;
                    posY = GameCore.player.posY + GameCore.player.deltaY + 1;
                } else
                {
                    markDead();
                }
                // Post-decrement: the check fails for old counter values 16 down to 0, so the
                // actor ends on the 18th frame of animation 21, when the player stops carrying or
                // the counter runs out.
                if(params[2]-- < 0)
                {
                    markDead();
                    GameCore.player.setCarrying(false);
                }
                return;
            }
            if(animator.getCurrentIndex() == 37)
            {
                if(animator.isFinished())
                {
                    animator.setMapIndex(38, -1);
                    params[2] = 48;
                }
                return;
            }
            if(animator.getCurrentIndex() == 38)
            {
                // Animation 38 holds 48 frames in the same way, then ends and releases the
                // player's partner link if it points here.
                if(params[2]-- < 0)
                {
                    markDead();
                    if(GameCore.player.partner == this)
                    {
                        GameCore.player.partner = null;
                        return;
                    }
                }
                return;
            }
            // Other animations end when they finish or when bounds leave the screen, and the
            // player's partner link is cleared.
            if(!animator.isFinished() && GameCore.intersects(bounds, GameCore.screenRect))
                return;
            markDead();
            if(GameCore.player.partner == this)
                GameCore.player.partner = null;
            return;

        case 11: // '\013'
            switch(getLayerIndex())
            {
            case 1: // '\001'
                // Layer 1 refreshes both hit modes and deals 20 damage to the player on overlap;
                // an empty hitRect skips the test.
                setHitMode(0);
                GameCore.player.setHitMode(1);
                if(!GameCore.isEmptyRect(hitRect) && GameCore.intersects(hitRect, GameCore.player.hitBox))
                    GameCore.player.receiveHit(null, 20, 0);
                break;
            }
            if(!GameCore.intersects(bounds, GameCore.screenRect))
                markDead();
            break;

        case 13: // '\r'
            if(getLayerIndex() == 0)
                addCost(0, 12, 6);
            break;

        case 28: // '\034'
            switch(getLayerIndex())
            {
            case 0: // '\0'
            case 3: // '\003'
            {
                // Layer 3 uses a fixed 350 and layer 0 the player's bonused attack value. A bonus
                // adds bonusPercent, so 350 at 20% gives 350 × 120 / 100 = 420.
                int i1 = 350;
                if(getLayerIndex() == 0)
                {
                    int j1 = GameCore.player.getAttackValue();
                    i1 = GameCore.player.applyDamageBonus(j1);
                }
                addCost(PlayerStats.hasDamageBonus() && hasBonusFlag(params[11], 4) ? i1 * (PlayerStats.bonusPercent + 100) / 100 : i1, 2, params[11]);
                break;
            }
            }
            break;

        case 35: // '#'
            setChildPassive();
            switch(getLayerIndex())
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            {
                int i;
                int j;
                int k = 7;
                boolean flag;
                // Layer 0 uses skill 25 damage, with the stats bonus applied before the player
                // bonus, and layer 1 uses skill 26. Layer 3 deals a fixed 50 with type 3 and flag
                // false; layer 2 deals a fixed 700. The third value is always 7.
                if(getLayerIndex() == 0)
                {
                    i = 2;
                    j = GameCore.getSkillDamage(25);
                    if(PlayerStats.hasDamageBonus())
                        j = j * (PlayerStats.bonusPercent + 100) / 100;
                    j = GameCore.player.applyDamageBonus(j);
                    flag = true;
                } else
                if(getLayerIndex() == 1)
                {
                    i = 2;
                    j = GameCore.getSkillDamage(26);
                    j = GameCore.player.applyDamageBonus(j);
                    flag = true;
                } else
                if(getLayerIndex() == 3)
                {
                    i = 3;
                    j = 50;
                    flag = false;
                } else
                {
                    i = 2;
                    j = 700;
                    flag = true;
                }
                checkCollisions(j, i, k, flag);
                break;
            }

            case 4: // '\004'
            {
                updateHover();
                // Any live move-type enemy within 108 that shares flags switches this actor to
                // layer 5. The loop does not stop at the first match.
                for(int k1 = 0; k1 < GameCore.enemyCount; k1++)
                {
                    Actor actor7 = GameCore.enemies[k1];
                    if(isMoveType(actor7.kind) && !isDefunct(actor7) && shareFlags(actor7, this) && GameCore.distanceBetween(this, actor7) <= 108)
                        setMapIndex(5, 1);
                }

                int j2 = GameCore.getSkillThreshold(25);
                // When the player shares flags, is within 72 and has less health than the skill-25
                // threshold, the actor moves to the player. If canTrigger(1) passes, the pickup
                // fires and the actor is removed.
                if(shareFlags(this, GameCore.player) && GameCore.player.getHealth() < j2 && GameCore.distanceBetween(this, GameCore.player) <= 72)
                {
                    tryMove(111, GameCore.player.posX + GameCore.player.deltaX, GameCore.player.bounds[1] + GameCore.player.deltaY);
                    if(GameCore.canTrigger(1))
                    {
                        GameCore.onPickup();
                        GameCore.player.setGrabMode(1);
                        GameCore.player.setSkillSlot(-1);
                        markDead();
                    }
                }
                break;
            }

            case 5: // '\005'
                updateHover();
                if(animator.isFinished())
                {
                    setMapIndex(6, 1);
                    timer += 2;
                }
                break;

            case 6: // '\006'
                updateHover();
                if(animator.isFinished())
                {
                    spawnEffectAt(posX, posY, -1, true, true, false, 0);
                    markDead();
                }
                break;

            case 7: // '\007'
                // Layer 7 flies the curve in 8 steps, then switches to layer 8. Landing on center
                // tile 12 sets flag 0x200 and a timer of 70.
                if(++params[2] <= 8)
                {
                    GLLib.evalCurve(GameCore.toScreenX(params[4]), GameCore.toScreenY(params[5]), GameCore.toScreenX(params[6]), GameCore.toScreenY(params[7]), GameCore.toScreenX(params[8]), GameCore.toScreenY(params[9]), (params[2] * GLLib.curveScale) / 8);
                    drawX = GLLib.curveX;
                    drawY = GLLib.curveY;
                    restorePosition();
                    break;
                }
                setMapIndex(8, 1);
                timer--;
                if(updateCenterTile() == 12)
                {
                    addFlag(0x200);
                    timer = 70;
                }
                attackFlag = 1;
                break;

            case 8: // '\b'
                // Layers 8, 9 and 10 chain as each animation finishes. Layer 10 spawns a final
                // effect, removes the actor and clears attackFlag.
                updateHover();
                if(animator.isFinished())
                {
                    setMapIndex(9, 1);
                    attackFlag = 1;
                    GameCore.playSound(14);
                }
                break;

            case 9: // '\t'
                updateHover();
                if(animator.isFinished())
                {
                    setMapIndex(10, 1);
                    attackFlag = 1;
                }
                break;

            case 10: // '\n'
                updateHover();
                if(animator.isFinished())
                {
                    spawnEffectAt(posX, posY, -1, true, true, false, 1);
                    markDead();
                    attackFlag = 0;
                }
                break;
            }
            break;

        case 53: // '5'
            // Group 53 works in layers 0–14 and 38–67; objects are tested only when all three hit
            // rectangles are non-empty.
            if(getLayerIndex() >= 0 && getLayerIndex() <= 14 || getLayerIndex() >= 38 && getLayerIndex() <= 67)
            {
                setHitMode(0);
                setHitMode(1);
                setHitMode(2);
                if(!GameCore.isEmptyRect(hitRect) && !GameCore.isEmptyRect(hitBox) && !GameCore.isEmptyRect(altBounds))
                {
                    for(int l2 = 0; l2 < GameCore.objectCount; l2++)
                    {
                        Actor actor8 = GameCore.objects[l2];
                        // The first branch takes objects that fail the target test, are defunct,
                        // or for which hasClearPath returns true. Among these, kind-6 objects in
                        // state 1 that overlap or lie within 216 are finished. All others are
                        // attacked with base damage, type 1, and the offset from this actor as
                        // direction.
                        if(!isMoveType(actor8.kind) && (actor8.kind != 12 || !actor8.canAttack()) && (actor8.kind != 39 || !actor8.isStill()) && (actor8.kind != 19 || actor8.params[0] != 14 || actor8.getLayerIndex() != 2 && actor8.getLayerIndex() != 12) && actor8.kind != 11 || isDefunct(actor8) || hasClearPath(this, actor8, 0))
                        {
                            if(actor8.kind == 6 && actor8.state == 1 && (GameCore.intersects(hitRect, actor8.bounds) || GameCore.intersects(hitBox, actor8.bounds) || GameCore.intersects(altBounds, actor8.bounds) || GameCore.distanceBetween(this, actor8) <= 216))
                                actor8.finishAction();
                        } else
                        {
                            actor8.setHitMode(0);
                            if(GameCore.intersects(hitRect, actor8.hitRect) || GameCore.intersects(hitBox, actor8.hitRect) || GameCore.intersects(altBounds, actor8.hitRect))
                                attack(actor8, getBaseDamage(0), 1, actor8.posX - posX, actor8.posY - posY, -1);
                        }
                    }

                }
                // Before removal the actor keeps its frame index, resets to its current layer and
                // seeks back to that frame.
                if(GameCore.player.followTarget != this && holdId == -1)
                {
                    int i3 = getFrameIndex();
                    setGoal(getLayerIndex(), 1);
                    animator.seekFrame(i3);
                    markDead();
                    break;
                }
                // A followed actor is also removed, and the link cleared, once the player leaves
                // states 37, 39, 40 and 41.
                if(GameCore.player.followTarget == this && GameCore.player.state != 39 && GameCore.player.state != 40 && GameCore.player.state != 41 && GameCore.player.state != 37)
                {
                    GameCore.player.followTarget = null;
                    int j2 = getFrameIndex();
                    setGoal(getLayerIndex(), 1);
                    animator.seekFrame(j2);
                    markDead();
                }
            }
            break;

        case 49: // '1'
            if(getLayerIndex() == 67)
            {
                // Layer 67 plays sound 17 on frame 12 and deals 250 damage, type 17, to the player
                // on overlap.
                if(getFrameIndex() == 12)
                    GameCore.playSound(17);
                setHitMode(0);
                if(GameCore.intersects(hitRect, GameCore.player.hitBox))
                    attack(GameCore.player, 250, 17, 0, 0, -1);
            }
            break;
        }
        if(animator == null || animator.isFinished())
        {
            if(params[0] == 35 && (getLayerIndex() == 0 || getLayerIndex() == 1))
                GameCore.player.setSkillSlot(-1);
            markDead();
        }
    }

    private boolean isOnScreen()
    {
        // The position is checked only while the area or scroll is locked; otherwise the result is
        // always true.
        if(GameCore.isAreaLocked() || GameCore.isScrollLocked())
            return isInsideArea(posX, posY);
        else
            return true;
    }

    private boolean isCooldownReady2()
    {
        // Ready once the counter in params[20] is zero or below.
        return params[20] <= 0;
    }

    private boolean isSiegeType()
    {
        // True for exactly nine states: 7, 8, 13, 14, 15, 20, 21, 26 and 27.
        return state == 7 || state == 15 || state == 8 || state == 14 || state == 20 || state == 27 || state == 21 || state == 26 || state == 13;
    }

    private int getHeightOffset()
    {
        // The zero-health check comes first, giving 288; health two gives 396, and any other
        // health gives 0.
        if(isHealthZero())
            return 288;
        return !isHealthTwo() ? 0 : 396;
    }
}
