package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit
{
    static int spawnOffset;
    static Unit currentOwner;
    public static MapCell entries[] = new MapCell[1000];
    public static int currentLevel = 0;
    static int freezeTimer;
    private static Unit registeredUnits[];
    private static int len1;
    int state;
    int currentState;
    int type;
    int posX;
    int posY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    int[] stats;
    int[] hitArea;
    int counter;
    int data;
    ScriptTrack scriptTrack;
    Unit attachedUnit;
    MapCell waypoint;
    Unit target;
    public MapCell targetCell;
    TileMapManager sprite;
    int[] bounds = new int[4];

    /**
     * Linear scan of the first currentLevel entries, returning the first match. A negative id
     * always gives null, so -1 is used as "none" for stats[17] and stats[6].
     */
    public static MapCell findSpriteById(int spriteId)
    {
        if(spriteId >= 0)
        {
            for(int i = 0; i < currentLevel; i++)
            {
                if(entries[i] != null && entries[i].id == spriteId)
                    return entries[i];
            }
        }
        return null;
    }

    private static boolean isSpecialKind(int p_type)
    {
        return p_type == 3 || p_type == 17 || p_type == 14;
    }

    /**
     * The argument is not used. updateLinked runs only when the companion spawn succeeds.
     */
    private void tryInteract(int i)
    {
        if(spawnCompanion(0x74, posX + velX, bounds[1]))
            updateLinked();
    }

    /**
     * Returns the first type 20 unit whose data equals i, or null.
     */
    private static Unit findLinkedUnitById(int i)
    {
        for(int j = 0; j < GameWorld.unitCount; j++)
        {
            Unit unit = GameWorld.units[j];
            if(unit != null && unit.type == 20 && unit.data == i)
                return unit;
        }

        return null;
    }

    /**
     * Returns the first type 20 unit whose stats[3] equals i, or null.
     */
    private static Unit findLinkedUnitBySlot(int i)
    {
        for(int j = 0; j < GameWorld.unitCount; j++)
        {
            Unit unit = GameWorld.units[j];
            if(unit != null && unit.type == 20 && unit.stats[3] == i)
                return unit;
        }

        return null;
    }

    /**
     * Unlike the two lookups above, this keeps scanning and returns the last registered unit with
     * matching data, or null if none matches.
     */
    public static Unit findRegisteredUnit(int i)
    {
        Unit unit = null;
        for(int j = 0; j < len1; j++)
        {
            Unit unit1 = registeredUnits[j];
            if(unit1 != null && unit1.data == i)
                unit = unit1;
        }

        return unit;
    }

    /**
     * Per-frame update. The order is: death check, target lookup, countdown timers, state switch,
     * then the player's nearby-enemy choice and contact handling.
     */
    private void updateBehaviour()
    {
        if(checkDead())
            return;
        target = GameWorld.findTarget(this);
        preUpdate();
        if(needsRefresh())
            refresh();
        // Each countdown is decremented once per frame and never goes below zero.
        if(stats[14] > 0)
            stats[14]--;
        if(stats[20] > 0)
            stats[20]--;
        if(stats[24] > 0)
            stats[24]--;
        if(stats[21] > 0)
            stats[21]--;
        if(stats[36] > 0)
            stats[36]--;
        // The effect is cleared on every frame that stats[20] is zero.
        if(!(stats[20] > 0))
            clearEffect();
        // Units outside these states are redirected to the state 0x26 move as soon as stats[17]
        // names a cell of type 12 or 4.
        if(!isBusyState() && !isTimedVariant() && state != 9 && state != 10 && state != 11 && state != 28 && state != 0 && state != 3 && state != 38 && state != 39 && state != 20 && state != 53 && state != 61)
        {
            MapCell sprite = findSpriteById(stats[17]);
            if(sprite != null && (sprite.type == 12 || sprite.type == 4))
            {
                targetCell = sprite;
                if(targetCell != null)
                    targetCell.updateSortKey();
                setSpeed(0x26);
            }
        }
        // Timed variants expire once stats[36] runs out, except in state 0, which loads it with
        // 320. The state switch below still runs this frame after finish().
        if(isTimedVariant() && state != 0 && stats[36] <= 0)
        {
            GameWorld.removeUnit(this);
            finish();
        }
        switch(state)
        {
        case 0:
            // Only units with data below 10000 get spawnOffset added and are clamped to 0..9. For
            // example, level 8 with offset 3 gives 9. While a save is loading, stats[2] and
            // stats[4] keep their restored values.
            int BodyEnemy = GameWorld.computeLevel(this);
            if(data < 10000)
            {
                BodyEnemy += spawnOffset;
                BodyEnemy = GameWorld.clamp(BodyEnemy, 0, 9);
                if(!GameWorld.isLoadingSave())
                {
                    int n = getAttackValue(this, BodyEnemy, 0);
                    stats[2] = n;
                    stats[4] = n;
                }
            }
            stats[5] = BodyEnemy;

            // Only stats[18] values 1 and 0 leave state 0. Any other value keeps the unit here,
            // redoing this setup every frame.
            if(stats[18] == 1)
            {
                if(isAltVariant())
                    setSpeed(29);
                else
                if(isStaticVariant() || isTimedVariant())
                {
                    stats[36] = 320;
                    setSpeed(47);
                } else
                {
                    setSpeed(1);
                }
            } else
            if(stats[18] == 0)
                if(isTimedVariant())
                {
                    stats[36] = 320;
                    setSpeed(48);
                } else
                {
                    setSpeed(2);
                }
            if(stats[6] > 0)
            {
                scriptTrack = new ScriptTrack();
                scriptTrack.start(ScriptTrack.indexOfTrack(stats[6]));
                scriptTrack.reset();
                // Set to -1 so the script track starts only once.
                stats[6] = -1;
                GLLib.Z("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
                GameWorld.playSound(56);
                checkDead();
            }
            break;

        case 1:
        case 29:
        case 48:
            if(seesPlayer())
            {
                if(isAltVariant())
                    setSpeed(30);
                else
                if(isStaticVariant())
                    setSpeed(49);
                else
                if(isTimedVariant())
                    setSpeed(64);
                else
                    setSpeed(3);
            } else
            if(!isStaticVariant() && GameWorld.random(0, 100) < 5)
            {
                if(isAltVariant())
                    setSpeed(26);
                else
                if(isTimedVariant())
                    setSpeed(64);
                else
                    setSpeed(4);
            }
            break;

        case 2:
            if(sprite.getCurrentAnim() != stats[0])
                setAnim(stats[0], -1);
            if(seesPlayer())
            {
                if(isAltVariant())
                    setSpeed(30);
                else
                if(isStaticVariant())
                    setSpeed(49);
                else
                    setSpeed(3);
            }
            break;

        case 3:
        case 30:
            if(!isTimedVariant())
                moveToEntity(GameWorld.player);
            if(stats[23] > 0)
            {
                stats[23]--;
            } else
            if(isAltVariant())
            {
                setSpeed(37);
            } else
            if(hasChargeAttack() || approachesViaPoint() || triggersPlayerState())
            {
                setSpeed(6);
            } else
            if(isStaticVariant())
            {
                setSpeed(49);
            } else
            if(isTimedVariant())
            {
                MapCell sprite2 = findSpriteById(stats[17]);
                if(sprite2 != null && sprite2.type == 12)
                {
                    targetCell = sprite2;
                    if(targetCell != null)
                        targetCell.updateSortKey();
                    setSpeed(0x27);
                }
            } else
            {
                setSpeed(5);
            }
            break;

        case 4:
        case 26:
        case 64:
            if(seesPlayer())
            {
                if(isAltVariant())
                    setSpeed(30);
                else
                if(isTimedVariant())
                    setSpeed(65);
                else
                    setSpeed(3);
            } else
            {
                // If either component is zero, pick a new diagonal direction with each component
                // plus or minus getMoveSpeed.
                if(velX == 0 || velY == 0)
                {
                    int i = getMoveSpeed();
                    velX = (GameWorld.randomBool() ? 1 : -1) * i;
                    velY = i * (GameWorld.randomBool() ? 1 : -1);
                }
                setTargetAngle(posX + velX, posY + velY);
                // Zeroing velocity here makes the next frame roll a new direction.
                if(tryMove())
                    velY = velX = 0;
                // Each frame has a 2% chance of returning to idle.
                if(GameWorld.random(0, 100) < 2)
                    if(isAltVariant())
                        setSpeed(29);
                    else
                    if(isTimedVariant())
                        setSpeed(48);
                    else
                        setSpeed(1);
            }
            break;

        case 5:
        case 37:
        case 50:
            // Give up the chase when allowed and the path to the target is blocked or it is no
            // longer hostile.
            if(canLoseTarget() && (!moveWithCollision(posX, posY, target.posX, target.posY) || !isHostile(this, target, true)))
            {
                if(isAltVariant())
                    setSpeed(45);
                else
                if(isStaticVariant())
                    setSpeed(51);
                else
                    setSpeed(44);
                break;
            }
            if(approachesViaPoint() && moveWithCollision(posX, posY, target.posX, target.posY))
            {
                // stats[34]/stats[35] hold an intermediate point to reach before attacking
                if(stats[34] > 0 && stats[35] > 0)
                {
                    setTargetAngle(stats[34], stats[35]);
                    // Within 15 units of the detour point, clear it to -1 and attack.
                    if(GameWorld.distance(stats[34], stats[35], posX, posY) <= 15)
                    {
                        stats[34] = -1;
                        stats[35] = -1;
                        setSpeed(7);
                        break;
                    }
                    moveTowards(stats[34], stats[35], getMoveSpeed(), 1536);
                    break;
                }
                moveToEntity(target);
                if(GameWorld.unitDistance(target, this) <= 31 && isHostile(this, target, true))
                {
                    stats[34] = -1;
                    stats[35] = -1;
                    setSpeed(7);
                    break;
                }
                // Store the target's position as a detour point only when none is set, the target
                // is within 64 and canInteract allows it. From the next frame the stats[34] branch
                // walks to that remembered point. A coordinate of 0 counts as unset, because both
                // checks test > 0.
                if(stats[34] > 0 && stats[35] > 0 || GameWorld.unitDistance(target, this) > 64 || !canInteract(this, target))
                {
                    moveTowards(target.posX, target.posY, getMoveSpeed(), 1536);
                } else
                {
                    stats[34] = target.posX;
                    stats[35] = target.posY;
                }
                break;
            }
            moveToEntity(target);
            if(GameWorld.unitDistance(target, this) <= 31 && isHostile(this, target, true))
            {
                if(isAltVariant())
                    setSpeed(27);
                else
                if(isStaticVariant())
                    setSpeed(52);
                else
                    setSpeed(7);
            } else
            {
                moveTowards(target.posX, target.posY, getMoveSpeed(), getMoveSpeed());
            }
            break;

        case 6:
        case 49:
            if(sprite.isAnimDone())
            {
                // freezeTimer is static, so it is shared by every unit.
                freezeTimer = 64;
                if(isAltVariant())
                    setSpeed(37);
                else
                if(isStaticVariant())
                    setSpeed(50);
                else
                    setSpeed(5);
            }
            break;

        case 7:
        case 27:
            setModeFlag(2);
            // Damage is dealt only inside 32 units, one more than the 31 used to enter this state,
            // so a unit that entered at the limit still connects.
            if(!GameWorld.isOutOfBounds(hitArea) && GameWorld.unitDistance(this, target) <= 32 && isHostile(this, target, true))
            {
                if(triggersPlayerState() && !GameWorld.player.isShielded())
                {
                    GameWorld.player.setState(10);
                } else
                {
                    int j2 = getCooldown();
                    // The grab is a 50% roll under all these conditions. It completes only if the
                    // player still has stats[4] above zero after the hit. This branch skips the
                    // cooldown and the end-of-animation check.
                    if(canGrab() && target == GameWorld.player && GameWorld.player.canBeGrabbed() && GameWorld.player.hasStatusFlag(8) && GameWorld.random(0, 100) < 50 && !isHoldSuppressed() && (attachedUnit == null || attachedUnit.type != 104 || attachedUnit.stats[2] != 11))
                    {
                        attack(target, j2, 8, 0, 0, 8);
                        moveToEntity(GameWorld.player);
                        if(GameWorld.player.stats[4] > 0)
                        {
                            setSpeed(21);
                            GameWorld.player.attachGrabber(this);
                            GameWorld.player.setState(17);
                            GameWorld.player.grabber = this;
                        }
                        break;
                    }
                    if(target.type == 39)
                        GameWorld.playSound(23);
                    attack(target, j2, 8, 0, 0, 8);
                    int k2 = GameWorld.player.absorbDamage(j2);
                    if(target == GameWorld.player && k2 > 0)
                    {
                        placeAt(k2, 17, -1, -1);
                        // If this unit's stats[2] has dropped to zero or below, stop here: no
                        // cooldown is set and the state does not change this frame.
                        if(stats[2] <= 0)
                            break;
                    }
                }
                // Load the cooldown stats[21] from stats[22]. It is decremented at the top of each
                // update, and state 8 waits for it to reach zero.
                int l2 = stats[22];
                stats[21] = l2;
            }
            if(sprite.isAnimDone())
                if(isAltVariant())
                    setSpeed(29);
                else
                    setSpeed(8);
            break;

        case 8:
            if(stats[21] <= 0)
                setSpeed(1);
            break;

        case 9:
        case 10:
        case 11:
        case 28:
            if(sprite.isAnimDone())
            {
                if(isAltVariant())
                    setSpeed(37);
                else
                    setSpeed(5);
            }
            break;

        case 23:
            // Every frame, alert nearby type 1 units that share no data value with this one and
            // are not already alerting or in states 24, 25, 40, 41 or 42.
            for(int i2 = 0; i2 < GameWorld.npcCount; i2++)
            {
                Unit unit = GameWorld.npcs[i2];
                if(unit.type == 1 && !isDead(unit) && unit.data != data && !unit.isAltVariant() && unit.state != 23 && unit.state != 24 && unit.state != 25 && unit.state != 41 && unit.state != 42 && unit.state != 40 && isAdjacent(unit, 1) && !unit.isStaticVariant() && !unit.isTimedVariant())
                    unit.chaseTarget(this);
            }

            if(checkTimer(256))
                setSpeed(24);
            break;

        case 24:
            if(sprite.isAnimDone())
                setSpeed(25);
            break;

        case 25:
            updatePhysics();
            if(sprite.isAnimDone())
                setSpeed(1);
            break;

        case 38:
        case 39:
            // A timed variant moves at the target cell's bottom shifted into fixed point. For
            // example, a bottom of 3 gives 768.
            int speed = getMoveSpeed();
            if(targetCell != null)
            {
                setTargetAngle(targetCell.x, targetCell.y);
                if(isTimedVariant())
                {
                    stats[6] = targetCell.scriptId;
                    MapCell sprite3 = targetCell;
                    speed = sprite3.bottom << 8;
                }
            }
            if(useWeaponCheck(speed, GLLib.wS) == 1)
            {
                if(isStaticVariant())
                    setSpeed(48);
                else
                if(isTimedVariant())
                {
                    GameWorld.removeUnit(this);
                    finish();
                } else
                {
                    setSpeed(1);
                }
                if(stats[6] > 0)
                {
                    scriptTrack = new ScriptTrack();
                    scriptTrack.start(ScriptTrack.indexOfTrack(stats[6]));
                    scriptTrack.reset();
                    stats[6] = -1;
                    GLLib.Z("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
                    GameWorld.playSound(56);
                    checkDead();
                }
                // Clearing stats[17] stops the retarget check at the top from selecting this cell
                // again.
                stats[17] = -1;
            }
            break;

        case 41:
            if(stats[30] <= stats[31])
            {
                // The last argument is the progress stats[30]/stats[31] scaled by GLLib.xd. It
                // advances one step per frame until stats[30] passes stats[31]. stats[31] must not
                // be zero, or the division throws.
                GLLib.b(GameWorld.toScreenX(stats[26]), GameWorld.toScreenY(stats[27]), GameWorld.toScreenX(stats[28]), GameWorld.toScreenY(stats[29]), GameWorld.toScreenX(stats[28]), GameWorld.toScreenY(stats[29]), (stats[30] * GLLib.xd) / stats[31]);
                screenX = GLLib.xf;
                screenY = GLLib.xg;
                restoreScreenPos();
                stats[30]++;
            } else
            {
                // Positions are fixed point with 8 fractional bits, so >> 8 gives the tile.
                // Landing on tile value 1 clears flag 512 and sets counter to 20.
                if(GameWorld.getTile(posX >> 8, posY >> 8) == 1)
                {
                    clearFlags(512);
                    counter = 20;
                }
                setSpeed(42);
            }
            break;

        case 40:
            if(sprite.isAnimDone())
                setSpeed(41);
            break;

        case 42:
            updatePhysics();
            if(sprite.isAnimDone())
            {
                // A drop from stats[27] to stats[29] of at least stats[38] takes the updateAction
                // path. A stats[38] of zero disables this check.
                if(stats[38] != 0 && stats[29] - stats[27] >= stats[38])
                    updateAction(0x270f, 25, -1, false);
                else
                    setSpeed(25);
            }
            break;

        case 12:
            if(checkTimer(32))
                setSpeed(15);
            break;

        case 13:
        case 14:
        case 15:
        case 16:
        case 31:
        case 32:
        case 34:
        case 36:
        case 54:
        case 55:
        case 57:
        case 58:
        case 62:
        case 66:
            // Roll the stats[19] percent item drop. It is skipped only on a special stage whose
            // type is 6 or 3. A failed roll or a failed transfer clears stats[15]. A successful
            // transfer leaves it set.
            if(stats[15] >= 0 && GameWorld.random(0, 100) < stats[19] && (GameWorld.getStageType(GameWorld.currentStage) != 6 && GameWorld.getStageType(GameWorld.currentStage) != 3 || !GameWorld.isSpecialStage()))
            {
                if(!transferTo(stats[15], true))
                {
                    int l1 = findFreeSlot();
                    if(l1 != -1)
                        pickUpItems(stats[15], l1);
                    stats[15] = -1;
                }
            } else
            {
                stats[15] = -1;
            }
            if(sprite.isAnimDone())
            {
                GameWorld.onUnitKilled(this);
                // The owner's bonus applies only to units with data of 10000 or more.
                if(currentOwner != null && data >= 10000)
                    currentOwner.spawnBonus(this);
                counter--;
                int i3 = 0;
                // Map each dying state to its matching remove-countdown state. Every state not
                // listed goes to 19.
                switch(state)
                {
                case 13:
                    i3 = 17;
                    break;

                case 14:
                    i3 = 18;
                    break;

                case 15:
                case 16:
                case 31:
                case 36:
                case 54:
                case 56:
                default:
                    i3 = 19;
                    break;

                case 32:
                    i3 = 33;
                    break;

                case 34:
                    i3 = 35;
                    break;

                case 55:
                    i3 = 56;
                    break;

                case 57:
                    i3 = 59;
                    break;

                case 58:
                    i3 = 60;
                    break;

                case 62:
                    i3 = 63;
                    break;

                case 66:
                    i3 = 67;
                    break;
                }
                setSpeed(i3);
            }
            break;

        case 17:
        case 18:
        case 19:
        case 33:
        case 35:
        case 56:
        case 59:
        case 60:
        case 63:
        case 67:
            // stats[25] is the number of frames to stay in the countdown state before removal.
            stats[25]--;
            if(stats[25] <= 0)
            {
                removeFromGroups(this);
                if(isTimedVariant())
                    GameWorld.removeUnit(this);
                finish();
            }
            break;

        case 20:
            updatePhysics();
            updateLinks();
            if(!hasFlag(0x20000000))
            {
                // Return to the state saved before this one. If that was 61 or 20, fall back to
                // the default idle instead of looping back.
                if(currentState != 61 && currentState != 20)
                {
                    setSpeed(currentState);
                } else
                if(isAltVariant())
                    setSpeed(29);
                else
                if(isStaticVariant())
                    setSpeed(48);
                else
                    setSpeed(1);
            }
            break;

        case 21:
            // Hold the player only while the player stays in state 17, and move the player on to
            // state 18 unless the hold is suppressed.
            if(GameWorld.player.state != 17)
            {
                setSpeed(1);
            } else
            {
                GameWorld.player.grabber = this;
                if(!isHoldSuppressed() && GameWorld.player.state != 18)
                    GameWorld.player.setState(18);
            }
            break;

        case 22:
            if(isCooldownReady() && checkTimer(256))
                setSpeed(1);
            break;

        case 44:
        case 45:
        case 51:
            if(canInteract(this, target) && moveWithCollision(posX, posY, target.posX, target.posY))
            {
                waypoint = null;
                if(isAltVariant())
                    setSpeed(37);
                else
                if(isStaticVariant())
                    setSpeed(50);
                else
                    setSpeed(5);
                break;
            }
            if(waypoint != null)
            {
                int j = waypoint.layer;
                // on reaching a waypoint, follow the chain to the furthest point still in sight
                pathStep:
                {
                    // The waypoint counts as reached when it is within one step.
                    if(GameWorld.vectorLength(posX - waypoint.x, posY - waypoint.y) <= getMoveSpeed())
                    {
                        pathLost:
                        {
                            // On reaching a layer 2 waypoint, follow the prevX chain; layer 1
                            // follows prevY. The waypoint moves ahead to each cell this unit can
                            // reach directly. The walk stops at the first cell the target can
                            // reach directly, or at a type 6 cell. A chain that runs out clears
                            // the waypoint.
                            if(waypoint.layer == 2)
                            {
                                waypoint = findSpriteById(waypoint.prevX);
                                MapCell cell = waypoint;
                                if(cell != null && cell.type != 6)
                                {
                                    while(cell != null)
                                    {
                                        cell = findSpriteById(cell.prevX);
                                        if(cell == null)
                                            break pathLost;
                                        if(target.moveWithCollision(target.posX, target.posY, cell.x, cell.y))
                                            break;
                                        if(moveWithCollision(posX, posY, cell.x, cell.y))
                                            waypoint = cell;
                                    }
                                }
                                break pathStep;
                            }
                            if(waypoint.layer == 1)
                            {
                                waypoint = findSpriteById(waypoint.prevY);
                                MapCell cell = waypoint;
                                if(cell != null && cell.type != 6)
                                {
                                    while(cell != null)
                                    {
                                        cell = findSpriteById(cell.prevY);
                                        if(cell == null)
                                            break pathLost;
                                        if(target.moveWithCollision(target.posX, target.posY, cell.x, cell.y))
                                            break;
                                        if(moveWithCollision(posX, posY, cell.x, cell.y))
                                            waypoint = cell;
                                    }
                                }
                                break pathStep;
                            }
                        }
                        waypoint = null;
                    }
                }
                if(waypoint != null)
                {
                    // Copy the saved layer onto the new waypoint, so the next arrival walks the
                    // same chain (prevX or prevY).
                    waypoint.layer = j;
                    setTargetAngle(waypoint.x, waypoint.y);
                    moveTowards(waypoint.x, waypoint.y, getMoveSpeed(), getMoveSpeed());
                }
                break;
            }
            searchForPath();
            break;

        case 47:
            if(sprite.isAnimDone())
                setSpeed(48);
            break;

        case 52:
            if(sprite.isAnimDone())
                setSpeed(53);
            break;

        default:
            break;

        case 61:
            updateLinks();
            break;

        case 53:
            if(getPosY() == 0 && !isTimedVariant())
            {
                for(int j3 = 0; j3 < GameWorld.unitCount; j3++)
                {
                    Unit unit1 = GameWorld.units[j3];
                    if(unit1 != null && unit1 != this && (isMovableKind(unit1.type) || unit1.type == 0 || unit1.type == 39 || unit1.type == 11) && GameWorld.unitDistance(this, unit1) <= 60 && canInteract(this, unit1))
                    {
                        int k3 = getCooldown();
                        // Units other than type 0 take 30% of the damage. For example, 50 becomes
                        // 15.
                        if(unit1.type != 0)
                            k3 = (k3 * 3) / 10;
                        if(unit1 == GameWorld.player)
                        {
                            attack(unit1, k3, 16, 0, 0, -1);
                        } else
                        if(unit1.type == 39)
                        {
                            if(unit1.hasFlag256())
                                attack(unit1, k3, 2, 0, 0, 8);
                        } else
                        {
                            interactWith(unit1, k3, 2, 0, 0, 8, false);
                        }
                        GameWorld.shakeScreen(4, 4, 16);
                    }
                }

                if(GameWorld.unitDistance(this, GameWorld.player) <= 60 && canInteract(this, GameWorld.player))
                {
                    int l3 = getCooldown();
                    attack(GameWorld.player, l3, 16, 0, 0, -1);
                }
            }
            if(sprite.isAnimDone())
                setSpeed(54);
            break;

        case 65:
            if(velX == 0 && velY == 0)
            {
                // Flee away from the player. If that direction fails, try offsets of 1 to 3 on a
                // random side first, then the other side.
                int i4 = angleBetween(posX - GameWorld.player.posX, posY - GameWorld.player.posY);
                if(!tryMoveDir(i4))
                {
                    for(int j4 = 1; j4 <= 3; j4++)
                    {
                        int side = GameWorld.randomBool() ? 1 : -1;
                        if(!tryMoveDir(i4 - side * j4) && !tryMoveDir(side * j4 + i4))
                            continue;
                        break;
                    }

                }
                // Reload stats[37] from stats[7] each time a new direction is chosen.
                stats[37] = stats[7];
            }
            setTargetAngle(posX + velX, posY + velY);
            // Velocity is zeroed when isBlocked reports false, so the next frame chooses a fresh
            // direction.
            if(!isBlocked(posX + velX, posY + velY))
                velY = velX = 0;
            else
                applyForces();
            break;

        case 68:
            // Fall 1024 per frame, which is 4 whole units in the >> 8 scale, until passing
            // stats[29].
            velY = 1024;
            posY += velY;
            if(posY > stats[29])
            {
                if(GameWorld.getTile(posX >> 8, posY >> 8) == 1)
                {
                    clearFlags(512);
                    counter = 20;
                }
                if(stats[38] != 0 && stats[29] - stats[27] >= stats[38])
                    updateAction(0x270f, 25, -1, false);
                else
                    setSpeed(29);
            }
            break;
        }
        // Among qualifying units, the closest one becomes the player's nearbyEnemy. The maximum
        // int start lets any distance win when none is set.
        if(!isBusyState() && canInteract(this, GameWorld.player) && isAltVariant() && !GameWorld.player.isBusy() && GameWorld.player.isFacing(this) && GameWorld.unitDistance(this, GameWorld.player) <= 42)
        {
            // keep the closest qualifying unit as the player's nearby enemy
            int k4 = GameWorld.unitDistance(this, GameWorld.player);
            int l4 = 0x7fffffff;
            if(GameWorld.player.nearbyEnemy != null && GameWorld.player.nearbyEnemy != this)
                l4 = GameWorld.unitDistance(GameWorld.player.nearbyEnemy, GameWorld.player);
            if(k4 < l4)
                GameWorld.player.nearbyEnemy = this;
        } else
        if(GameWorld.player.nearbyEnemy == this)
            GameWorld.player.nearbyEnemy = null;
        // Only the chosen nearbyEnemy interacts, and not while the player is in state 49.
        if(GameWorld.player.nearbyEnemy == this && GameWorld.player.state != 49)
            tryInteract(116);
        updateContact();
    }
}
