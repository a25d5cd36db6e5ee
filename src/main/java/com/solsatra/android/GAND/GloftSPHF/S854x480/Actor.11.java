/*
 * Drives one enemy-style actor per frame through a numbered state machine. updateAi refreshes the
 * target, counts down timers held in params, and runs the case for the current state; each case
 * moves, attacks or waits on its animation, then calls addAction with the next state number. Death
 * states roll an item drop and move to a linger state that counts params[25] down before the actor
 * is removed. updateSpawn runs a separate three-step sequence on the same state field: a key
 * press, then animations, then a fade and a move of the player to the partner's anchor. Most
 * cross-actor data goes through GameCore's static fields, the static leader and the shared
 * moveFlag.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor
{
    /**
     * globalSeed is added to each new actor's level before clamping it to 0..9, and moveFlag is a
     * single static value set to 64 whenever any actor leaves state 6 or 49. state holds the
     * current case of updateAi or the step of updateSpawn; prevState is where state 20 returns.
     */
    PathNode waypoint; static int globalSeed; static int moveFlag; int state, prevState; static Actor leader;
    Actor target; int kind;
    /**
     * bounds[1] is the y passed to spawnCompanion in checkAlert, and updateSpawn uses the whole
     * array as the area the player must stand in.
     */
    MapSoundRenderer animator; int[] bounds = new int[4];
    int posX; int posY; int deltaX; int deltaY; int drawX; int drawY;
    /**
     * Slot meanings as updateAi reads them: 14, 20, 21, 24 and 36 are per-tick countdowns; 17 is
     * the id of a path node to head for; 18 picks the first state; 15 and 19 are the drop id and
     * drop chance; 25 is the linger countdown; 34 and 35 hold a remembered point; 26 to 31 drive
     * the curved jump.
     */
    int[] params;
    /**
     * Actors with uniqueId below 10000 get their stats recomputed from level in state 0; those at
     * 10000 or above call leader.trySpawnBonus when their death animation ends.
     */
    int uniqueId; int timer; Actor partner;
    /**
     * altBounds is the area checked with isAreaBlocked before a melee hit lands; effect is the
     * script started whenever params[6] holds a positive script id.
     */
    ScriptPlayer effect; Actor followTarget; int[] altBounds;
    /**
     * Path node used by states 38 and 39; it is chosen from params[17] and its x and y are steered
     * to until moveAlongPath reports arrival.
     */
    public PathNode target2;

    /** 重生 */
    private void chooseDirection()
    {
        // Stays -1 when no zone in the table matches, and attachTo is then called with -1.
        int targetEntity = -1;

        if(!GameCore.isCheckpointRespawn())
        {
            // The zone table keeps 7 entries per level type, so for level type 2 the loop checks
            // entries 14 to 20 and, if entry 17 matches (index 3), takes params[3].
            for(int index = 0; index < 7; index++)
            {
                if(GameCore.zoneId == Stats.zoneTable[GameCore.levelType(GameCore.levelId) * 7 + index])
                {
                    targetEntity = params[0 + index];
                    break;
                }
            }
        }
        else
        {
            // A checkpoint respawn skips the zone search and always uses slot 7.
            targetEntity = params[7];
        }

        attachTo(targetEntity, false);
        // The actor is marked dead after attachTo whatever attachTo returned.
        markDead();
    }

    private static boolean isIdleState(int i)
    {
        return i == 3 || i == 17 || i == 14;
    }

    private void checkAlert(int i)
    {
        // Spawns kind 116 at the actor's x plus its current step and at bounds[1]; the child is
        // attached only when the spawn succeeds.
        if(spawnCompanion(116, posX + deltaX, bounds[1]))
        {
            attachChild();
        }
    }

    private void updateAi()
    {
    // The whole AI tick is skipped while updateSpeech returns true.
    if(!updateSpeech()){
        // The target is looked up again each tick before any state reads target.posX or
        // target.posY.
        target = GameCore.findTarget(this);
        setChildPassive();
        if(canJump())
        {
            attackNearby();
        }

        // Each countdown stops at 0 and never goes below it.
        if(params[14] > 0)
        {
            params[14]--;
        }

        if(params[20] > 0)
        {
            params[20]--;
        }

        if(params[24] > 0)
        {
            params[24]--;
        }

        if(params[21] > 0)
        {
            params[21]--;
        }

        if(params[36] > 0)
        {
            params[36]--;
        }

        // Once params[20] has run down, restoreTarget is called on every tick from then on.
        if(params[20] > 0 == false)
        {
            restoreTarget();
        }

        // Actors outside the listed busy, start and travel states are pulled off their current
        // behaviour when params[17] names a node of type 12 or 4, and switch to path travel in
        // state 38.
        if(
            !isActionState()
            && !isTeamFour()
            && state != 9
            && state != 10
            && state != 11
            && state != 28
            && state != 0 && state != 3 && state != 38 && state != 39
            && state != 20 && state != 53 && state != 61
        )
        {
            PathNode pathNode2 = findNodeById(params[17]);
            if(pathNode2 != null && (pathNode2.type == 12 || pathNode2.type == 4))
            {
                target2 = pathNode2;
                if(target2 != null)
                    target2.computeFScore();

                addAction(38);
            }
        }

        // params[36] is set to 320 when a team-four actor starts, so such an actor is respawned
        // and removed about 320 ticks after it leaves state 0.
        if(isTeamFour() && state != 0 && params[36] <= 0)
        {
            GameCore.scheduleRespawn(this);
            markDead();
        }

        switch(state)
        {
            case 0:
            {
                int level = GameCore.levelOf(this);
                // Example: levelOf gives 8 and globalSeed is 3, so 11 is clamped to 9 and the stat
                // for level 9 fills both params[2] and params[4].
                if(uniqueId < 10000)
                {
                    level = GameCore.clamp(level + globalSeed, 0, 9);
                    if(!GameCore.isStatLocked())
                    {
                        int stat = statForLevel(this, level, 0);
                        params[2] = stat;
                        params[4] = stat;
                    }
                }
                params[5] = level;
                // params[18] of 1 or 0 picks the first active state; any other value queues no
                // action here.
                if(params[18] == 1)
                {
                    if(hasBlockingFlag())
                        addAction(29);
                    else if(!isTeamFiveActive() && !isTeamFour())
                        addAction(1);
                    else
                    {
                        params[36] = 320;
                        addAction(47);
                    }
                }
                else if(params[18] == 0)
                {
                    if(isTeamFour())
                    {
                        params[36] = 320;
                        addAction(48);
                    }
                    else
                        addAction(2);
                }
                // A positive params[6] is a script id; resetting it to -1 makes the script start
                // only once.
                if(params[6] > 0)
                {
                    effect = new ScriptPlayer();
                    effect.start(ScriptPlayer.indexOfScript(params[6]));
                    effect.clearSkip();
                    params[6] = -1;
                    GLLib.trace("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
                    GameCore.playSound(56);
                    updateSpeech();
                }
                break;
            }

            case 1:
            case 29:
            case 48:
                // Idle states: seeing the target starts the chase variant that fits the actor's
                // flags and team, otherwise a roll below 5 from randomInt(0, 100) sends the actor
                // off wandering.
                if(detectsTarget())
                {
                    if(hasBlockingFlag())
                    {
                        addAction(30);
                    } else
                    if(isTeamFiveActive())
                    {
                        addAction(49);
                    } else
                    if(isTeamFour())
                    {
                        addAction(64);
                    } else
                    {
                        addAction(3);
                    }
                } else
                if(!isTeamFiveActive() && GameCore.randomInt(0, 100) < 5)
                {
                    if(hasBlockingFlag())
                    {
                        addAction(26);
                    } else if (isTeamFour())
                    {
                        addAction(64);
                    } else
                    {
                        addAction(4);
                    }
                }
                break;

            case 2:
                // Keeps the animation forced to params[0] while waiting to see the target.
                if(animator.getCurrentIndex() != params[0])
                {
                    setFrame(params[0], -1);
                }
                if(detectsTarget())
                {
                    if(hasBlockingFlag())
                    {
                        addAction(30);
                    } else
                    if(isTeamFiveActive())
                    {
                        addAction(49);
                    } else
                    {
                        addAction(3);
                    }
                }
                break;

            case 3:
            case 30:
                // Team-four actors do not turn toward the player here.
                if(!isTeamFour())
                {
                    moveToEntity(GameCore.player);
                }

                // params[23] delays the choice of the next state by one tick per count; the checks
                // below run in priority order, so a blocking flag wins over the team checks.
                if(params[23] > 0)
                {
                    params[23]--;
                }
                else if(hasBlockingFlag())
                    addAction(37);
                else if(isAmbushType())
                    addAction(6);
                else if(isTrackerType())
                    addAction(6);
                else if(isTeamOne())
                    addAction(6);
                else if(isTeamFiveActive())
                    addAction(49);
                else if (isTeamFour())
                {
                    // A team-four actor leaves this state only if params[17] names a node of type
                    // 12; otherwise it stays here.
                    PathNode node = findNodeById(params[17]);
                    if(node != null && node.type == 12)
                    {
                        target2 = node;
                        if(target2 != null)
                            target2.computeFScore();

                        addAction(39);
                    }
                }
                else
                    addAction(5);
                break;

            case 4:
            case 26:
            case 64:
            {
                if(detectsTarget())
                {
                    if(hasBlockingFlag())
                        addAction(30);
                    else if(isTeamFour())
                        addAction(65);
                    else
                        addAction(3);
                    break;
                }
                // A zero on either axis picks a new diagonal step of the same size on both axes,
                // for example range 512 gives (512, -512) or another sign mix.
                if(deltaX == 0 || deltaY == 0)
                {
                    int range = getRange();
                    deltaX = (GameCore.randomBoolean() ? 1 : -1) * range;
                    deltaY = range * (GameCore.randomBoolean() ? 1 : -1);
                }
                updateDirection(posX + deltaX, posY + deltaY);
                // Hitting an obstacle zeroes the step, so the next tick chooses a new direction.
                if(hitObstacle())
                {
                    deltaX = 0;
                    deltaY = 0;
                }
                // A roll below 2 per tick ends wandering and returns to the idle state for the
                // actor's flags or team.
                if(GameCore.randomInt(0, 100) < 2)
                {
                    if(hasBlockingFlag())
                        addAction(29);
                    else if(isTeamFour())
                        addAction(48);
                    else
                        addAction(1);
                }
                break;
            }

            case 5:
            case 37:
            case 50:
                // When pathfinding is used and the target cannot be seen or reached, the actor
                // moves to a waypoint state (44, 45 or 51) instead of moving straight at the
                // target.
                if(usesPathfinding() && (!hasClearPath(posX, posY, target.posX, target.posY) || !canReach(this, target, true)))
                {
                    if(hasBlockingFlag())
                        addAction(45);
                    else if(isTeamFiveActive())
                        addAction(51);
                    else
                        addAction(44);
                }
                else if(isTrackerType() && hasClearPath(posX, posY, target.posX, target.posY))
                {
                    // params[34] and params[35] hold a remembered point, with -1 meaning unset, so
                    // both must be positive before it is followed.
                    if(params[34] > 0 && params[35] > 0)
                    {
                        updateDirection(params[34], params[35]);
                        // Within 15 of the remembered point the point is cleared and the attack
                        // starts.
                        if(GameCore.pointDistance(params[34], params[35], posX, posY) <= 15)
                        {
                            params[34] = -1;
                            params[35] = -1;
                            addAction(7);
                        }
                        else
                        {
                            // This path uses a fixed 1536 as the last argument of
                            // moveWithCollision, where the plain chase below passes getRange.
                            moveWithCollision(params[34], params[35], getRange(), 1536);
                        }
                    }
                    else
                    {
                        moveToEntity(target);
                        if(GameCore.distance(target, this) <= 31 && canReach(this, target, true))
                        {
                            params[34] = -1;
                            params[35] = -1;
                            addAction(7);
                        }
                        else
                        {
                            // Close to a target with shared flags and no stored point, the
                            // target's position is stored instead of moving, so the next tick
                            // heads for that fixed point.
                            if(params[34] > 0 && params[35] > 0 || GameCore.distance(target, this) > 64 || !shareFlags(this, target))
                            {
                                moveWithCollision(target.posX, target.posY, getRange(), 1536);
                            }
                            else
                            {
                                params[34] = target.posX;
                                params[35] = target.posY;
                            }
                        }
                    }
                }
                else
                {
                    moveToEntity(target);
                    if(GameCore.distance(target, this) <= 31 && canReach(this, target, true))
                    {
                        if(hasBlockingFlag())
                            addAction(27);
                        else if(isTeamFiveActive())
                            addAction(52);
                        else
                            addAction(7);
                    }
                    else
                    {
                        moveWithCollision(target.posX, target.posY, getRange(), getRange());
                    }
                }
                break;

            case 6:
            case 49:
                // Windup states wait for the animation to end before they chase; the value set in
                // moveFlag is shared by every actor.
                if(animator.isFinished())
                {
                    moveFlag = 64;
                    if(hasBlockingFlag())
                        addAction(37);
                    else if(isTeamFiveActive())
                        addAction(50);
                    else
                        addAction(5);
                }
                break;

            case 7:
            case 27:
                // Each tick in this state makes a hit check while the target is within 33, can be
                // reached and altBounds is not blocked.
                setHitMode(2);
                if(!GameCore.isAreaBlocked(altBounds) && GameCore.distance(this, target) <= 33 && canReach(this, target, true))
                {
                    // Team-one actors do no damage here; they put the player into state 10 unless
                    // the player is invulnerable.
                    if(isTeamOne() && !GameCore.player.isInvulnerable())
                    {
                        GameCore.player.setState(10);
                    } else
                    {
                        int attackPower = getSpeed();

                        // The grab needs the target to be the player, who can be grabbed and has
                        // status 8, plus a roll below 50 and a partner that does not block it; the
                        // break skips the cooldown and the animation check below.
                        if(isTeamZero() && target == GameCore.player && GameCore.player.canBeGrabbed() && GameCore.player.hasStatus(8) && GameCore.randomInt(0, 100) < 50 && !isRestrained() && (partner == null || partner.kind != 104 || partner.params[2] != 11))
                        {
                            attack(target, attackPower, 8, 0, 0, 8);
                            moveToEntity(GameCore.player);
                            // The grab holds only if the player's params[4] is still positive
                            // after the hit.
                            if(GameCore.player.params[4] > 0)
                            {
                                addAction(21);
                                GameCore.player.onGrabbed(this);
                                GameCore.player.setState(17);
                                GameCore.player.grabber = this;
                            }
                            break;
                        }

                        if(target.kind == 39)
                        {
                            GameCore.playSound(23);
                        }

                        attack(target, attackPower, 8, 0, 0, 8);
                        // Reflected damage is applied back to this actor; if it kills the actor,
                        // the break skips both the cooldown reset and the state change.
                        int reflected = GameCore.player.reflectDamage(attackPower);
                        if(target == GameCore.player && reflected > 0)
                        {
                            takeDamage(reflected, 17, -1, -1);
                            if(params[2] <= 0)
                            {
                                break;
                            }
                        }
                    }
                    // params[22] is the recovery length that state 8 counts down through
                    // params[21].
                    params[21] = params[22];
                }
                if(animator.isFinished())
                {
                    if(hasBlockingFlag())
                        addAction(29);
                    else
                        addAction(8);
                }
                break;

            case 8:
                // Recovery ends when the params[21] countdown, lowered at the top of updateAi,
                // reaches 0.
                if(params[21] <= 0)
                {
                    addAction(1);
                }
                break;

            case 9:
            case 10:
            case 11:
            case 28:
                // Once the animation ends, these states go back to the chase for the actor's
                // flags.
                if(animator.isFinished())
                    if(hasBlockingFlag())
                        addAction(37);
                    else
                        addAction(5);
                break;

            case 12:
                if(advanceMove(32))
                {
                    addAction(15);
                }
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
                // The drop is rolled once: params[15] is reset to -1 in both branches, and a drop
                // is never rolled in challenge mode on level types 6 and 3.
                if(params[15] >= 0 && GameCore.randomInt(0, 100) < params[19] && (GameCore.levelType(GameCore.levelId) != 6 && GameCore.levelType(GameCore.levelId) != 3 || !GameCore.isChallengeMode()))
                {
                    // When attachTo fails, the item is placed in a free drop slot if one exists;
                    // with no slot the drop is lost.
                    if(!attachTo(params[15], true))
                    {
                        int slot = findDropSlot();
                        if(slot != -1)
                        {
                            placeDrop(params[15], slot);
                        }
                    }
                    params[15] = -1;
                } else
                {
                    params[15] = -1;
                }
                if(animator.isFinished())
                {
                    GameCore.onActorDeath(this);
                    if(leader != null && uniqueId >= 10000)
                    {
                        leader.trySpawnBonus(this);
                    }
                    timer--;
                    // Death states without a listed partner (15, 16, 31, 36 and 54) go to linger
                    // state 19.
                    int nextState = 19;
                    switch(state)
                    {
                        case 13:
                            nextState = 17;
                            break;

                        case 14:
                            nextState = 18;
                            break;

                        case 32:
                            nextState = 33;
                            break;

                        case 34:
                            nextState = 35;
                            break;

                        case 55:
                            nextState = 56;
                            break;

                        case 57:
                            nextState = 59;
                            break;

                        case 58:
                            nextState = 60;
                            break;

                        case 62:
                            nextState = 63;
                            break;

                        case 66:
                            nextState = 67;
                            break;
                    }
                    addAction(nextState);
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
                // The linger count drops by one per tick; a starting value of 0 or less removes
                // the actor on the first tick.
                params[25]--;
                if(params[25] <= 0)
                {
                    removeFromGroup(this);
                    if(isTeamFour())
                        GameCore.scheduleRespawn(this);

                    markDead();
                }
                break;

            case 20:
                updateHover();
                updateMoveToTarget();
                // While flag bit 536870912 stays set the actor keeps hovering and moving; once it
                // clears, it returns to prevState.
                if(!hasFlag(536870912))
                {
                    // Returning to 20 or 61 would re-enter this kind of movement, so those cases
                    // fall back to an idle state instead.
                    if(prevState != 61 && prevState != 20)
                    {
                        addAction(prevState);
                    } else
                    {
                        if(hasBlockingFlag())
                            addAction(29);
                        else if(isTeamFiveActive())
                            addAction(48);
                        else
                            addAction(1);
                    }
                }
                break;

            case 21:
                // The grab lasts only while the player stays in state 17; each tick sets this
                // actor as the grabber again and moves the player to state 18 unless this actor is
                // restrained.
                if(GameCore.player.state != 17)
                    addAction(1);
                else
                {
                    GameCore.player.grabber = this;
                    if(!isRestrained() && GameCore.player.state != 18)
                        GameCore.player.setState(18);
                }
                break;

            case 22:
                if(isCooldownReady())
                {
                    if(advanceMove(256))
                    {
                        addAction(1);
                    }
                }
                break;

            case 23:
                // Calls aimAt(this) on other kind-1 enemies that are live, free and not busy;
                // 0x19, 0x29 and 0x2a are states 25, 41 and 42.
                for(int index = 0; index < GameCore.enemyCount; index++)
                {
                    Actor enemy = GameCore.enemies[index];
                    if(enemy.kind != 1 || isDefunct(enemy) || enemy.uniqueId == uniqueId || enemy.hasBlockingFlag() || enemy.state == 23 || enemy.state == 24 || enemy.state == 0x19 || enemy.state == 0x29 || enemy.state == 0x2a || enemy.state == 40 || !isSameAnimation(enemy, 1) || enemy.isTeamFiveActive())     continue;
                    if (enemy.isTeamFour()) {
                        continue;
                    }
                    enemy.aimAt(this);
                }

                // After the advance, the actor goes through states 24 and 25 back to idle, each
                // step waiting on its animation.
                if(advanceMove(256))
                {
                    addAction(24);
                }
                break;

            case 24:
                if(animator.isFinished())
                {
                    addAction(25);
                }
                break;

            case 25:
                updateHover();
                if(animator.isFinished())
                    addAction(1);
                break;

            case 38:
            case 39:
            {
                int speed = getRange();
                if(target2 != null)
                {
                    updateDirection(target2.x, target2.y);

                    // Team-four actors take the node's pathCost as a script id and its gScore
                    // shifted left by 8 as speed, for example gScore 3 gives 768.
                    if(isTeamFour())
                    {
                        params[6] = target2.pathCost;
                        speed = (target2.gScore << 8);
                    }
                }

                // A return of 1 from moveAlongPath means the node was reached.
                if(moveAlongPath(speed, GLLib.frameTime) == 1)
                {
                    if(isTeamFiveActive())
                        addAction(48);
                    else if(isTeamFour())
                    {
                        GameCore.scheduleRespawn(this);
                        markDead();
                    }
                    else
                        addAction(1);

                    if(params[6] > 0)
                    {
                        effect = new ScriptPlayer();
                        effect.start(ScriptPlayer.indexOfScript(params[6]));
                        effect.clearSkip();
                        params[6] = -1;
                        GLLib.trace("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
                        GameCore.playSound(56);
                        updateSpeech();
                    }

                    // Clearing params[17] keeps the check near the top of updateAi from choosing
                    // the same node again.
                    params[17] = -1;
                }
                break;
            }

            case 40:
                if(animator.isFinished())
                {
                    addAction(41);
                }
                break;

            case 41:
                // params[30] steps from its start up to params[31] inclusive. The curve runs from
                // tile (params[26], params[27]) to tile (params[28], params[29]) with the control
                // point on the end point, so step 5 of 10 passes half of bezierScale.
                if(params[30] <= params[31])
                {
                    GLLib.bezier(GameCore.tileToPixelX(params[26]), GameCore.tileToPixelY(params[27]), GameCore.tileToPixelX(params[28]), GameCore.tileToPixelY(params[29]), GameCore.tileToPixelX(params[28]), GameCore.tileToPixelY(params[29]), (GLLib.bezierScale * params[30]) / params[31]);
                    drawX = GLLib.bezierX;
                    drawY = GLLib.bezierY;
                    restorePosition();
                    params[30]++;
                } else
                {
                    // posX and posY are shifted right by 8 before the tile lookup; landing on tile
                    // type 1 clears flag 512 and sets timer to 20.
                    if(GameCore.tileAt(posX >> 8, posY >> 8) == 1)
                    {
                        clearFlag(512);
                        timer = 20;
                    }

                    addAction(42);
                }
                break;

            case 42:
                updateHover();
                if(animator.isFinished())
                {
                    // When params[38] is nonzero and the drop params[29] minus params[27] reaches
                    // it, the actor goes to state 25 through updateAction with 9999; otherwise it
                    // goes there through addAction.
                    if(params[38] != 0 && params[29] - params[27] >= params[38])
                    {
                        updateAction(9999, 25, -1, false);
                    } else
                    {
                        addAction(25);
                    }
                }
                break;

            case 44:
            case 45:
            case 51:
                // With shared flags and a clear line to the target, the waypoint is dropped and
                // the chase resumes.
                if(shareFlags(this, target) && hasClearPath(posX, posY, target.posX, target.posY))
                {
                    waypoint = null;
                    if(hasBlockingFlag())
                        addAction(37);
                    else if(isTeamFiveActive())
                        addAction(50);
                    else
                        addAction(5);
                } else
                if(waypoint != null)
                {
                    // The old node's hScore is copied onto the next waypoint, so the chain choice
                    // (2 for parentX, 1 for parentY) carries over from node to node.
                    int savedScore = waypoint.hScore;
                    reached:
                    {
                        // The chain moves on only once the actor is within getRange of the current
                        // waypoint.
                        if(GameCore.vectorLength(posX - waypoint.x, posY - waypoint.y) <= getRange())
                        {
                            chainEnded:
                            {
                                if(waypoint.hScore == 2)
                                {
                                    waypoint = findNodeById(waypoint.parentX);
                                    PathNode node = waypoint;
                                    // A node of type 6 ends the chain early; the node just reached
                                    // is kept as the waypoint.
                                    if(node != null && node.type != 6)
                                    {
                                        // Move on along the chain, keeping the furthest node this actor can reach,
                                        // until a node the target can see is found
                                        while(node != null)
                                        {
                                            node = findNodeById(node.parentX);
                                            // If the chain runs out before any node can be seen
                                            // from the target, the waypoint is cleared and
                                            // findWaypoint runs on the next tick.
                                            if(node == null)
                                                break chainEnded;
                                            if(target.hasClearPath(target.posX, target.posY, node.x, node.y))
                                                break;
                                            if(hasClearPath(posX, posY, node.x, node.y))
                                                waypoint = node;
                                        }
                                    }
                                    break reached;
                                }
                                if(waypoint.hScore == 1)
                                {
                                    waypoint = findNodeById(waypoint.parentY);
                                    PathNode node = waypoint;
                                    if(node != null && node.type != 6)
                                    {
                                        while(node != null)
                                        {
                                            node = findNodeById(node.parentY);
                                            if(node == null)
                                                break chainEnded;
                                            if(target.hasClearPath(target.posX, target.posY, node.x, node.y))
                                                break;
                                            if(hasClearPath(posX, posY, node.x, node.y))
                                                waypoint = node;
                                        }
                                    }
                                    break reached;
                                }
                            }
                            // Any hScore other than 1 or 2 also clears the waypoint on arrival.
                            waypoint = null;
                        }
                    }
                    if(waypoint != null)
                    {
                        waypoint.hScore = savedScore;
                        updateDirection(waypoint.x, waypoint.y);
                        moveWithCollision(waypoint.x, waypoint.y, getRange(), getRange());
                    }
                } else
                {
                    findWaypoint();
                }
                break;

            case 47:
                if(animator.isFinished())
                {
                    addAction(48);
                }
                break;

            case 52:
                if(animator.isFinished())
                {
                    addAction(53);
                }
                break;

            case 53:
                // The blast runs while the animation is on frame 0 and is skipped for team-four
                // actors.
                if(getFrameIndex() == 0 && !isTeamFour())
                {
                    boolean playerHit = false;
                    for(int index = 0; index < GameCore.actorCount; index++)
                    {
                        Actor actor = GameCore.actors[index];
                        if(actor == null || actor == this)
                        {
                            continue;
                        }
                        // Only actors of move type or of kind 0, 39 or 11 that are within 120 and
                        // share flags are hit.
                        if((isMoveType(actor.kind) || actor.kind == 0 || actor.kind == 39 || actor.kind == 11) && GameCore.distance(this, actor) <= 120 && shareFlags(this, actor))
                        {
                            int attackPower2 = getSpeed();
                            if(actor.kind != 0)
                            {
                                // Actors that are not kind 0 take 30 percent, for example 50
                                // becomes 15 through integer division.
                                attackPower2 = (attackPower2 * 3) / 10;
                            }
                            if(actor == GameCore.player)
                            {
                                attack(actor, attackPower2, 0x10, 0, 0, -1);
                                playerHit = true;
                            }
                            else if(actor.kind == 39)
                            {
                                if(actor.isTouchable())
                                    attack(actor, attackPower2, 2, 0, 0, 8);
                            }
                            else
                                dispatchActionSimple(actor, attackPower2, 2, 0, 0, 8, false);

                            // The screen shakes once for each actor hit.
                            GameCore.shakeScreen(4, 4, 0x10);
                        }
                    }

                    // The player gets a separate hit only if the loop did not already hit the
                    // player.
                    if(!playerHit && GameCore.distance(this, GameCore.player) <= 120 && shareFlags(this, GameCore.player))
                        attack(GameCore.player, getSpeed(), 0x10, 0, 0, -1);
                }
                // State 54 is one of the death states, so the actor goes on to the drop roll and
                // removal after this attack.
                if(animator.isFinished())
                {
                    addAction(54);
                }
                break;

            case 61:
                updateMoveToTarget();
                break;

            case 65:
                if(deltaX == 0 && deltaY == 0)
                {
                    // The angle comes from the vector from the player to this actor, which points
                    // away from the player.
                    int angle = angleIndex(posX - GameCore.player.posX, posY - GameCore.player.posY);
                    if(!tryMove(angle))
                    {
                        // Try neighbouring directions, widening step by step
                        for(int step = 1; step <= 3; step++)
                        {
                            // The side tried first is chosen at random; for example, with angle 4
                            // and sign -1, step 1 tries 5 and then 3.
                            int sign = 1;
                            if(!GameCore.randomBoolean())
                            {
                                sign = -1;
                            }
                            if(tryMove(angle - sign * step) || tryMove(angle + sign * step))
                            {
                                break;
                            }
                        }

                    }
                    params[37] = params[7];
                }
                updateDirection(posX + deltaX, posY + deltaY);
                // A blocked step zeroes the motion, so the next tick picks a direction again.
                if(!isFreeAt(posX + deltaX, posY + deltaY))
                {
                    deltaX = 0;
                    deltaY = 0;
                } else
                {
                    applyMotion();
                }
                break;

            case 68:
                // The actor falls 1024 units per tick until posY passes params[29].
                deltaY = 1024;
                posY += deltaY;
                if(posY > params[29])
                {
                    if(GameCore.tileAt(posX >> 8, posY >> 8) == 1)
                    {
                        clearFlag(512);
                        timer = 20;
                    }
                    // The same params[38] drop test as state 42 picks between the updateAction
                    // path and idle state 29.
                    if(params[38] != 0 && params[29] - params[27] >= params[38])
                    {
                        updateAction(9999, 25, -1, false);
                    } else
                    {
                        addAction(29);
                    }
                }
                break;
        }

        // Register as the player's nearest enemy when close enough
        if(!isActionState() && shareFlags(this, GameCore.player) && hasBlockingFlag() && !GameCore.player.isMounted() && GameCore.player.isTargetable(this) && GameCore.distance(this, GameCore.player) <= 54)
        {
            // The player keeps the closest such actor: when there is no nearest enemy, or when
            // this actor already is the nearest, the comparison is made against Integer.MAX_VALUE.
            if(GameCore.distance(this, GameCore.player) < (GameCore.player.nearestEnemy != null && GameCore.player.nearestEnemy != this ? GameCore.distance(GameCore.player.nearestEnemy, GameCore.player) : Integer.MAX_VALUE))
                GameCore.player.nearestEnemy = this;
        } else
        if(GameCore.player.nearestEnemy == this)
        {
            GameCore.player.nearestEnemy = null;
        }

        // checkAlert is called on every tick in which this actor is the nearest enemy and the
        // player is not in state 49.
        if(GameCore.player.nearestEnemy == this && GameCore.player.state != 49)
        {
            checkAlert(116);
        }

        // updateRoute runs after every state, including the ones that queued a new action this
        // tick.
        updateRoute();
    }
    }

    private void updateSpawn()
    {
        // Flag 0x10 is set on each call and cleared only while the player is inside bounds and
        // state is 0.
        addFlag(0x10);
        if(GameCore.isInside(GameCore.player.posX, GameCore.player.posY, bounds) && GameCore.player.isControllable())
        {
            // The follow target and partner are looked up once, from params[2] and params[9], and
            // kept after that.
            if(params[2] > 0 && followTarget == null)
                followTarget = GameCore.findActorById(params[2]);
            if(partner == null)
                partner = GameCore.findActorById(params[9]);
            if(state == 0)
            {
                clearFlag(0x10);
                // The key is cleared after use so that one press starts the sequence only once.
                if(GameCore.isKeyPressed(0x4020))
                {
                    GameCore.clearKey(0x4020);
                    state = 1;
                    GameCore.player.setFacing(params[7]);
                    if(!GameCore.player.isMounted())
                        GameCore.player.setState(75);
                    else
                        GameCore.player.setState(53);
                }
            } else
            if(state == 1)
            {
                // The follow target's animation moves from params[3] to params[4], which plays
                // once, then to params[5] when that ends; the player's part starts only after
                // params[5] is reached.
                if(followTarget != null && followTarget.getCurrentAnimation() != params[5])
                {
                    if(followTarget.getCurrentAnimation() == params[3])
                        followTarget.setFrame(params[4], 1);
                    else
                    if(followTarget.getCurrentAnimation() == params[4] && followTarget.animator.isFinished())
                        followTarget.setFrame(params[5], -1);
                } else
                if(GameCore.player.isAnimation(params[6]) && GameCore.player.animator.isFinished() || params[6] < 0)
                {
                    GameCore.startFadeOut(4);
                    state = 2;
                } else
                    GameCore.player.playAnimation(params[6], 1);
            } else
            if(state == 2 && GameCore.isFadeDone())
            {
                GameCore.player.setFacing(params[8]);
                GameCore.player.facingDirection = params[8];
                // The player is moved to the partner's anchor 3, and the camera is placed 427 and
                // 240 pixels before the player's position, for example pixel (1000, 600) puts the
                // camera at (573, 360).
                GameCore.player.posX = partner.getAnchorX(3);
                GameCore.player.posY = partner.getAnchorY(3);
                GameCore.setCamera((GameCore.player.posX >> 8) - 427, (GameCore.player.posY >> 8) - 240);
                GameCore.cameraOffsetX = -427;
                GameCore.cameraOffsetY = -240;
                // A pending scene is cleared and sceneId is loaded before the fade in.
                if(GameCore.pendingScene != null)
                {
                    GameCore.pendingScene = null;
                    GameCore.loadScene(GameCore.sceneId);
                }
                GameCore.startFadeIn(4);
            }
        } else
        {
            // Leaving bounds, or losing control, resets the sequence to state 0, even partway
            // through.
            state = 0;
        }
    }


}
