/*
 * Per-frame behaviour and drawing for a game object. updateFollow moves a marker sprite onto the
 * player's current target, either stepping through per-cell offsets kept in the shared static
 * cellFlags table or following the target's path values. updateAi first counts down cooldown
 * timers held in params, picks a target, and may switch to a template move or a grab. It then runs
 * one step of an integer state machine (chase, lunge, melee, grab and struggle, leap, death) and
 * ends with updateMovement2. drawLayer draws a tiled or parallax layer clipped to the 400x240
 * screen. Most working values live in fixed params slots.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor {
    /**
     * Added to the facing angle in state 0 for actors whose typeId is below 10000, before
     * Game.wrapAngle wraps it.
     */
    static int clockOffset;
    /**
     * Static, so every Actor shares one table; state 0 of updateFollow rebuilds it, and params[0]
     * indexes into it.
     */
    private static int[] cellFlags;
    /**
     * Static owner of spawned actors; in state 16, actors with typeId of 10000 or more remove
     * themselves from it.
     */
    static Actor master;
    int  posX, posY, velX, velY, screenX, screenY;
    /**
     * prevState is read in states 3 and 7 to decide which state to return to.
     */
    int  state, prevState;
    int kind;
    private int heightOffset;
    int[] params;
    int[] attackBounds, bounds2;
    /**
     * Palette index passed to sprite.setPalette; the params[29] countdown in updateAi switches it
     * between 1, 2 and params[6].
     */
    private int variant1;
    /**
     * Copied from the target in state 18 and decremented once in state 16.
     */
    int cooldown3;
    /**
     * Values below 10000 get the clockOffset and cost lookup in state 0; values of 10000 or more
     * are removed from master when they die.
     */
    int typeId;
    /**
     * Template node from findTemplate; in state 21 it supplies the destination, the script id and
     * the speed.
     */
    public SearchNode bonus;
    Sprite sprite;
    ScriptRunner effect2;
    /**
     * Destination set by setPathPoint; null means state 2 chases target3 directly instead of
     * heading for a point.
     */
    SearchNode pathNode;
    Actor target3;
    /**
     * Four-element box that drawLayer's mode 2 tests against Game.viewBounds.
     */
    int[] bounds = new int[4];

    /**
     * Runs once per frame for the follow marker: state 0 places the sprite on Game.player.target4,
     * and state 1 keeps it attached. A target carrying flag 65536 is dropped from the player at
     * once, before any other work.
     */
    private void updateFollow() {
      target3 = Game.player.target4;
      if (target3 != null && target3.hasFlag(65536)) {
          Game.player.target4 = null;
          return;
      }
      // Flag 16 is cleared every frame and set again below whenever the marker should not run; the
      // state switch is then skipped.
      clearFlags(16);
      if ((Game.scriptRunner != null && Game.scriptRunner.isRunning() && Game.autoPlay) ||
              target3 == null || Game.player.state == 17 || Game.player.state == 18) {
          addFlags(16);
          return;
      }
      switch (state) {
          case 0:
              if ((target3 = Game.player.target4) != null) {
                  if (sprite == null) {
                      sprite = new Sprite(Game.spriteTable[8], 0, 0);
                  }
                  if (isLandType(target3.kind)) {
                      // Table length is the default flags plus one cell per counted slot. For
                      // example, 4 defaults and 3 cells give 7 entries, the last three set to 0.
                      int cells = Game.countCells(Game.slotCount(Game.player.getSlotIndex()));
                      cellFlags = new int[GameTables.defaultFlags.length + cells];
                      int baseLen = GameTables.defaultFlags.length;
                      for (int k = 0; k < baseLen; k++)
                          cellFlags[k] = GameTables.defaultFlags[k];
                      for (int k = 0; k < cells; k++)
                          cellFlags[baseLen + k] = 0;
                      sendState(3, -1);
                      params[0] = 0;
                      if (target3 != null) {
                          posX = target3.posX;
                          posY = target3.posY;
                          // The extra frame variant is used only for kind 1 targets in states 24
                          // or 25.
                          boolean extra = (target3.kind == 1
                                  && (target3.state == 24 || target3.state == 25));
                          // Only when the target has a frame is the offset from
                          // lookupPair(cellFlags[params[0]]), scaled by GLLib.P, added to the
                          // target's position.
                          if (target3.buildFrame(extra) != null) {
                              int idx = cellFlags[params[0]];
                              int[] p = lookupPair(idx);
                              posX += GLLib.P(p[0]);
                              posY += GLLib.P(p[1]);
                          }
                          // The offset is stored relative to the target so that state 1 can follow
                          // the target as it moves.
                          params[1] = posX - target3.posX;
                          params[2] = posY - target3.posY;
                      }
                  } else {
                      // Types other than land types use sequence 5 and take the target's path
                      // values as the position.
                      sprite.sendSequence(5, 1);
                      posX = target3.getPathCount(0);
                      posY = target3.getPathSum(0);
                  }
                  // The follow state is reached only when a target exists; otherwise state 0 is
                  // retried on the next frame.
                  state = 1;
              }
              break;
          case 1:
              PlayerActor p2 = Game.player;
              if (isLandType(target3.kind)) {
                  // cellFlags is static and may have been rebuilt shorter by another actor, so an
                  // out-of-range index is wrapped back to 0.
                  if (params[0] > cellFlags.length - 1)
                      params[0] = 0;
                  int flag = cellFlags[params[0]];
                  // The current cell flag is passed to the player; any non-zero value also plays
                  // effect 64 at level 100.
                  p2.retryCount = flag;
                  if (flag != 0)
                      Game.playEffect(64, 100);
                  Actor member2 = Game.player.target4;
                  if (member2.hasFlag(65536)) {
                      Game.player.target4 = null;
                  } else {
                      posX = member2.posX + params[1];
                      posY = member2.posY + params[2];
                      // While the player is in state 38 and the target is neither in state 5 nor
                      // in state 50, the marker only keeps its stored offset and does not step
                      // through cells.
                      if (Game.player.state == 38 && member2.state != 5 && member2.state != 50) {
                      } else {
                          int curX = member2.posX;
                          int curY = member2.posY;
                          int[] cf = cellFlags;
                          boolean xd = (member2.kind == 1
                                  && (member2.state == 24 || member2.state == 25));
                          int cellLen = cf.length;
                          if (member2.buildFrame(xd) != null) {
                              int idx = cf[params[0]];
                              int[] p = lookupPair(idx);
                              curX += GLLib.P(p[0]);
                              curY += GLLib.P(p[1]);
                          }
                          // Kind 41 moves at 2048, others at 1024. When moveDirect returns true,
                          // the index moves on to the next cell.
                          if (moveDirect(curX, curY, (member2.kind == 41 ? 2048 : 1024))) {
                              int cellIdx = params[0];
                              // Steps the index cyclically until testBit accepts the cell against
                              // the target's params[16]; kind 41 accepts the next cell. With 5
                              // cells and index 4, index 0 is checked first.
                              do {
                                  cellIdx++;
                                  if (cellIdx >= cellLen)
                                      cellIdx = 0;
                              } while (member2.kind != 41
                                      && !testBit(cf[cellIdx], member2.params[16]));
                              params[0] = cellIdx;
                          }
                          // The offset is recomputed after moving, so the next frame starts from
                          // where the marker actually is.
                          params[1] = posX - member2.posX;
                          params[2] = posY - member2.posY;
                      }
                  }
                  // A zero flag selects state 4 and any other flag state 3, so the marker shows
                  // whether the current cell is flagged.
                  if (flag == 0) {
                      sendState(4, -1);
                  } else {
                      sendState(3, -1);
                  }
              } else {
                  // Types other than land types always report 3 to the player.
                  p2.retryCount = 3;
                  int cellX;
                  // In the second group, cellX climbs by one toward 8 on every third GLLib.wV tick
                  // while the player is in state 38. Otherwise it settles at 4: from 7 it goes to
                  // 6, then 5, then 4.
                  if (Game.player.isSecondGroup()) {
                      if (Game.player.state == 38) {
                          if (GLLib.wV % 3 == 0 && (cellX = getCellX() + 1) <= 8)
                              sendState(cellX, 1);
                      } else if (getCellX() <= 5) {
                          if (getCellX() != 4) {
                              sendState(4, 1);
                          }
                      } else if ((cellX = getCellX() - 1) >= 5) {
                          sendState(cellX, 1);
                      }
                  } else if (sprite.isFinished()) {
                      cellX = getCellX() + 1;
                      if (cellX > 8) {
                          state = 0;
                      } else {
                          sendState(cellX, 1);
                      }
                  }
                  posX = target3.getPathCount(0);
                  posY = target3.getPathSum(0);
              }
              break;
      }
  }

    /**
     * True only in state 2, the direct chase.
     */
    private boolean isChasing() {
        return state == 2;
    }

    /**
     * Facings 0, 1 and 7 put the player one pixel below this actor, and facings 2 to 6 one pixel
     * above; any other value leaves the player where it is.
     */
    private void nudgePlayer() {
        // Nudge player 1px based on facing direction
        switch (params[5]) {
            case 0:
            case 1:
            case 7:
                Game.player.posY = posY + 1; Game.player.posX = posX; break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Game.player.posY = posY - 1; Game.player.posX = posX; break;
        }
    }

    /**
     * All of this runs only when updateBehavior returns false; otherwise nothing here, including
     * movement, happens this frame.
     */
    private void updateAi() {
        if (!updateBehavior()) {
            clearChildFlags();
            // In mode 5 the target is looked up by the id in params[32], falling back to the
            // player; other modes ask Game.pickTarget.
            if (Game.modeOf(Game.mode) == 5) {
                target3 = Game.findActorById(params[32]);
                if (target3 == null)
                    target3 = Game.player;
            } else {
                target3 = Game.pickTarget(this);
            }
            attackFirstEnemy();
            // Cooldowns stop at 0. Slot 15 gates the lunge, 16 the grab, 17 the leap, 20 state 3
            // and 34 state 22; for example, 192 written to params[15] blocks lunging for 192
            // calls.
            if (params[12] > 0) params[12]--;
            if (params[14] > 0) params[14]--;
            if (params[15] > 0) params[15]--;
            if (params[16] > 0) params[16]--;
            if (params[20] > 0) params[20]--;
            if (params[17] > 0) params[17]--;
            if(params[34]>0){
                params[34]--;
            }
            // Palette timer: after each decrement, values of 3 or more use palette 1 and values
            // from 0 to 2 use palette 2. When it drops below 0, params[6] is restored, and the
            // timer then stays idle.
            if (params[29] >= 0) {
                params[29]--;
                if (params[29] < 0)
                    variant1 = params[6];
                else if (params[29] < 3)
                    variant1 = 2;
                else
                    variant1 = 1;
            }
            // Template moves may start in any state except 0, 3, 7, 15, 16, 17, 21 and 22.
            boolean canSpawn = state != 3 && state != 16 && state != 17
                    && state != 0 && state != 15 && state != 21
                    && state != 22 && state != 7;
            if (canSpawn) {
                SearchNode node = findTemplate(params[33]);
                if (node != null && node.type == 1) {
                    bonus = node;
                    if (bonus != null)
                        bonus.activate();
                    setState3(21);
                }
            }
            // Start a grab when the player is close and this actor is weakened
            if (params[16] <= 0 && target3 == Game.player && canInteract(this, target3)
                    && Game.player.params[4] > 0 && !Game.player.isChestState()
                    && params[1] <= (params[2] / 3)
                    && !isDisabled(this)
                    && state != 16 && state != 17 && state != 0 && state != 3
                    && state != 18 && state != 19 && state != 20 && state != 7
                    && (state < 10 || state > 14)) {
                // params[1] must be at most a third of params[2]; for example, 30 out of 90
                // qualifies. State 0 sets both slots to the same cost.
                setState3(10);
            }
            switch (state) {
                case 0:
                    // Initial state: sets the facing and the cost, starts any script once
                    // (params[4] becomes -1 so it never restarts), then moves to state 1.
                    int facing = Game.facingAngle(this);
                    if (typeId < 10000) {
                        facing = Game.wrapAngle(facing + clockOffset, 9);
                        if (!Game.isPaused()) {
                            int cost = lookupCost(this, facing, 0);
                            params[1] = cost;
                            params[2] = cost;
                        }
                    }
                    params[3] = facing;
                    if (params[4] > 0) {
                        effect2 = new ScriptRunner();
                        effect2.start(ScriptRunner.indexOfTrack(params[4]));
                        effect2.resume();
                        params[4] = -1;
                    }
                    setState3(1);
                    break;
                case 1:
                    if (updateFollow2() && Game.player.params[4] > 0) {
                        pathNode = null;
                        // Chance in percent of a repeated lunge in state 6. Each repeat takes 30
                        // off, so the chances run 70, 40, 10 and then stop.
                        params[31] = 70;
                        setState3(2);
                    }
                    break;
                case 2:
                    boolean done;
                    // Direct chase of target3. Several transitions can be set in one frame, and
                    // the last setState3 call wins. For example, a failed move with params[17] at
                    // 0 still ends in state 18.
                    if (pathNode == null && Game.player.state != 127) {
                        alignTo(target3);
                        done = moveCollide(target3.posX, target3.posY, setTimerForState());
                        // At 48 or less a path point is set on the target. A lunge needs a
                        // distance from 80 to 112; a leap needs 64 to 128 and params[1] at most
                        // two thirds of params[2], for example 60 of 90.
                        if (Game.distanceBetween(target3, this) <= 48) {
                            setPathPoint(target3.posX, target3.posY);
                        } else if (params[15] <= 0 && target3 == Game.player
                                && canInteract(this, target3)
                                && !Game.player.isChestState()
                                && Game.inRange(Game.distanceBetween(target3, this), 80, 112)) {
                            setState3(4);
                        } else if (params[17] <= 0 && target3 == Game.player
                                && !Game.player.isChestState() && Game.player.state != 24
                                && Game.player.params[4] > 0
                                && params[1] <= (params[2] << 1) / 3
                                && Game.inRange(Game.distanceBetween(target3, this), 64, 128)) {
                            setState3(18);
                        }
                        if (done || params[17] > 0) break;
                        setState3(18);
                    } else {
                        // Heading for pathNode: a blocked move with the leap cooldown expired
                        // leaps, and getting within 31 strikes if canInteract allows it.
                        if (pathNode != null) {
                            updateAngle5(pathNode.x, pathNode.y);
                            done = moveCollide(pathNode.x, pathNode.y, setTimerForState());
                            int a = Game.distanceBetweenPoints(pathNode.x, pathNode.y, posX, posY);
                            if (!done && params[17] <= 0) {
                                setState3(18);
                            } else if (a < 31) {
                                if (canInteract(this, target3)) {
                                    setState3(8);
                                } else if (params[17] <= 0) {
                                    setState3(18);
                                }
                            }
                        } else {
                            setState3(1);
                        }
                    }
                    break;
                case 3:
                    // When params[20] runs out the actor returns to its previous state. Lunge
                    // states 5 and 6 return to 1 with a 192 lunge cooldown, and state 7 returns to
                    // 1.
                    if (params[20] <= 0) {
                        saveTarget();
                        if (prevState == 5 || prevState == 6) {
                            setState3(1);
                            params[15] = 192;
                        } else if (prevState == 7) {
                            setState3(1);
                        } else {
                            setState3(prevState);
                        }
                    }
                    break;
                case 4:
                    // After the wind-up animation, the lunge aims only at the player: the point is
                    // fixed at the player's current position and the actor turns toward it.
                    if (sprite.isFinished() && target3 != null && target3 == Game.player) {
                        setPathPoint(target3.posX, target3.posY);
                        updateAngle5(pathNode.x, pathNode.y);
                        setState3(5);
                    }
                    break;
                case 5:
                    restoreScreenPos();
                    updateAngle5(posX + velX, posY + velY);
                    // A true result from tryMove ends the lunge, with velocity zeroed and a 192
                    // cooldown. Otherwise the lunge turns into the strike once the point is within
                    // 31 or has been cleared.
                    if (tryMove()) {
                        stopMovement();
                        velY = velX = 0;
                        setState3(1);
                        params[15] = 192;
                    } else if (pathNode == null
                            || Game.distanceBetweenPoints(pathNode.x, pathNode.y, posX, posY) <= 31) {
                        setState3(6);
                    }
                    break;
                case 6:
                    // When the animation ends, a repeat lunge needs params[30] equal to 1 and a
                    // roll from GLLib.A(1, 100) no higher than params[31].
                    if (sprite.isFinished()) {
                        if (updateFollow2()) {
                            if (params[30] == 1 && params[31] > 0
                                    && GLLib.A(1, 100) <= params[31]) {
                                params[31] -= 30;
                                setState3(4);
                                updateAngle5(target3.posX, target3.posY);
                            } else {
                                setState3(1);
                            }
                        }
                    } else {
                        // While the animation plays, any non-empty attack box restarts both
                        // cooldowns. The damage itself also needs a distance of 62 or less and
                        // canReach, and a hit clears params[30].
                        updateBounds(2);
                        if (!Game.isEmptyBounds(attackBounds)) {
                            if (Game.distanceBetween(this, target3) <= 62
                                    && canReach(this, target3)) {
                                attackWith(target3, computeDamage(), 16, 0, 0, 8);
                                params[30] = 0;
                            }
                            params[12] = 16;
                            params[15] = 192;
                        }
                    }
                    break;
                case 7:
                    // After the state 7 animation, the actor goes back to its previous state,
                    // except that lunge states 5 and 6 go back to 1.
                    if (sprite.isFinished()) {
                        if (prevState == 5 || prevState == 6) {
                            setState3(1);
                        } else {
                            setState3(prevState);
                        }
                    }
                    break;
                case 8:
                    // Melee needs a non-empty attack box, a distance of 31 or less and
                    // canInteract. Kind 39 targets also play sound 23.
                    updateBounds(2);
                    if (!Game.isEmptyBounds(attackBounds) && Game.distanceBetween(this, target3) <= 31
                            && canInteract(this, target3)) {
                        if (target3.kind == 39)
                            Game.playSound(23);
                        if (target3 == Game.player && Game.player.isHittable()
                                || target3 != Game.player && !isDisabled(target3)) {
                            int dmg = computeDamage();
                            attackWith(target3, dmg, 8, 0, 0, 8);
                            // The class bonus result is fed back into this actor through
                            // tickState. If that brings params[1] to 0 or below, the break skips
                            // the finishing step this frame.
                            int nudge = Game.player.applyClassBonusA(dmg);
                            if (target3 == Game.player && nudge > 0) {
                                tickState(nudge, -1, true);
                                if (params[1] <= 0)
                                    break;
                            }
                        }
                    }
                    if (sprite.isFinished()) {
                        params[12] = 16;
                        setState3(9);
                    }
                    break;
                case 9:
                    if (updateFollow2()) {
                        setState3(1);
                    }
                    break;
                case 10:
                    // Grab wind-up: the conditions are checked again once the animation ends, and
                    // if any has lapsed the actor returns to state 1.
                    if (sprite.isFinished()) {
                        if (target3 != null && target3 == Game.player
                                && canInteract(this, target3)
                                && Game.player.params[4] > 0 && !Game.player.isChestState()) {
                            setState3(11);
                        } else {
                            setState3(1);
                        }
                    }
                    break;
                case 11:
                    alignTo(target3);
                    computeVelocity(target3.posX, target3.posY);
                    restoreScreenPos();
                    updateAngle5(posX + velX, posY + velY);
                    // Dash toward the player: a true result from tryMove aborts with a 240 grab
                    // cooldown. Sharing a position key with a reachable target latches the player
                    // onto this actor and holds it in state 127; failing the checks falls back to
                    // state 6.
                    if (tryMove()) {
                        stopMovement();
                        velY = velX = 0;
                        setState3(1);
                        params[16] = 240;
                    } else if (sharesPositionKey(Game.player) && canReach(this, target3)) {
                        if (target3 != null && target3 == Game.player
                                && Game.player.params[4] > 0
                                && canInteract(this, target3)
                                && !Game.player.isChestState()) {
                            Game.player.posX = posX;
                            Game.player.posY = posY;
                            nudgePlayer();
                            setState3(12);
                            Game.player.setDirectionNoSync(params[5]);
                            Game.player.setState(127);
                        } else {
                            setState3(6);
                        }
                        Game.player.clearVelocity();
                    }
                    break;
                case 12:
                    // Sets the struggle window to 80 frames with no presses counted, and moves the
                    // player to state 128.
                    if (sprite.isFinished()) {
                        setState3(13);
                        params[19] = 80;
                        params[18] = 0;
                        Game.player.setDirectionNoSync(params[5]);
                        Game.player.setState(128);
                    }
                    break;
                // Struggle: if the player's params[4] is already 0 or less, rollSkill runs and the
                // grab ends.
                case 13:
                    if (Game.player.params[4] <= 0) {
                        ((Actor)Game.player).rollSkill(0);
                        setState3(14);
                        break;
                    }
                    // Starting from 80, the timeout branch runs on the 80th call, when params[19]
                    // reaches 0. Presses of key 16416 count only during the first 79 calls, and
                    // each press is consumed.
                    params[19]--;
                    if (params[19] > 0 && params[18] < 4) {
                        moveAndFinish(127, centerX(Game.player.bounds), Game.player.bounds[1]);
                        if (Game.isKeyPressed(16416)) {
                            params[18]++;
                            Game.clearKey(16416);
                            Game.playSound(23);
                        }
                    }
                    // Four presses free the player in state 131 and apply both cooldowns.
                    if (params[18] >= 4) {
                        Game.player.setDirectionNoSync(params[5]);
                        Game.player.setState(131);
                        nudgePlayer();
                        setState3(1);
                        params[12] = 16;
                        params[16] = 240;
                        params[18] = 0;
                    } else if (params[19] <= 0) {
                        int dmg = computeDamage();
                        Game.player.setDirectionNoSync(params[5]);
                        if (Game.player.params[4] <= dmg) {
                            Game.player.setState(130);
                            ((Actor)Game.player).rollSkill(0);
                            setState3(14);
                        } else {
                            attackWith(target3, dmg, 8, 0, 0, 8);
                            Game.player.setState(131);
                            setState3(1);
                            params[12] = 16;
                        }
                        nudgePlayer();
                        params[16] = 240;
                    }
                    break;
                case 14:
                    if (sprite.isFinished()) {
                        setState3(1);
                    }
                    break;
                case 15:
                    if (sprite.isFinished()) {
                        alignTo(target3);
                        setState3(1);
                    }
                    break;
                case 16:
                    // params[11] is cleared after a successful transferTo, so the transfer happens
                    // at most once.
                    if (params[11] >= 0 && transferTo(params[11], true)) {
                        params[11] = -1;
                    }
                    // When the death animation ends, the actor is unregistered and moves to state
                    // 17.
                    if (sprite.isFinished()) {
                        Game.unregisterActor(this);
                        if (master != null && typeId >= 10000) {
                            master.removeSpawn(this);
                        }
                        cooldown3--;
                        setState3(17);
                    }
                    break;
                case 17:
                    // params[13] frames after death the actor is released and destroyed.
                    if (--params[13] <= 0) {
                        releaseActor(this);
                        destroy();
                    }
                    break;
                case 18:
                    if (sprite.isFinished()) {
                        // Before the leap, copies cooldown3 and flag 512 from target3, then turns
                        // toward pathNode.
                        cooldown3 = target3.cooldown3;
                        if (target3.hasFlag(512)) {
                            addFlags(512);
                        } else {
                            clearFlags(512);
                        }
                        updateAngle5(pathNode.x, pathNode.y);
                        setState3(19);
                    }
                    break;
                case 19:
                    // Moves along the curve through the three points in params[21] to params[26],
                    // from step params[27] up to and including params[28]. Running 0 to 10 takes
                    // 11 calls, and the last call passes the full GLLib.xd fraction. The result
                    // comes back in GLLib.xf and GLLib.xg.
                    if (params[27] <= params[28]) {
                        GLLib.b(Game.pointX(params[21]), Game.pointY(params[22]), Game.pointX(params[23]), Game.pointY(params[24]), Game.pointX(params[25]), Game.pointY(params[26]), (params[27] * GLLib.xd) / params[28]);
                        screenX = GLLib.xf;
                        screenY = GLLib.xg;
                        drawBackground2();
                        params[27]++;
                    } else {
                        setState3(20);
                    }
                    break;
                case 20:
                    if (sprite.isFinished()) {
                        if (updateFollow2()) {
                            setState3(1);
                        }
                    } else {
                        // Leap landing: the hit needs the attack box to overlap the target's
                        // bounds2 rather than a distance check, and it sets the leap cooldown to
                        // 192.
                        updateBounds(2);
                        if (!Game.isEmptyBounds(attackBounds) && target3 != null
                                && !Game.isEmptyBounds(target3.bounds2)) {
                            if (Game.boundsOverlap(attackBounds, target3.bounds2)) {
                                attackWith(target3, computeDamage(), 16, 0, 0, 8);
                            }
                            params[12] = 16;
                            params[17] = 192;
                        }
                    }
                    break;
                case 21:
                    // Template move: the template speed is shifted left 8, so 3 becomes 768.
                    // Without a template, setTimerForState supplies the speed.
                    int speed = setTimerForState();
                    if (bonus != null) {
                        updateAngle5(bonus.x, bonus.y);
                        params[4] = bonus.scriptId;
                        speed = bonus.speed << 8;
                    }
                    // When stepPath returns 1, the template script starts once, the template id is
                    // cleared and a new target is picked.
                    if (stepPath(speed, GLLib.wS) == 1) {
                        if (params[4] > 0) {
                            effect2 = new ScriptRunner();
                            effect2.start(ScriptRunner.indexOfTrack(params[4]));
                            effect2.resume();
                            params[4] = -1;
                            updateBehavior();
                        }
                        params[33] = -1;
                        setState3(1);
                        target3 = Game.pickTarget(this);
                    }
                    break;
                case 22:
                    // Waits for params[34] to run out, then activates the template and starts the
                    // move.
                    if (params[34] <= 0) {
                        if (bonus != null) {
                            bonus.activate();
                        }
                        setState3(21);
                    }
                    break;
            }
            // Runs after every state, including states that changed state this frame.
            updateMovement2();
        }
    }

    /**
     * Layer drawing: params[2] and params[3] offset the layer from the screen position, params[4]
     * and params[5] give its size, params[6] picks the mode, and params[7] and params[8] hold the
     * scroll offsets.
     */
    private void drawLayer() {
        if (sprite != null) {
            SpriteSheet sheet = sprite.getSheet();
            int anim = sprite.getAnimation();
            int tileW = sheet.frameWidth(sheet.frameOf(anim, 0));
            int tileH = sheet.frameHeight(sheet.frameOf(anim, 0));
            // One extra tile covers any partial tile: a width of 100 with 32-pixel tiles gives 4
            // columns.
            int cols = params[4] / tileW + 1;
            int rows = params[5] / tileH + 1;
            int left = screenX + params[2];
            int top = screenY + params[3];
            int clipW = params[4];
            int clipH = params[5];
            // Clip drawing to the part of the layer inside the 400x240 screen
            int clipX;
            // A layer starting at x -20 with width 100 is clipped to width 80 from x 0; one
            // starting at 350 is cut to 50 by the right edge.
            if (left < 0) {
                clipW += left;
                clipX = 0;
            } else {
                clipX = left;
            }
            if (clipX + clipW > 400) {
                clipW = 400 - clipX;
            }
            int clipY;
            if (top < 0) {
                clipH += top;
                clipY = 0;
            } else {
                clipY = top;
            }
            // The height is clipped the same way against 240 before the clip is set.
            GLLib.d(clipX, clipY, clipW, clipY + clipH > 240 ? 240 - clipY : clipH);
            switch (params[6]) {
                case 0:
                    {
                        // Scroll the tiles at half the camera speed
                        if (Game.prevCameraX != Game.cameraX || Game.prevCameraY != Game.cameraY) {
                            params[7] += (Game.cameraX - Game.prevCameraX) / 2;
                            // The modulo keeps the offset within one tile either way, and the
                            // loops start at -1 so that negative offsets still cover the left and
                            // top edges.
                            params[7] %= tileW;
                            params[8] += (Game.cameraY - Game.prevCameraY) / 2;
                            params[8] %= tileH;
                        }
                        int originX = left + params[7];
                        int originY = top + params[8];
                        for (int col = -1; col <= cols; col++) {
                            for (int row = -1; row <= rows; row++) {
                                sprite.setPalette(variant1);
                                sprite.setPosition(col * tileW + originX, row * tileH + originY - heightOffset);
                                sprite.draw();
                            }
                        }
                        break;
                    }
                case 1:
                    // Mode 1 draws a fixed grid from the layer corner with no scrolling.
                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {
                            sprite.setPalette(variant1);
                            sprite.setPosition(col * tileW + left, row * tileH + top - heightOffset);
                            sprite.draw();
                        }
                    }
                    break;
                case 2:
                    {
                        // Follow the camera, limited to half the layer size
                        if ((Game.isVisible(bounds, Game.viewBounds) || params[7] != 0 || params[8] != 0)
                                && (Game.prevCameraX != Game.cameraX || Game.prevCameraY != Game.cameraY)) {
                            params[7] += Game.cameraX - Game.prevCameraX;
                            params[8] += Game.cameraY - Game.prevCameraY;
                            // With a width of 100, an offset of 60 is clamped to 50 and then drawn
                            // halved, a shift of 25. Updates happen only when the layer is visible
                            // or already offset.
                            if (params[7] >= params[4] / 2) {
                                params[7] = params[4] / 2;
                            } else if (params[7] <= -params[4] / 2) {
                                params[7] = -params[4] / 2;
                            }
                            if (params[8] >= params[5] / 2) {
                                params[8] = params[5] / 2;
                            } else if (params[8] <= -params[5] / 2) {
                                params[8] = -params[5] / 2;
                            }
                        }
                        int drawX = screenX + params[7] / 2;
                        int drawY = screenY + params[8] / 2;
                        sprite.setPalette(variant1);
                        sprite.setPosition(drawX, drawY - heightOffset);
                        sprite.draw();
                        break;
                    }
                case 3:
                    drawCustomLayer();
                    break;
                default:
                    break;
            }
            // Restores the full-screen clip so that later drawing is not limited to this layer.
            GLLib.d(0, 0, 400, 240);
        }
    }

    /**
     * Sums slotValue over slots 0 to 9.
     */
    private static int sumSlotValues() {
        int total = 0;
        for (int slot = 0; slot < 10; slot++) {
            total += slotValue(slot);
        }
        return total;
    }
}
