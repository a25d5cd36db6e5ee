/*
 * Runs one actor's per-tick logic and drawing, keeping state in int fields and in a params array
 * whose slots each routine reads as its own timers, limits and counters. updateAI is a numbered
 * state machine for an attacking actor: it refreshes target2 and counts down timers, then idles,
 * chases, wanders, strikes in melee, fires projectiles, follows path nodes and plays defeat
 * animations before removal, and last manages the player's grabTarget slot. updateMovement drives
 * a bar that alternates dash and cooling phases, and tryPathMove measures that bar into params[12]
 * and bounds2 and hits what overlaps it. drawPull paints the length tryPathMove stored, and
 * updateCameraFocus and updateTouchBounds let the actor claim the shared GameWorld.cameraOwner and
 * boundsOwner slots and write camera and map limits from its bounds.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor
{
    /**
     * Shared by every actor: in state 0 it is added to the index from GameWorld.targetIndexFor
     * before wrapping, so all actors with typeId below 10000 shift together.
     */
    static int     clockOffset;
    /**
     * When non-null, asked to trySpawnRandomItem for each actor whose typeId is 10000 or more at
     * the end of its defeat animation.
     */
    static Actor   master;

    int     state;              // current AI state
    /**
     * State that state 10 returns to once flag 0x20000000 is cleared.
     */
    int     prevState;          // previous state
    int     kind;

    /**
     * Positions and velocities are fixed point with 8 fraction bits: posX >> 8 is the pixel
     * column, and a speed of 768 is 3 pixels.
     */
    int     posX;
    int     posY;
    int     velX;
    int     velY;
    int     screenX;
    int     screenY;
    int     flags;

    /**
     * The same slot plays different roles by routine: in updateAI, 1 and 2 hold the lookupCost
     * result, 3 the target index, 12 to 15 and 20 tick timers, 16 the melee reload and 18 the
     * removal delay; in updateMovement, 0 is the orientation, 4 the mode, 5 to 8 the dash and
     * cooling lengths and timers, 9 the bar length limit, 11 the phase counter and 12 the measured
     * bar length.
     */
    int[]   params;
    /**
     * Box rebuilt by tryPathMove around the measured bar and tested against the player and flying
     * enemies.
     */
    int[]   bounds2;
    /**
     * Must be non-empty for a melee hit in states 3 and 18; its first two entries are passed to
     * spawnActor when state 5 fires a projectile.
     */
    int[]   attackBounds;

    /**
     * Set to 70 on traps spawned under flag 512 and to 9 in state 25, and decremented once each
     * time a defeat animation ends.
     */
    int     cooldown3;
    /**
     * Values below 10000 get a wrapped target index and a fresh cost in state 0; values of 10000
     * or more let master drop an item on defeat.
     */
    int     typeId;

    /**
     * Node aimed at in states 11 and 23 and looked up by updateMovement state 0; computeSortKey is
     * called on it each time it is assigned.
     */
    public SearchNode bonus;

    SpriteEngine   sprite;        // primary sprite renderer
    SpriteEngine   altSprite;     // alternate sprite slot
    SpriteEngine   auxSprite;     // secondary sprite slot

    /**
     * Script started once from state 0 while params[10] is positive.
     */
    ScriptRunner   effect2;

    /**
     * Proximity partner for state 25: coming within distance 10 of it makes this actor take 9999
     * damage.
     */
    Actor target;              // secondary interacted entity
    /**
     * Set on a spawned projectile to the actor that fired it.
     */
    Actor follower;
    /**
     * Current waypoint in states 12 and 24; its cost of 2 or 1 picks whether the next node comes
     * from parentX or parentY.
     */
    SearchNode pathNode;
    /**
     * Refreshed from GameWorld.findTargetFor at the start of every tick that updateBehavior does
     * not handle.
     */
    Actor target2;             // entity being interacted with

    /**
     * Four-entry box read as left, top, right, bottom in position units by the camera and
     * touch-bound code.
     */
    int[]   bounds = new int[4];

    /**
     * One AI tick, skipped when updateBehavior returns true. Paired states share code: the
     * isLowHealth branch chooses 16 to 19 and 22 to 24, the isDead branch 1 to 4, 9, 11 and 12, so
     * each condition keeps its own set of numbers. After the state switch, the grab-target and
     * adjustLocation steps run on every such tick.
     */
    private void updateAI()
    {
        boolean wasAction = updateBehavior();

        if (!wasAction)
        {
            clearChildFlags();

            // The target is refreshed before any state runs, so every case below reads this tick's
            // target2.
            target2 = GameWorld.findTargetFor( this);

            attackFirstEnemy();

            // Tick timers that stop at zero; params[15] gates the return from states 4 and 19, and
            // params[14] blocks saveTarget while positive.
            if (params[12] > 0)  {  params[12]--;   }
            if (params[13] > 0)  {  params[13]--;   }
            if (params[14] > 0)  {  params[14]--;   }
            if (params[15] > 0)  {  params[15]--;   }
            if (params[20] > 0)  {  params[20]--;   }

            if (!((params[14] > 0)))
                saveTarget();

            // Outside idle (0) and the two node-seeking states, a node of type 12 at index
            // params[11] diverts the actor to 23 or 11; excluding 11 and 23 keeps it from
            // restarting that move every tick.
            if ((!isSpecialType() && state != 0 && state != 23 && state != 11))
            {
                SearchNode friendlyNode = findTemplate( params[11]);
                if (friendlyNode != null && friendlyNode.type == 12)
                {
                    bonus = friendlyNode;
                    if (bonus != null)
                        bonus.computeSortKey();

                    if (isLowHealth())
                        startMoveAction( 23);
                    else if (isDead())
                        startMoveAction( 11);
                }
            }

            switch( state)
            {
                case 0:
                {
                    int targetIdx = GameWorld.targetIndexFor( this);

                    // Only typeIds below 10000 get the clockOffset shift and a new cost; while
                    // GameWorld.statsFrozen is true the old params[1] and params[2] are kept.
                    if (typeId < 10000)
                    {
                        targetIdx = GameWorld.wrap( targetIdx + clockOffset, 9);

                        if (!GameWorld.statsFrozen())
                        {
                            int targetDist = lookupCost( this, targetIdx, 0);

                            params[1] = targetDist;
                            params[2] = targetDist;
                        }
                    }

                    params[3] = targetIdx;

                    if (isLowHealth())
                        startMoveAction( 16);
                    else if (isDead() || isCritical())
                        startMoveAction( 1);

                    // Setting params[10] to -1 lets the script start only once; updateBehavior
                    // then runs again at once, right after the script starts.
                    if (params[10] > 0)
                    {
                        effect2 = new ScriptRunner();
                        effect2.start( ScriptRunner.indexOfTrack( params[10]));
                        effect2.resume();

                        params[10] = -1;
                        updateBehavior();
                    }

                    break;
                }

                case 1:
                case 16:
                {
                    // Critical actors call followTarget even while idle, but only when a target
                    // exists.
                    if (isCritical() && target2 != null)
                        followTarget( target2);

                    // On screen, the chase states 22 or 9 come first; otherwise a ready critical
                    // actor within getHeightOffset of the target fires (state 5) unless distanceTo
                    // returns true.
                    if (isOnScreen())
                    {
                        if (isLowHealth())
                            startMoveAction( 22);
                        else if (isDead())
                            startMoveAction( 9);
                        else if (isCritical() && isReady() && GameWorld.distance( target2, this) <= getHeightOffset())
                        {
                            if (!distanceTo( this, target2, 0))
                                startMoveAction( 5);
                        }
                    }
                    else if ((((GameWorld.random( 0, 100)) < 5)))
                    {
                        if (isLowHealth())
                            startMoveAction( 17);
                        else if (isDead())
                            startMoveAction( 2);
                    }

                    break;
                }

                case 2:
                case 17:
                {
                    if (isOnScreen())
                    {
                        if (isLowHealth())
                            startMoveAction( 22);
                        else if (isDead())
                            startMoveAction( 9);
                    }
                    else
                    {
                        // A zero on either axis picks a fresh diagonal heading of 768 per axis
                        // with random signs, for example (-768, 768).
                        if ((velX == 0 || velY == 0))
                        {
                            velX = (GameWorld.randomBoolean() ? 1 : -1) * 768;
                            velY = (GameWorld.randomBoolean() ? 1 : -1) * 768;
                        }

                        updateAimAngle( posX + velX, posY + velY);

                        // Zeroing the velocity after tryMove returns true makes the next tick pick
                        // a new heading.
                        if (tryMove())
                        {
                            velX = 0;
                            velY = 0;
                        }

                        // About 2 in 100 per tick, an off-screen wanderer returns to state 16 or
                        // 1.
                        if ((((GameWorld.random( 0, 100)) < 2)))
                        {
                            if (isLowHealth())
                                startMoveAction( 16);
                            else if (isDead())
                                startMoveAction( 1);
                        }
                    }

                    break;
                }

                case 3:
                case 18:
                {
                    updateBounds( 2);

                    // A hit needs a non-empty attack box, a distance of at most 32 and
                    // canInteract; params[15] is reloaded from params[16], so states 4 and 19 wait
                    // that many ticks.
                    if (!(GameWorld.isEmptyBox( attackBounds)) && GameWorld.distance( this, target2) <= 32 && canInteract( this, target2))
                    {
                        if (target2.kind == 39)
                            GameWorld.playSound( 23);

                        params[15] = params[16];

                        // The amount comes from lookupCost with the index that state 0 stored in
                        // params[3], and is then adjusted by the player's applyClassBonusA.
                        int targetDist = lookupCost( this, params[3], 1);

                        attackWith( target2, targetDist, 8, 0, 0, 8);

                        targetDist = GameWorld.player.applyClassBonusA( targetDist);

                        // When the target is the player and the adjusted value is positive,
                        // takeDamage runs; a non-positive params[1] afterwards leaves the switch
                        // before the sprite check.
                        if ((target2 == GameWorld.player) && targetDist > 0)
                        {
                            takeDamage( targetDist, -1, true);
                            if (!(params[1] > 0))
                                break;
                        }
                    }

                    // The end of the melee animation moves to the cooldown states 19 or 4.
                    if (sprite.isFinished())
                    {
                        if (isLowHealth())
                            startMoveAction( 19);
                        else if (isDead())
                            startMoveAction( 4);
                    }

                    break;
                }

                case 4:
                case 19:
                {
                    // params[15] counts down at the top of updateAI from the value set in state 3.
                    if (((params[15] <= 0)))
                    {
                        if (isLowHealth())
                            startMoveAction( 16);
                        else if (isDead())
                            startMoveAction( 1);
                    }

                    break;
                }

                case 5:
                {
                    // The projectile spawns when getCellY returns 4, and the state changes in the
                    // same tick, so one projectile is fired per entry into state 5.
                    if (getCellY() == 4)
                    {
                        Actor projectile = GameWorld.spawnActor( 7, findTargetIndex(), attackBounds[0], attackBounds[1], getDisplayType(), posX, posY, false, 0, flags | 0x200, target2);

                        if (projectile != null)
                        {
                            projectile.follower = this;
                            projectile.target2 = target2;
                        }

                        // params[20], counted down each tick, is set to five times the melee
                        // reload.
                        params[20] = params[16] * 5;

                        if (isCritical())
                            startMoveAction( 1);
                        else
                            startMoveAction( 9);
                    }

                    // Fallback for an animation that ends without getCellY reaching 4.
                    if (sprite.isFinished())
                    {
                        if (isCritical())
                            startMoveAction( 1);
                        else
                            startMoveAction( 9);
                    }

                    break;
                }

                case 6:
                {
                    followTarget( target2);

                    if (sprite.isFinished())
                        startMoveAction( 1);

                    break;
                }

                case 7:
                case 13:
                case 15:
                case 20:
                case 26:
                {
                    // While params[9] is non-negative, each tick has a params[19]-in-100 chance to
                    // call transferTo; success sets params[9] to -1 so it happens once, while
                    // stage types 6 or 3 on a restricted stage set params[15] to -1 instead.
                    if ((params[9] >= 0) && ((GameWorld.random( 0, 100)) < params[19]))
                    {
                        if (!((GameWorld.stageType( GameWorld.stageId) == 6 || GameWorld.stageType( GameWorld.stageId) == 3) && GameWorld.isRestrictedStage()))
                        {
                            if (transferTo( params[9], true))
                                params[9] = -1;
                        }
                        else
                            params[15] = -1;
                    }

                    if (sprite.isFinished())
                    {
                        // Each defeat state maps to its removal state: 7 and 15 to 8, 13 to 14, 20
                        // to 21, 26 to 27; the default of 1 is not reached from the five cases
                        // here.
                        int nextState = 1;

                        switch( state)
                        {
                            case 7:  nextState = 8;  break;
                            case 15: nextState = 8;  break;
                            case 13: nextState = 14; break;
                            case 20: nextState = 21; break;
                            case 26: nextState = 27; break;
                        }

                        // Except from state 15, dead or critical actors leave traps around their
                        // tile.
                        if ((isDead() || isCritical()) && state != 15)
                        {
                            // posX >> 8 drops the fraction bits and / 16 gives the tile; for
                            // example posX 10240 is pixel 40, tile 2, and the centre is toFixed(8
                            // + 32), i.e. toFixed(40).
                            int trapX = (posX >> 8) / 16;
                            int trapY = (posY >> 8) / 16;

                            int centerX = GLLib.toFixed( 8 + (trapX << 4));
                            int centerY = GLLib.toFixed( 8 + (trapY << 4));

                            // spawn on the four neighbouring tiles that are not blocked
                            for (int k = 0; k < 4; k++)
                            {
                                int tdx, tdy;
                                switch( k)
                                {
                                    // Probe points lie 7 pixels from the centre on each side, e.g.
                                    // pixels 33 and 47 around a centre at pixel 40.
                                    case 0:  tdx = centerX;                             tdy = centerY - GLLib.toFixed( 7); break;
                                    case 1:  tdx = centerX + GLLib.toFixed( 7);    tdy = centerY; break;
                                    case 2:  tdx = centerX;                             tdy = centerY + GLLib.toFixed( 7); break;
                                    case 3:  tdx = centerX - GLLib.toFixed( 7);    tdy = centerY; break;
                                    default: tdx = centerX;                             tdy = centerY; break;
                                }

                                int tile = GameWorld.tileAt( tdx >> 8, tdy >> 8);

                                // Tile values 2 and 0 skip the point, so no trap is spawned there.
                                if (tile == 2 || tile == 0)
                                    continue;

                                Actor trap = spawnTrap( tdx, tdy, 1);

                                // Flag 512 is copied to each trap, together with a cooldown3 of
                                // 70.
                                if (hasFlag( 512))
                                {
                                    trap.addFlags( 512);
                                    trap.cooldown3 = 70;
                                }
                            }
                        }

                        // The state changes before onActorDefeated runs, and cooldown3 drops once
                        // per finished defeat animation.
                        startMoveAction( nextState);

                        GameWorld.onActorDefeated( this);

                        if (master != null)
                        {
                            if (typeId >= 10000)
                                master.trySpawnRandomItem( this);
                        }

                        cooldown3--;
                    }

                    break;
                }

                case 8:
                case 14:
                case 21:
                case 27:
                {
                    // params[18] is the delay in ticks before the actor is removed from its spawn
                    // and destroyed.
                    params[18]--;
                    if (params[18] <= 0)
                    {
                        removeSpawn( this);
                        destroy();
                    }
                    break;
                }

                case 9:
                case 22:
                {
                    // Near an object, if moveTowardTarget fails or canInteract is false, the actor
                    // switches to path-following (12 or 24) and skips this tick's movement.
                    if (isNearObject() && (!moveTowardTarget( posX, posY, target2.posX, target2.posY) || !canInteract( this, target2)))
                    {
                        if (isDead())
                            startMoveAction( 12);
                        else if (isLowHealth())
                            startMoveAction( 24);

                        break;
                    }

                    followTarget( target2);
                    // Steps toward the target at 768 per axis, i.e. 3 pixels.
                    moveStep( target2.posX, target2.posY, 768, 768);

                    // Within 32 and interactable it switches to melee (18 or 3); otherwise a ready
                    // actor not on low health fires from within getHeightOffset.
                    if (GameWorld.distance( target2, this) <= 32 && canInteract( this, target2))
                    {
                        if (isLowHealth())
                            startMoveAction( 18);
                        else if (isDead())
                            startMoveAction( 3);
                    }
                    else
                    {
                        if ((!(isLowHealth()) && isReady()) && GameWorld.distance( target2, this) <= getHeightOffset())
                        {
                            if (!distanceTo( this, target2, 0))
                                startMoveAction( 5);
                        }
                    }

                    break;
                }

                case 10:
                {
                    if (!hasFlag( 0x20000000))
                        startMoveAction( prevState);
                    break;
                }

                case 11:
                case 23:
                {
                    if (bonus != null)
                        updateAimAngle( bonus.x, bonus.y);

                    // stepPath returning 1 ends the move; params[11] is set to -1 so the node
                    // check at the top of updateAI stops finding that node.
                    if (stepPath( 768, GLLib.frameTime) == 1)
                    {
                        if (isLowHealth())
                            startMoveAction( 16);
                        else if (isDead())
                            startMoveAction( 1);

                        params[11] = -1;
                    }

                    break;
                }

                case 12:
                case 24:
                {
                    // Path mode is used only while bothCanCross or the straight move to the target
                    // fails; once both succeed, pathNode is dropped and the chase states resume.
                    if (!(bothCanCross( this, target2) && moveTowardTarget( posX, posY, target2.posX, target2.posY)))
                    {
                        // With no waypoint, the else branch below moves the actor by
                        // moveWithoutPath instead.
                        if (pathNode != null)
                        {
                            // The cost is kept so it can be written onto whichever node becomes
                            // current.
                            int pathCost = pathNode.cost;

                            // only pick the next node once the current one is reached
                            boolean reroute = GameWorld.length( posX - pathNode.x, posY - pathNode.y) <= 768;

                            if (reroute)
                            {
                                // Cost 2 follows parentX links and cost 1 parentY links; any other
                                // cost ends the path.
                                if (pathNode.cost == 2)
                                {
                                    pathNode = findTemplate( pathNode.parentX);

                                    SearchNode temp = pathNode;

                                    // Unless the new node has type 6 or flag 32768 is set, the
                                    // chain is scanned ahead: each node this actor can reach
                                    // straight becomes pathNode, so it skips to the furthest such
                                    // node; the scan stops where the target can move straight to a
                                    // node, and running out of nodes clears pathNode even after
                                    // earlier nodes were taken.
                                    if (temp != null && temp.type != 6)
                                    {
                                        if (!hasFlag( 32768))
                                        {
                                            while (temp != null)
                                            {
                                                temp = findTemplate( temp.parentX);
                                                if (temp == null)
                                                {
                                                    pathNode = null;
                                                    break;
                                                }

                                                if (target2.moveTowardTarget( target2.posX, target2.posY, temp.x, temp.y))
                                                {
                                                    break;
                                                }

                                                if (moveTowardTarget( posX, posY, temp.x, temp.y))
                                                    pathNode = temp;
                                            }
                                        }
                                    }
                                }
                                else if (pathNode.cost == 1)
                                {
                                    // Same scan as above, along parentY links.
                                    pathNode = findTemplate( pathNode.parentY);

                                    SearchNode temp = pathNode;

                                    if (temp != null && temp.type != 6)
                                    {
                                        if (!hasFlag( 32768))
                                        {
                                            while (temp != null)
                                            {
                                                temp = findTemplate( temp.parentY);
                                                if (temp == null)
                                                {
                                                    pathNode = null;
                                                    break;
                                                }

                                                if (target2.moveTowardTarget( target2.posX, target2.posY, temp.x, temp.y))
                                                {
                                                    break;
                                                }

                                                if (moveTowardTarget( posX, posY, temp.x, temp.y))
                                                    pathNode = temp;
                                            }
                                        }
                                    }
                                }
                                else
                                    pathNode = null;
                            }

                            if (pathNode != null)
                            {
                                // Writing the saved cost onto the new node keeps later advances on
                                // the same kind of link.
                                pathNode.cost = pathCost;

                                updateAimAngle( pathNode.x, pathNode.y);
                                moveStep( pathNode.x, pathNode.y, 768, 768);
                            }
                        }
                        else
                            moveWithoutPath();
                    }
                    else
                    {
                        pathNode = null;

                        if (isDead())
                            startMoveAction( 9);
                        else if (isLowHealth())
                            startMoveAction( 22);
                    }

                    break;
                }

                case 25:
                {
                    // Moves by velocity; within 10 of target it sets cooldown3 to 9 and takes 9999
                    // damage with code 17.
                    applyVelocity();

                    if (target != null && GameWorld.distance( this, target) < 10)
                    {
                        cooldown3 = 9;
                        takeDamage( 9999, 17, false);
                    }

                    break;
                }
            }

            // Only a low-health actor within 24 of the player, inside the player's facing cone
            // while the player is not retreating, and closer than any other current grab target
            // (Integer.MAX_VALUE when none), becomes grabTarget; otherwise it releases the slot
            // only if it holds it.
            if (!(isDisabled( this)) && bothCanCross( this, GameWorld.player))
            {
                if ((isLowHealth() && !(GameWorld.player.isRetreatState()) && GameWorld.player.isInFacingCone( this)) && GameWorld.distance( this, GameWorld.player) <= 24)
                {
                    if ((GameWorld.distance( this, GameWorld.player) < (GameWorld.player.grabTarget != null && GameWorld.player.grabTarget != this ? GameWorld.distance( GameWorld.player.grabTarget, GameWorld.player) : Integer.MAX_VALUE)))
                        GameWorld.player.grabTarget = this;
                }
                else
                {
                    if (GameWorld.player.grabTarget == this)
                        GameWorld.player.grabTarget = null;
                }
            }
            else
            {
                if (GameWorld.player.grabTarget == this)
                    GameWorld.player.grabTarget = null;
            }

            // tryAct runs for the grabbed actor except while the player is in state 49.
            if ((GameWorld.player.grabTarget == this && GameWorld.player.state != 49))
                tryAct();

            adjustLocation();
        }
    }

    /**
     * Draws the bar whose length tryPathMove stored in params[12]: along x (rightward unless flag
     * 1) when isFacingDown, downward when isTypeNone.
     */
    private void drawPull()
    {
        int offsetX = 0;
        int offsetY = 0;

        int pullDist = params[12];

        if (isFacingDown())
        {
            if (!(hasFlag( 1)))
                offsetX += pullDist;
            else
                offsetX -= pullDist;
        }
        else if (isTypeNone())
            offsetY += pullDist;

        // Vertical bars are clipped to offsetY + 1 rows below screenY; the clip is reset to the
        // full 400 by 240 screen at the end.
        if (isTypeNone())
            GLLib.setClip( 0, screenY, 400, offsetY + 1);

        GameWorld.drawLine( screenX, screenY, screenX + offsetX, screenY + offsetY, 1, GameWorld.lineColor);

        // The end sprite shows only when the bar stopped short of params[9] and auxSprite is still
        // animating.
        if (pullDist < params[9] && auxSprite != null && !auxSprite.isFinished())
            placeSpriteAt( auxSprite, screenX + offsetX, screenY + offsetY, sprite.flags);

        int iconW = 8;

        if (isFacingDown())
        {
            if (altSprite == null)
            {
                // altSprite is created on first use and kept, so its sequence (2 for horizontal, 1
                // for vertical) is fixed by the first orientation drawn.
                altSprite = new SpriteEngine( GameWorld.sprites[42], screenX, screenY);
                altSprite.setSequenceDefault( 2);
            }

            // One tile every 8 pixels; for example pullDist 20 paints at 0, 8 and 16.
            for (int k = 0; k < pullDist; k += iconW)
            {
                if (!(hasFlag( 1)))
                    altSprite.setPosition( screenX + k, screenY);
                else
                    altSprite.setPosition( screenX - k, screenY);

                altSprite.paint();
            }
        }
        else if (isTypeNone())
        {
            if (altSprite == null)
            {
                altSprite = new SpriteEngine( GameWorld.sprites[42], screenX, screenY);
                altSprite.setSequenceDefault( 1);
            }

            // Using <= paints one extra tile on exact multiples: pullDist 16 paints at 0, 8 and
            // 16, and the clip leaves one row of the last.
            for (int k = 0; k <= pullDist; k += iconW)
            {
                altSprite.setPosition( screenX, screenY + k);
                altSprite.paint();
            }
        }

        GLLib.setClip( 0, 0, 400, 240);
    }

    /**
     * params[4] selects the mode: 0 passive, 1 active; any other value is neither.
     */
    private boolean isPassive()
    {
        return params[4] == 0;
    }

    private boolean isActive()
    {
        return params[4] == 1;
    }

    /**
     * A params[0] of 3 makes tryPathMove and drawPull extend the bar along x.
     */
    private boolean isFacingDown()
    {
        return params[0] == 3;
    }

    /**
     * params[6] counts down the dash and params[8] the cooling; both are decremented in
     * updateMovement.
     */
    private boolean isDashing()
    {
        return params[6] > 0;
    }

    private boolean isCooling()
    {
        return params[8] > 0;
    }

    /**
     * Measures the bar in 8-pixel steps from the actor up to params[9], stopping at the first
     * point inside a kind-100 object whose params[0] is 35, stores the length in params[12], then
     * hits what overlaps the bar box. Skipped during an active dash and while params[11] is
     * negative.
     */
    private void tryPathMove()
    {
        if ((isActive() && isDashing())) return;

        if (params[11] >= 0)
        {
            int offX = 0;
            int offY = 0;
            int step = 0;
            int rangeLimit = params[9];

            params[12] = 0;

            // Each point is tested before stepping, so a blocker at the origin gives length 0;
            // params[9] of 24 with no blocker tests 0, 8 and 16 and gives 24.
            while (step < rangeLimit)
            {
                int tx = posX + (offX << 8);
                int ty = posY + (offY << 8);

                boolean blocked = false;

                // stop the bar at the first blocking object along its path
                for (int w = 0; w < GameWorld.objectCount; w++)
                {
                    Actor check = GameWorld.objects[w];
                    if (check != null && check.kind == 100 && check.params[0] == 35)
                    {
                        check.updateBounds( 3);

                        if (GameWorld.contains( tx, ty, check.bounds))
                            blocked = true;
                    }
                }

                if (blocked)
                    break;

                // offX and offY are in pixels and are shifted by 8 into position units when
                // tested.
                if (isFacingDown())
                    if (!(hasFlag( 1)))
                        offX += 8;
                    else
                        offX -= 8;
                else if (isTypeNone())
                    offY += 8;

                params[12] += 8;

                step += 8;
            }

            int tx1 = posX;
            int ty1 = posY;
            int tx2 = posX + (offX << 8);
            int ty2 = posY + (offY << 8);

            bounds2 = GameWorld.ensureBox( bounds2);

            // The bar box is widened by 4 pixels on each side across its axis; with flag 1 the x
            // ends are swapped so entry 0 stays the smaller.
            int barHW = GLLib.toFixed( 4);

            if (isTypeNone())
            {
                bounds2[0] = tx1 - barHW;
                bounds2[1] = ty1;
                bounds2[2] = tx2 + barHW;
                bounds2[3] = ty2;
            }
            else
            {
                if (hasFlag( 1))
                {
                    bounds2[0] = tx2;
                    bounds2[2] = tx1;
                }
                else
                {
                    bounds2[0] = tx1;
                    bounds2[2] = tx2;
                }

                bounds2[1] = ty1 - barHW;
                bounds2[3] = ty2 + barHW;
            }

            if (bothCanCross( this, GameWorld.player))
            {
                // The player is hit when the boxes overlap, except while the player is in state 5
                // when params[10] is non-zero.
                if ((GameWorld.intersects( bounds2, GameWorld.player.bounds2) && (params[10] == 0 || GameWorld.player.state != 5)))
                    GameWorld.player.receiveHit( this, getDistanceLimit( GameWorld.player), 4);

                updateBounds( 3);

                // With params[10] set on a vertical bar, a player overlapping the actor's own box
                // spawns child 33 when getDirection2 is 2 and the player is left of it, or 197
                // when it is 6 and the player is right of it.
                if ((params[10] != 0 && GameWorld.intersects( bounds, GameWorld.player.bounds2)) && isTypeNone())
                {
                    if (GameWorld.player.getDirection2() == 2 && GameWorld.player.posX < posX)
                    {
                        if (spawnChild( 33, GameWorld.player.posX, GameWorld.player.posY))
                            updateChildFlags();
                    }
                    else if (GameWorld.player.getDirection2() == 6 && GameWorld.player.posX > posX)
                    {
                        if (spawnChild( 197, GameWorld.player.posX, GameWorld.player.posY))
                            updateChildFlags();
                    }
                }
            }

            // Only flying-type enemies that are not disabled and are crossable are hit, with their
            // offset from the actor passed to hitTarget.
            for (int j = 0; j < GameWorld.enemyCount; j++)
            {
                Actor enemy = GameWorld.enemies[j];

                if (!(isFlyingType( enemy.kind)))
                    continue;

                if (!(isDisabled( enemy)) && bothCanCross( this, enemy))
                {
                    enemy.updateBounds( 1);

                    if (GameWorld.intersects( bounds2, enemy.bounds2))
                        hitTarget( enemy, getDistanceLimit( enemy), 4, enemy.posX - posX, enemy.posY - posY, -1, false);
                }
            }
        }
    }

    /**
     * Per-tick driver of the bar actor: counts down the dash and cooling timers, picks the
     * sendState value from them, then in state 1 or 2 measures the bar and alternates dash and
     * cooling phases through params[11].
     */
    private void updateMovement()
    {
        if (isStunned()) return;

        clearChildFlags();

        if (params[6] > 0)
            params[6]--;

        if (params[8] > 0)
            params[8]--;

        // A negative params[11] means stopped: 4 for horizontal, 1 otherwise; non-passive actors
        // send 5 or 2 in the last 15 ticks of a dash, 4 or 1 earlier in it and 3 or 0 while
        // cooling.
        if (params[11] < 0)
        {
            if (isFacingDown())
                sendState( 4, -1);
            else
                sendState( 1, -1);
        }
        else
        {
            if (!(isPassive()))
            {
                if ((isDashing() && params[6] < 16))
                {
                    // Sound 16 plays on the final dash tick when hasPathTo(3) holds.
                    if ((params[6] == 1 && hasPathTo( 3)))
                        GameWorld.playSound( 16);

                    if (isFacingDown())
                        sendState( 5, -1);
                    else
                        sendState( 2, -1);
                }
                else
                {
                    if (isDashing())
                    {
                        if (isFacingDown())
                            sendState( 4, -1);
                        else
                            sendState( 1, -1);
                    }
                    else if (isCooling())
                    {
                        if (isFacingDown())
                            sendState( 3, -1);
                        else
                            sendState( 0, -1);
                    }
                }
            }
        }

        switch( state)
        {
            case 0:
            {
                // Finding the node at params[2] starts cooling and advances the phase before
                // setState6(2); without a node setState6(1) is called.
                bonus = findTemplate( params[2]);

                if (bonus != null)
                {
                    if (params[11] >= 0)
                    {
                        params[8] = params[7];
                        params[11]++;
                    }

                    bonus.computeSortKey();

                    setState6( 2);
                }
                else
                    setState6( 1);

                break;
            }

            case 1:
            {
                tryPathMove();

                // Phases alternate by parity: an even phase waits for the dash to end, then loads
                // cooling from params[7]; an odd phase waits for cooling to end, then loads the
                // dash from params[5]. With params[5] 30 and params[7] 60 this gives 30-tick
                // dashes between 60-tick rests.
                if (params[11] >= 0)
                {
                    if ((params[11] % 2 == 0 && !(isDashing())))
                    {
                        params[8] = params[7];
                        params[11]++;
                    }
                    else if ((params[11] % 2 != 0 && !(isCooling())))
                    {
                        params[6] = params[5];
                        params[11]++;
                    }
                }

                break;
            }

            case 2:
            {
                tryPathMove();
                // Same cycle as state 1, with stepPath called at speed params[1].
                stepPath( params[1], GLLib.frameTime);

                if (params[11] >= 0)
                {
                    if ((params[11] % 2 == 0 && !(isDashing())))
                    {
                        params[8] = params[7];
                        params[11]++;
                    }
                    else if ((params[11] % 2 != 0 && !(isCooling())))
                    {
                        params[6] = params[5];
                        params[11]++;
                    }
                }

                break;
            }
        }
    }

    /**
     * Claims GameWorld.cameraOwner while the focus point is inside bounds and no other actor holds
     * it, then sets camera limits from the box edges chosen by params[1].
     */
    private void updateCameraFocus()
    {
        // The focus point is the player, the player's attackTarget in state 67, or in scroll mode
        // 6 the screen centre (camera plus 200, 120), which also needs the origin inside bounds.
        boolean camVisible = GameWorld.contains( GameWorld.player.posX, GameWorld.player.posY, bounds);

        if (GameWorld.player.state == 67)
            camVisible = GameWorld.contains( GameWorld.player.attackTarget.posX, GameWorld.player.attackTarget.posY, bounds);

        if (GameWorld.scrollMode == 6)
        {
            camVisible = GameWorld.contains( 0, 0, bounds);
            camVisible = camVisible ? GameWorld.contains( (GameWorld.cameraX + 200) << 8, (GameWorld.cameraY + 120) << 8, bounds) : false;
        }

        if ((camVisible && (GameWorld.cameraOwner == null || GameWorld.cameraOwner == this)))
        {
            if (GameWorld.clampsToPlayer())
            {
                // The bottom edge is pulled up to the player's next position plus 60 pixels when
                // that value is smaller than bounds[3]; this writes bounds itself, so the change
                // persists.
                int playerBot = GameWorld.player.posY + GameWorld.player.velY + GLLib.toFixed( 60);

                if (playerBot <= bounds[3])
                    bounds[3] = playerBot;
            }

            GameWorld.cameraOwner = this;

            // each bit of params[1] enables one edge of the camera limit
            if ((params[1] & 1) != 0)
                GameWorld.cameraLimits[0] = bounds[0] >> 8;
            else
                GameWorld.cameraLimits[0] = 0;

            if ((params[1] & 2) != 0)
                GameWorld.cameraLimits[1] = bounds[1] >> 8;
            else
                GameWorld.cameraLimits[1] = 0;

            // Right and bottom limits subtract the 400 by 240 screen size so the far screen edge
            // meets the box; bounds[2] at pixel 800 gives a limit of 400.
            if ((params[1] & 4) != 0)
                GameWorld.cameraLimits[2] = (bounds[2] >> 8) - 400;
            else
                GameWorld.cameraLimits[2] = 0;

            if ((params[1] & 8) != 0)
                GameWorld.cameraLimits[3] = (bounds[3] >> 8) - 240;
            else
                GameWorld.cameraLimits[3] = 0;
        }
        else
        {
            // Only the owner releases the camera and clears the limits.
            if (GameWorld.cameraOwner == this)
            {
                GameWorld.cameraOwner = null;
                GameWorld.clearLimits( GameWorld.cameraLimits);
            }
        }
    }

    /**
     * While canAct and its box overlaps the view with no other owner, takes GameWorld.boundsOwner
     * and writes its position into one side of PlayerActor.mapBounds chosen by params[0]: 0 left,
     * 1 right, 2 top, 3 bottom, each only while the player is on the matching side of the actor.
     */
    private void updateTouchBounds()
    {
        if (canAct())
        {
            if ((GameWorld.intersects( bounds, GameWorld.viewBounds) && (GameWorld.boundsOwner == null || GameWorld.boundsOwner == this)))
            {
                GameWorld.boundsOwner = this;

                PlayerActor.resetBounds();

                if ((params[0] == 0 && GameWorld.player.posX >= posX))
                {
                    PlayerActor.mapBounds[0] = posX >> 8;
                    // x edges are clamped between levelBounds[7] and levelBounds[2], y edges
                    // between levelBounds[9] and levelBounds[3].
                    PlayerActor.mapBounds[0] = GameWorld.clamp( PlayerActor.mapBounds[0], GameWorld.levelBounds[7], GameWorld.levelBounds[2]);
                }
                else if ((params[0] == 1 && GameWorld.player.posX <= posX))
                {
                    PlayerActor.mapBounds[2] = posX >> 8;
                    PlayerActor.mapBounds[2] = GameWorld.clamp( PlayerActor.mapBounds[2], GameWorld.levelBounds[7], GameWorld.levelBounds[2]);
                }
                else if ((params[0] == 2 && GameWorld.player.posY >= posY))
                {
                    PlayerActor.mapBounds[1] = posY >> 8;
                    PlayerActor.mapBounds[1] = GameWorld.clamp( PlayerActor.mapBounds[1], GameWorld.levelBounds[9], GameWorld.levelBounds[3]);
                }
                else if ((params[0] == 3 && GameWorld.player.posY <= posY))
                {
                    PlayerActor.mapBounds[3] = posY >> 8;
                    PlayerActor.mapBounds[3] = GameWorld.clamp( PlayerActor.mapBounds[3], GameWorld.levelBounds[9], GameWorld.levelBounds[3]);
                }
            }
            else
            {
                // Leaving the view calls PlayerActor.resetTarget only if this actor held the slot.
                if (GameWorld.boundsOwner == this)
                    PlayerActor.resetTarget();
            }
        }
    }
}
