/*
 * Runs one monster or NPC through its life, one frame per call: spawn setup, idling, wandering,
 * chasing and attacking a target, following waypoints or a searched path, jumping, falling, dying
 * and lingering as a corpse. updateState2 is the per-frame driver: it exits early when
 * updateBehavior reports true, picks target2, ticks the countdown slots in params, may redirect to
 * a waypoint, dispatches on state, and finally updates the player's nearest-interactable link and
 * the animation. spawnMonsters runs a separate spawner loop that tracks one live spawn in
 * attackTarget and rolls a weighted pick pool when its countdown ends. selectTool maps the world's
 * active tool id through a per-area table to a tool id held in params, hands it over and removes
 * this actor. Most settings live in numbered params slots, while master, clockOffset and cooldown2
 * are static and shared by every actor.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

// Monster and NPC actor: spawning, targeting, path following and the per-frame state machine.
class Actor
{
    /**
     * Current behaviour code used by the switch in updateState2; changed through setAction or
     * updateState, and grouped into variants such as 1/29/48 for plain, interactable and evasive
     * actors.
     */
    int state;
    /**
     * Read by state 20 to pick the state to resume once flag 0x20000000 clears.
     */
    int prevState;
    /**
     * Compared against fixed codes elsewhere, e.g. 104, 39, 1 and 0.
     */
    int kind;     // actor type
    int posX;     // FP8.8 world X position
    int posY;     // FP8.8 world Y position
    int velX;     // FP8.8 X velocity/direction
    int velY;     // FP8.8 Y velocity/direction
    int screenX;     // pixel screen X
    int screenY;     // pixel screen Y
    /**
     * Numbered per-actor slots; for example [4] is the spawn countdown, [15] the drop id, [21] the
     * post-attack delay, [25] the corpse linger count and [26]-[31] the jump arc.
     */
    int[] params;
    /**
     * Passed to GameWorld.isBlocked during the attack hit test.
     */
    int[] boundsJ;
    /**
     * Set to 70 when a spawn inherits flag 0x200 and to 20 on a landing on tile type 1;
     * decremented once when a death animation ends.
     */
    int cooldown3;
    /**
     * Values of 10000 and above skip the clockOffset level adjustment and get released from master
     * on death.
     */
    int typeId;
    /**
     * Waypoint being walked to in states 38 and 39; its x, y, fCost and distance are read there.
     */
    public SearchNode bonus;
    SpriteEngine sprite;
    ScriptRunner effect2;
    /**
     * Shared by all actors; on death an actor with typeId of 10000 or more calls
     * master.releaseChild.
     */
    static Actor master;
    /**
     * Shared level bonus added to the base level at spawn for actors with typeId below 10000.
     */
    static int clockOffset;
    /**
     * Read in the capture test: a target of kind 104 with params[2] of 11 blocks capturing.
     */
    Actor target;
    /**
     * The one live spawn tracked by spawnMonsters; while set, the spawn countdown does not run.
     */
    Actor attackTarget;
    /**
     * Current node while following a searched path in states 44, 45 and 51; null makes the next
     * frame start a new search.
     */
    SearchNode pathNode;
    /**
     * Recomputed at the start of each updateState2 call before any state reads it.
     */
    Actor target2;
    /**
     * Static, so the 64 written after a windup is shared by every actor.
     */
    static int cooldown2;

    private void spawnMonsters()
    {
        // Returning here, before the countdown, freezes params[4] for as long as the actor is
        // stunned.
        if (isStunned())
        {
            return;
        }
        // A true result from updateBehavior skips the spawner for this call.
        if (updateBehavior())
        {
            return;
        }
        // The countdown runs only while no spawn is tracked, so the wait restarts after the
        // previous spawn is gone.
        if (attackTarget == null && params[4] > 0)
        {
            params[4]--;
        }
        // A spawn that has gained flag 0x10000 is forgotten, which lets the countdown start again.
        if (attackTarget != null && attackTarget.hasFlag(0x10000))
        {
            attackTarget = null;
        }
        boolean spawnReady = attackTarget == null && params[4] <= 0;
        if (spawnReady)
        {
            // Spawn chance in percent: with params[2] of 30, only rolls below 30 go on to build
            // the pool.
            if (GameWorld.randomRange(0, 100) < params[2])
            {
                GameWorld.clearPickPool(computeCdTotal());
                // Bit i of params[1] enables type index i for i from 0 to 9; each enabled index
                // that passes checkCondition is added lookupHeight(i) times, so the count acts as
                // a weight. Example: index 2 with weight 3 and index 5 with weight 1 give the pool
                // 2,2,2,5, where three of the four entries are index 2.
                for (int i = 0; i < 10; i++)
                {
                    if (hasBits(params[1], 1 << i) && checkCondition(i))
                    {
                        int count = lookupHeight(i);
                        for (int n = 0; n < count; n++)
                        {
                            GameWorld.addToPickPool(new Integer(i));
                        }

                    }
                }

                // With an empty pool nothing spawns, but the countdown below is still reset.
                if (GameWorld.pickPoolSize() > 0)
                {
                    // The drawn pool entry is an index, which lookupWidth turns into the type
                    // passed to spawnMinion.
                    int spawnType = lookupWidth(((Integer)GameWorld.pickFromPool()).intValue());
                    attackTarget = spawnMinion(posX, posY, spawnType);
                    // A spawner carrying flag 0x200 passes it on and gives the spawn a cooldown3
                    // of 70.
                    if (attackTarget != null && hasFlag(0x200))
                    {
                        attackTarget.addFlags(0x200);
                        attackTarget.cooldown3 = 70;
                    }
                }
            }
            // Reset after every ready turn, whether the roll failed, the pool was empty or a spawn
            // was made, so the next attempt waits params[3] more calls.
            params[4] = params[3];
        }
    }

    private void selectTool()
    {
        // Stays -1 when no slot matches, and that -1 is what transferTo receives.
        int toolId = -1;
        for (int slot = 0; slot < 7; slot++)
        {
            // The table holds seven entries per area, indexed as area * 7 + slot; for area 2, slot
            // 3 reads entry 17. The first matching slot picks params[slot], so params[0] to
            // params[6] hold the per-slot tool ids.
            if (GameWorld.activeToolId != GameTables.toolIdsByArea[GameWorld.areaOf(GameWorld.currentLevel) * 7 + slot])
            {
                continue;
            }
            toolId = params[slot];
            break;
        }

        // The actor is destroyed after the hand-over whichever slot, if any, matched.
        transferTo(toolId, false);
        destroy();
    }

    private void updateState2()
    {
        // Nothing below runs on a frame where updateBehavior returns true, including the
        // countdowns.
        if (updateBehavior())
        {
            return;
        }
        // Chosen before the switch because the approach, attack, path and explosion states
        // dereference target2 directly.
        target2 = GameWorld.chooseTarget(this);
        clearChildFlags();
        if (shouldAttack())
        {
            attackFirstEnemy();
        }
        // These slots are countdowns that stop at zero: [21] is the post-attack delay that state 8
        // waits on, and [36] is the evasive lifetime set to 320 at spawn.
        if (params[14] > 0)
        {
            params[14]--;
        }
        if (params[20] > 0)
        {
            params[20]--;
        }
        if (params[24] > 0)
        {
            params[24]--;
        }
        if (params[21] > 0)
        {
            params[21]--;
        }
        if (params[36] > 0)
        {
            params[36]--;
        }
        // saveTarget is called on every frame once params[20] has run out, not just on the frame
        // it reaches zero.
        if (params[20] <= 0)
        {
            saveTarget();
        }
        // Waypoint redirection applies only to free, non-evasive actors outside spawn, chase
        // start, hit reaction, waypoint walking, explosion and the states 20 and 61.
        boolean checkWaypoint = !isControlled() && !isEvasive();
        if (state == 9 || state == 10 || state == 11 || state == 28 || state == 0 || state == 3 || state == 38 || state == 39 || state == 20 || state == 53 || state == 61)
        {
            checkWaypoint = false;
        }
        if (checkWaypoint)
        {
            // params[17] names a waypoint template; only node types 12 and 4 start a walk in state
            // 38, and arrival sets params[17] to -1 so the redirect does not fire again.
            SearchNode waypoint = findTemplate(params[17]);
            if (waypoint != null && (waypoint.type == 12 || waypoint.type == 4))
            {
                bonus = waypoint;
                if (bonus != null)
                {
                    bonus.computeSortKey();
                }
                setAction(38);
            }
        }
        // Evasive actors are removed once their lifetime params[36] has run down; state 0 is
        // excluded so the spawn frame can first set it to 320.
        if (isEvasive() && state != 0 && params[36] <= 0)
        {
            GameWorld.unregister(this);
            destroy();
        }
        switch (state)
        {
        case 0: // '\0'
            int level = GameWorld.baseLevelOf(this);
            // Only typeId values below 10000 get the shared clockOffset, passed through capValue
            // with 9.
            if (typeId < 10000)
            {
                level = GameWorld.capValue(level + clockOffset, 9);
                // Outside fixed mode the level-based cost seeds both params[2] and params[4].
                if (!GameWorld.isFixedMode())
                {
                    int cost = lookupCost(this, level, 0);
                    params[2] = cost;
                    params[4] = cost;
                }
            }
            params[5] = level;
            // params[18] picks the opening behaviour: 1 starts idle-type states, 0 starts the
            // guard state 2 or 48; any other value leaves the actor in state 0, so this setup runs
            // again next frame.
            if (params[18] == 1)
            {
                if (isInteractable())
                {
                    setAction(29);
                } else
                if (isBomber() || isEvasive())
                {
                    params[36] = 320;
                    setAction(47);
                } else
                {
                    setAction(1);
                }
            } else
            if (params[18] == 0)
            {
                if (isEvasive())
                {
                    params[36] = 320;
                    setAction(48);
                } else
                {
                    setAction(2);
                }
            }
            // A positive params[6] is a script id started once; writing -1 stops it from
            // restarting, and updateBehavior runs right away so the script acts this frame.
            if (params[6] > 0)
            {
                effect2 = new ScriptRunner();
                effect2.load(ScriptRunner.find(params[6]));
                effect2.start();
                params[6] = -1;
                GameWorld.playSound(60);
                updateBehavior();
            }
            break;

        case 1: // '\001'
        case 29: // '\035'
        case 48: // '0'
            // Idle states: spotting the player moves to the chase variant for this kind of actor.
            if (hasSpottedPlayer())
            {
                if (isInteractable())
                {
                    setAction(30);
                } else
                if (isBomber())
                {
                    setAction(49);
                } else
                if (isEvasive())
                {
                    setAction(64);
                } else
                {
                    setAction(3);
                }
                break;
            }
            // Non-bombers that have not spotted the player start wandering on rolls below 5, about
            // 5 times in 100.
            if (isBomber() || GameWorld.randomRange(0, 100) >= 5)
            {
                break;
            }
            if (isInteractable())
            {
                setAction(26);
            } else
            if (isEvasive())
            {
                setAction(64);
            } else
            {
                setAction(4);
            }
            break;

        case 2: // '\002'
            // The guard state keeps its animation set to params[0], re-sending it whenever it
            // changes.
            if (sprite.getAnimation() != params[0])
            {
                sendState(params[0], -1);
            }
            if (hasSpottedPlayer())
            {
                if (isInteractable())
                {
                    setAction(30);
                } else
                if (isBomber())
                {
                    setAction(49);
                } else
                {
                    setAction(3);
                }
            }
            break;

        case 3: // '\003'
        case 30: // '\036'
            // Evasive actors do not snap toward the player in chase start.
            if (!isEvasive())
            {
                snapToActor(GameWorld.player);
            }
            // params[23] delays the chase decision by one call per unit.
            if (params[23] > 0)
            {
                params[23]--;
                break;
            }
            if (isInteractable())
            {
                setAction(37);
                break;
            }
            // Windup, charge and stun-on-hit attackers play the windup state 6 before approaching.
            if (hasWindup() || usesChargeAttack() || stunsOnHit())
            {
                setAction(6);
                break;
            }
            if (isBomber())
            {
                setAction(49);
                break;
            }
            // An evasive actor leaves only toward a type 12 waypoint; otherwise it stays in this
            // state and tries again next frame.
            if (isEvasive())
            {
                SearchNode waypoint = findTemplate(params[17]);
                if (waypoint != null && waypoint.type == 12)
                {
                    bonus = waypoint;
                    if (bonus != null)
                    {
                        bonus.computeSortKey();
                    }
                    setAction(39);
                }
                break;
            }
            setAction(5);
            break;

        case 4: // '\004'
        case 26: // '\032'
        case 64: // '@'
            if (hasSpottedPlayer())
            {
                if (isInteractable())
                {
                    setAction(30);
                } else
                if (isEvasive())
                {
                    setAction(65);
                } else
                {
                    setAction(3);
                }
                break;
            }
            // A fresh diagonal velocity is picked when either axis is zero; each axis gets
            // getMoveSpeed2 with a random sign.
            if (velX == 0 || velY == 0)
            {
                int speed = getMoveSpeed2();
                velX = (GameWorld.randomBool() ? 1 : -1) * speed;
                velY = speed * (GameWorld.randomBool() ? 1 : -1);
            }
            updateAngle7(posX + velX, posY + velY);
            // When tryMove returns true the velocity is cleared, so a new random direction is
            // chosen on the next frame.
            if (tryMove())
            {
                velX = 0;
                velY = 0;
            }
            // Rolls below 2 send the wanderer back to its idle variant.
            if (GameWorld.randomRange(0, 100) < 2)
            {
                if (isInteractable())
                {
                    setAction(29);
                } else
                if (isEvasive())
                {
                    setAction(48);
                } else
                {
                    setAction(1);
                }
            }
            break;

        case 5: // '\005'
        case 37: // '%'
        case 50: // '2'
            // Pathfinding actors that lose a direct line to target2, or can no longer interact
            // with it, switch to the path-following variant.
            if (usesPathfinding() && (!moveTowardTarget(posX, posY, target2.posX, target2.posY) || !canInteract(this, target2)))
            {
                if (isInteractable())
                {
                    setAction(45);
                } else
                if (isBomber())
                {
                    setAction(51);
                } else
                {
                    setAction(44);
                }
                break;
            }
            if (usesChargeAttack() && moveTowardTarget(posX, posY, target2.posX, target2.posY))
            {
                // params[34] and params[35] hold a locked charge point; -1 marks it unset, and
                // since the test is greater than zero, a zero coordinate also counts as unset.
                if (params[34] > 0 && params[35] > 0)
                {
                    updateAngle7(params[34], params[35]);
                    // The charge ends within 15 units of the locked point and goes to the attack
                    // state, clearing the lock.
                    if (GameWorld.pointDistance(params[34], params[35], posX, posY) <= 15)
                    {
                        params[34] = -1;
                        params[35] = -1;
                        setAction(7);
                    } else
                    {
                        moveStep(params[34], params[35], getMoveSpeed2(), 1536);
                    }
                } else
                {
                    snapToActor(target2);
                    if (GameWorld.distanceBetween(target2, this) <= 31 && canInteract(this, target2))
                    {
                        params[34] = -1;
                        params[35] = -1;
                        setAction(7);
                    } else
                    if (params[34] <= 0 || params[35] <= 0)
                    {
                        // Within 64 units and with both able to cross, the target's current
                        // position is locked as the charge point; farther away the actor keeps
                        // stepping toward the target.
                        if (GameWorld.distanceBetween(target2, this) <= 64 && bothCanCross(this, target2))
                        {
                            params[34] = target2.posX;
                            params[35] = target2.posY;
                        } else
                        {
                            moveStep(target2.posX, target2.posY, getMoveSpeed2(), 1536);
                        }
                    }
                }
            } else
            {
                snapToActor(target2);
                // Attack range is 31 units, and the attack state rechecks with 32.
                if (GameWorld.distanceBetween(target2, this) <= 31 && canInteract(this, target2))
                {
                    if (isInteractable())
                    {
                        setAction(27);
                    } else
                    if (isBomber())
                    {
                        setAction(52);
                    } else
                    {
                        setAction(7);
                    }
                } else
                {
                    moveStep(target2.posX, target2.posY, getMoveSpeed2(), getMoveSpeed2());
                }
            }
            break;

        case 6: // '\006'
        case 49: // '1'
            if (sprite.isAnimationDone())
            {
                // Static, so every actor sees this 64.
                cooldown2 = 64;
                if (isInteractable())
                {
                    setAction(37);
                } else
                if (isBomber())
                {
                    setAction(50);
                } else
                {
                    setAction(5);
                }
            }
            break;

        case 7: // '\007'
        case 27: // '\033'
            // The hit test below is repeated on every frame of the attack animation.
            moveBy(2);
            if (!GameWorld.isBlocked(boundsJ) && GameWorld.distanceBetween(this, target2) <= 32 && canInteract(this, target2))
            {
                // A stun-on-hit attacker only sets the player to state 10, unless the player is
                // immune.
                if (stunsOnHit() && !GameWorld.player.isImmune())
                {
                    GameWorld.player.setState(10);
                } else
                {
                    int damage = getCooldown();
                    // Capture needs all of these: a capturing attacker, the player as target and
                    // grabbable with status 8, a roll below 50, no skipsStruggle, and no owning
                    // target of kind 104 with params[2] of 11.
                    if (canCapture() && target2 == GameWorld.player && GameWorld.player.canBeGrabbed() && GameWorld.player.hasStatus(8) && GameWorld.randomRange(0, 100) < 50 && !skipsStruggle() && (target == null || target.kind != 104 || target.params[2] != 11))
                    {
                        attackWith(target2, damage, 8, 0, 0, 8);
                        snapToActor(GameWorld.player);
                        // The capture holds only if the player's params[4] is still above zero
                        // after the hit; either way the break skips the delay and animation
                        // checks.
                        if (GameWorld.player.params[4] > 0)
                        {
                            setAction(21);
                            GameWorld.player.setCaptor(this);
                            GameWorld.player.setState(17);
                            GameWorld.player.captor = this;
                        }
                        break;
                    }
                    if (target2.kind == 39)
                    {
                        GameWorld.playSound(23);
                    }
                    attackWith(target2, damage, 8, 0, 0, 8);
                    // The recoil is computed from the player even when target2 is another actor,
                    // but it is applied only when the player was hit.
                    int recoil = GameWorld.player.computeRecoil(damage);
                    if (target2 == GameWorld.player && recoil > 0)
                    {
                        placeAt(recoil, 17, -1);
                        // Once params[2] is zero or below after the recoil, the frame ends before
                        // the delay and animation checks.
                        if (params[2] <= 0)
                        {
                            break;
                        }
                    }
                }
                // params[22] is copied into params[21], and state 8 waits for that countdown to
                // reach zero.
                int delay = params[22];
                params[21] = delay;
            }
            if (sprite.isAnimationDone())
            {
                if (isInteractable())
                {
                    setAction(29);
                } else
                {
                    setAction(8);
                }
            }
            break;

        case 8: // '\b'
            if (params[21] <= 0)
            {
                setAction(1);
            }
            break;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 28: // '\034'
            if (sprite.isAnimationDone())
            {
                if (isInteractable())
                {
                    setAction(37);
                } else
                {
                    setAction(5);
                }
            }
            break;

        case 12: // '\f'
            // State 12 waits until the actor is within 32 units, then enters death state 15.
            if (isNear(32))
            {
                setAction(15);
            }
            break;

        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 31: // '\037'
        case 32: // ' '
        case 34: // '"'
        case 36: // '$'
        case 54: // '6'
        case 55: // '7'
        case 57: // '9'
        case 58: // ':'
        case 62: // '>'
        case 66: // 'B'
            // The drop is rolled once: params[15] is the item id and params[19] its percent
            // chance, and in areas 6 and 3 an active drop lock blocks it. Both branches clear
            // params[15], so later frames of the death animation do not roll again.
            if (params[15] >= 0 && GameWorld.randomRange(0, 100) < params[19] && (GameWorld.areaOf(GameWorld.currentLevel) != 6 && GameWorld.areaOf(GameWorld.currentLevel) != 3 || !GameWorld.isDropLocked()))
            {
                // If transferTo refuses, the item goes into a free slot; with no free slot (-1) it
                // is lost.
                if (!transferTo(params[15], true))
                {
                    int slot = findFreeSlot();
                    if (slot != -1)
                    {
                        placeDrop(params[15], slot);
                    }
                }
                params[15] = -1;
            } else
            {
                params[15] = -1;
            }
            if (sprite.isAnimationDone())
            {
                // Reached once per death because the state changes at the end of this block.
                GameWorld.onActorKilled(this);
                if (master != null && typeId >= 10000)
                {
                    master.releaseChild(this);
                }
                cooldown3--;
                // Each death state maps to its corpse state: 13 to 17, 14 to 18, 32 to 33 and so
                // on; 15, 16, 31, 36 and 54 fall through to 19.
                int nextAction = 19;
                switch (state)
                {
                case 13: // '\r'
                    nextAction = 17;
                    break;

                case 14: // '\016'
                    nextAction = 18;
                    break;

                case 32: // ' '
                    nextAction = 33;
                    break;

                case 34: // '"'
                    nextAction = 35;
                    break;

                case 55: // '7'
                    nextAction = 56;
                    break;

                case 57: // '9'
                    nextAction = 59;
                    break;

                case 58: // ':'
                    nextAction = 60;
                    break;

                case 62: // '>'
                    nextAction = 63;
                    break;

                case 66: // 'B'
                    nextAction = 67;
                    break;
                }
                setAction(nextAction);
            }
            break;

        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 33: // '!'
        case 35: // '#'
        case 56: // '8'
        case 59: // ';'
        case 60: // '<'
        case 63: // '?'
        case 67: // 'C'
            // params[25] is the corpse linger count; at zero the actor is removed, and evasive
            // ones are also unregistered.
            params[25]--;
            if (params[25] <= 0)
            {
                removeSpawn(this);
                if (isEvasive())
                {
                    GameWorld.unregister(this);
                }
                destroy();
            }
            break;

        case 20: // '\024'
            updateHeight();
            handleProximity();
            if (!hasFlag(0x20000000))
            {
                // Resuming a previous state of 61 or 20 would trap the actor, so those fall back
                // to an idle variant instead.
                if (prevState == 61 || prevState == 20)
                {
                    if (isInteractable())
                    {
                        setAction(29);
                    } else
                    if (isBomber())
                    {
                        setAction(48);
                    } else
                    {
                        setAction(1);
                    }
                } else
                {
                    setAction(prevState);
                }
            }
            break;

        case 21: // '\025'
            // The captor lets go once the player leaves state 17, and otherwise keeps relinking
            // itself and pushing the player into state 18.
            if (GameWorld.player.state != 17)
            {
                setAction(1);
            } else
            {
                GameWorld.player.captor = this;
                if (!skipsStruggle() && GameWorld.player.state != 18)
                {
                    GameWorld.player.setState(18);
                }
            }
            break;

        case 22: // '\026'
            if (isCooldownReady() && isNear(256))
            {
                setAction(1);
            }
            break;

        case 23: // '\027'
            for (int i = 0; i < GameWorld.monsterCount; i++)
            {
                Actor other = GameWorld.monsters[i];
                // Rally call: each other monster of kind 1 with a different typeId that shares the
                // position key is launched at this actor. Actors that are disabled, interactable,
                // bombers, evasive or already in states 23 to 25 or 40 to 42 are skipped.
                if (other.kind != 1 || isDisabled(other) || other.typeId == typeId || other.isInteractable() || other.state == 23 || other.state == 24 || other.state == 25 || other.state == 41 || other.state == 42 || other.state == 40 || !sharesPositionKey(other) || other.isBomber() || other.isEvasive())
                {
                    continue;
                }
                other.launchToward(this);
            }

            // The call repeats every frame until the actor is within 256 units.
            if (isNear(256))
            {
                setAction(24);
            }
            break;

        case 24: // '\030'
            if (sprite.isAnimationDone())
            {
                setAction(25);
            }
            break;

        case 25: // '\031'
            updateHeight();
            if (sprite.isAnimationDone())
            {
                setAction(1);
            }
            break;

        case 38: // '&'
        case 39: // '\''
            // Evasive actors take the script id from bonus.fCost and move at bonus.distance
            // shifted into FP8.8, e.g. 3 gives 768.
            int moveSpeed = getMoveSpeed2();
            if (bonus != null)
            {
                updateAngle7(bonus.x, bonus.y);
                if (isEvasive())
                {
                    params[6] = bonus.fCost;
                    moveSpeed = bonus.distance << 8;
                }
            }
            // stepPath returning 1 marks arrival; params[17] is then cleared so the waypoint
            // redirect does not fire again.
            if (stepPath(moveSpeed, GLLib.frameDelta) == 1)
            {
                if (isBomber())
                {
                    setAction(48);
                } else
                if (isEvasive())
                {
                    GameWorld.unregister(this);
                    destroy();
                } else
                {
                    setAction(1);
                }
                if (params[6] > 0)
                {
                    effect2 = new ScriptRunner();
                    effect2.load(ScriptRunner.find(params[6]));
                    effect2.start();
                    params[6] = -1;
                    GameWorld.playSound(60);
                    updateBehavior();
                }
                params[17] = -1;
            }
            break;

        case 40: // '('
            if (sprite.isAnimationDone())
            {
                setAction(41);
            }
            break;

        case 41: // ')'
            // Jump arc from params[26],[27] to params[28],[29]: params[30] is the step and
            // params[31] the step total, and steps run from the start value through params[31]
            // inclusive.
            if (params[30] <= params[31])
            {
                int startX = GameWorld.toScreenX(params[26]);
                int startY = GameWorld.toScreenY(params[27]);
                // The control point is the end point, so the arc is drawn from only two distinct
                // points.
                int controlX = GameWorld.toScreenX(params[28]);
                int controlY = GameWorld.toScreenY(params[29]);
                int endX = GameWorld.toScreenX(params[28]);
                int endY = GameWorld.toScreenY(params[29]);
                // Progress scales the step into interpScale: step 5 of 20 with an interpScale of
                // 1024 gives 256.
                int progress = params[30] * GLLib.interpScale / params[31];
                GLLib.interpolate(startX, startY, controlX, controlY, endX, endY, progress);
                screenX = GLLib.interpX;
                screenY = GLLib.interpY;
                applyScreenPos();
                params[30]++;
            } else
            {
                // Landing on tile type 1 sets flag 512 and a cooldown3 of 20.
                if (GameWorld.tileAt(posX >> 8, posY >> 8) == 1)
                {
                    applyFlag(512);
                    cooldown3 = 20;
                }
                setAction(42);
            }
            break;

        case 42: // '*'
            updateHeight();
            if (sprite.isAnimationDone())
            {
                // params[38] is a fall-height limit: when it is nonzero and the drop params[29] -
                // params[27] reaches it, updateState(9999, 25, ...) runs instead of the plain
                // landing.
                if (params[38] != 0 && params[29] - params[27] >= params[38])
                {
                    updateState(9999, 25, -1, false);
                } else
                {
                    setAction(25);
                }
            }
            break;

        case 44: // ','
        case 45: // '-'
        case 51: // '3'
            // A regained direct line drops the path and returns to the approach variant.
            if (bothCanCross(this, target2) && moveTowardTarget(posX, posY, target2.posX, target2.posY))
            {
                pathNode = null;
                if (isInteractable())
                {
                    setAction(37);
                } else
                if (isBomber())
                {
                    setAction(50);
                } else
                {
                    setAction(5);
                }
            } else
            if (pathNode != null)
            {
                int savedCost = pathNode.cost;
                // A node counts as reached within one step of getMoveSpeed2, measured on FP8.8
                // offsets.
                if (GameWorld.vectorLength(posX - pathNode.x, posY - pathNode.y) <= getMoveSpeed2())
                {
                    // The cost on a reached node picks which chain to follow: 2 follows parentX
                    // links, 1 follows parentY links, and any other value ends the path.
                    if (pathNode.cost == 2)
                    {
                        pathNode = findTemplate(pathNode.parentX);
                        SearchNode next = pathNode;
                        if (next != null && next.type != 6)
                        {
                            // Lookahead: skip ahead to later nodes this actor can reach directly,
                            // and stop at the first node target2 can reach directly; the end of
                            // the chain clears pathNode, which starts a new search next frame. A
                            // first node of type 6 skips the lookahead.
                            do
                            {
                                if (next == null)
                                {
                                    break;
                                }
                                next = findTemplate(next.parentX);
                                if (next == null)
                                {
                                    pathNode = null;
                                    break;
                                }
                                if (target2.moveTowardTarget(target2.posX, target2.posY, next.x, next.y))
                                {
                                    break;
                                }
                                if (moveTowardTarget(posX, posY, next.x, next.y))
                                {
                                    pathNode = next;
                                }
                            } while (true);
                        }
                    } else
                    if (pathNode.cost == 1)
                    {
                        pathNode = findTemplate(pathNode.parentY);
                        SearchNode next = pathNode;
                        if (next != null && next.type != 6)
                        {
                            do
                            {
                                if (next == null)
                                {
                                    break;
                                }
                                next = findTemplate(next.parentY);
                                if (next == null)
                                {
                                    pathNode = null;
                                    break;
                                }
                                if (target2.moveTowardTarget(target2.posX, target2.posY, next.x, next.y))
                                {
                                    break;
                                }
                                if (moveTowardTarget(posX, posY, next.x, next.y))
                                {
                                    pathNode = next;
                                }
                            } while (true);
                        }
                    } else
                    {
                        pathNode = null;
                    }
                }
                if (pathNode != null)
                {
                    // The chain direction from the previous node is copied onto the new node so
                    // the next arrival keeps following the same links.
                    pathNode.cost = savedCost;
                    updateAngle7(pathNode.x, pathNode.y);
                    moveStep(pathNode.x, pathNode.y, getMoveSpeed2(), getMoveSpeed2());
                }
            } else
            {
                startPathSearch();
            }
            break;

        case 47: // '/'
            if (sprite.isAnimationDone())
            {
                setAction(48);
            }
            break;

        case 52: // '4'
            if (sprite.isAnimationDone())
            {
                setAction(53);
            }
            break;

        case 53: // '5'
            // The blast runs while getCellY is 0, for non-evasive actors only.
            if (getCellY() == 0 && !isEvasive())
            {
                boolean playerHit = false;
                for (int i = 0; i < GameWorld.entityCount; i++)
                {
                    Actor other = GameWorld.entities[i];
                    // The blast hits actors within 60 units that both can cross: kinds 0, 39 and
                    // 11 and flying types.
                    if (other != null && other != this && (isFlyingType(other.kind) || other.kind == 0 || other.kind == 39 || other.kind == 11) && GameWorld.distanceBetween(this, other) <= 60 && bothCanCross(this, other))
                    {
                        int damage = getCooldown();
                        // Actors that are not kind 0 take 30 percent with integer division: 50
                        // becomes 15.
                        if (other.kind != 0)
                        {
                            damage = damage * 3 / 10;
                        }
                        if (other == GameWorld.player)
                        {
                            attackWith(other, damage, 16, 0, 0, -1);
                            playerHit = true;
                        } else
                        if (other.kind == 39)
                        {
                            if (other.canBeHurt())
                            {
                                attackWith(other, damage, 2, 0, 0, 8);
                            }
                        } else
                        {
                            attackWith(other, damage, 2, 0, 0, 8, false);
                        }
                        GameWorld.shakeScreen(4, 4, 16);
                    }
                }

                // The player is hit here only when the entity loop did not already reach them.
                if (!playerHit && GameWorld.distanceBetween(this, GameWorld.player) <= 60 && bothCanCross(this, GameWorld.player))
                {
                    attackWith(GameWorld.player, getCooldown(), 16, 0, 0, -1);
                }
            }
            if (sprite.isAnimationDone())
            {
                setAction(54);
            }
            break;

        case 61: // '='
            handleProximity();
            break;

        case 65: // 'A'
            if (velX == 0 && velY == 0)
            {
                // The vector points from the player to the actor, so the chosen angle leads away
                // from the player.
                int angle = angleBetween(posX - GameWorld.player.posX, posY - GameWorld.player.posY);
                if (!tryStep(angle))
                {
                    // try neighbouring directions, widening the angle each step
                    for (int step = 1; step <= 3; step++)
                    {
                        int sign = GameWorld.randomBool() ? 1 : -1;
                        if (tryStep(angle - sign * step) || tryStep(angle + sign * step))
                        {
                            break;
                        }
                    }
                }
                // params[37] is reset from params[7] whenever a new flee direction is chosen.
                params[37] = params[7];
            }
            updateAngle7(posX + velX, posY + velY);
            // A blocked next position clears the velocity, which forces a new direction on the
            // next frame.
            if (canStandAt(posX + velX, posY + velY))
            {
                tickState();
            } else
            {
                velX = 0;
                velY = 0;
            }
            break;

        case 68: // 'D'
            // 1024 in FP8.8 is 4 units per frame, continuing until posY passes params[29].
            velY = 1024;
            posY += velY;
            if (posY > params[29])
            {
                if (GameWorld.tileAt(posX >> 8, posY >> 8) == 1)
                {
                    applyFlag(512);
                    cooldown3 = 20;
                }
                if (params[38] != 0 && params[29] - params[27] >= params[38])
                {
                    updateState(9999, 25, -1, false);
                } else
                {
                    setAction(29);
                }
            }
            break;
        }
        // Interactable actors within 24 units compete for player.nearbyInteractable; each call
        // keeps the closer of this actor and the current holder.
        if (!isControlled() && bothCanCross(this, GameWorld.player) && isInteractable() && !GameWorld.player.isOccupied() && GameWorld.player.canReach(this) && GameWorld.distanceBetween(this, GameWorld.player) <= 24)
        {
            int closest = Integer.MAX_VALUE;
            if (GameWorld.player.nearbyInteractable != null && GameWorld.player.nearbyInteractable != this)
            {
                closest = GameWorld.distanceBetween(GameWorld.player.nearbyInteractable, GameWorld.player);
            }
            if (GameWorld.distanceBetween(this, GameWorld.player) < closest)
            {
                GameWorld.player.nearbyInteractable = this;
            }
        } else
        if (GameWorld.player.nearbyInteractable == this)
        {
            GameWorld.player.nearbyInteractable = null;
        }
        if (GameWorld.player.nearbyInteractable == this && GameWorld.player.state != 49)
        {
            showInteractionHint();
        }
        // Called last so the animation matches the state set during this frame.
        updateAnimation();
    }
}
