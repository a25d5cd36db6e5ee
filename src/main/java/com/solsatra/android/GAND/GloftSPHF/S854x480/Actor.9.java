/*
 * Runs per-tick behaviour for one actor through several state machines that all read and write the
 * int array params, where each routine gives the slots its own meaning. One routine makes a walker
 * that advances in fixed steps along its facing, spawns and wakes a linked copy, and hurts what it
 * overlaps. Another picks a target and fires projectiles at it, a third toggles a frame by key
 * while the player stands in its bounds, and a fourth counts how long a key is held. The static
 * adRegistry and adCount hold path nodes for routing, and bounceCount counts the walkers that are
 * live. Edge distances and edgeMask in GameCore are shared with every other actor.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
  /**
   * Path nodes are read up to adCount, and null entries are skipped, so slots may be left empty.
   */
  public static PathNode[] adRegistry = new PathNode[1000];
  public static int adCount = 0;
  static int moveFlag;
  /**
   * Incremented when a walker is spawned or woken, and decremented when a walker dies; state 9
   * wakes only while it is zero.
   */
  public static int bounceCount;
  private static int attackFlag;

  // ---- Instance fields ----
  int[] params;
  int[] hitRect;
  int[] hitBox;
  int[] altBounds;
  int[] bounds = new int[4];

  int state;
  int flags;
  int posX;               // World X (fixed-point)
  int posY;               // World Y (fixed-point)
  int drawX;              // Screen draw X
  int drawY;              // Screen draw Y
  int kind;

  MapSoundRenderer animator;
  MapSoundRenderer altSprite;

  int uniqueId;
  Actor parent;
  PathNode waypoint;
  Actor target;
  ScriptPlayer effect;
  Actor attached;
  Actor partner;

  // ── Target methods ────────────────────────────────────────────────

  private boolean shouldChase() {
    // Returns true at once when params[14] is positive and the actor is not on team four. Failing
    // that, a set moveFlag decides, through the GameCore chase checks or else testFlag. Otherwise
    // it needs testFlag and no clear line to target, and only this last branch reads target's
    // position.
    Actor t = target;
    return ((params[14] > 0 ? 1 : 0) != 0) && !isTeamFour()
        ? true
        : hasMoveFlag() && !isTeamFour()
        ? (!GameCore.isChaseSuppressed() && !GameCore.isChaseBlocked())
                ? true
                : testFlag(posX, posY)
            : (
                testFlag(posX, posY) && !isLineClear(posX, posY, t.posX, t.posY, 0)) ;
  }

  private boolean isBoosted() {
    return params[24] > 0;
  }

  private boolean hasNearbyLink() {
    // Only level kinds 0, 2, 4, 5, 6, 7, 8 and 10 can report a link; any other kind returns false
    // without scanning.
    if (GameCore.getLevelKind(GameCore.currentLevel) == 0 ||
        GameCore.getLevelKind(GameCore.currentLevel) == 6 ||
        GameCore.getLevelKind(GameCore.currentLevel) == 7 ||
        GameCore.getLevelKind(GameCore.currentLevel) == 2 ||
        GameCore.getLevelKind(GameCore.currentLevel) == 4 ||
        GameCore.getLevelKind(GameCore.currentLevel) == 5 ||
        GameCore.getLevelKind(GameCore.currentLevel) == 10 ||
        GameCore.getLevelKind(GameCore.currentLevel) == 8) {
      for (int i = 0; i < adCount; i++) {
        PathNode nd = adRegistry[i];
        if (nd != null && nd.type == 2 && target.hasClearPath(target.posX, target.posY, nd.x, nd.y)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isReadyToAttack() {
    return !hasBlockingFlag() && params[8] == 2;
  }

  private int updateHealthTier() {
    // Track health percentage thresholds (75%, 50%, 25%, 0%)
    int hp = params[2];
    int tier = -1;
    // Only one tier changes per call. With params[4]=100, hp falling straight from 100 to 10
    // reports tier 0 (19=75) on the first call and tier 1 (19=50) on the next. Tier 2 comes on the
    // third call, since 10<25 is tested before hp<=0.
    if (hp < (params[4] * 3) / 4 && params[19] > 75) { params[19] = 75; tier = 0; }
    else if (hp < (params[4] << 1) / 4 && params[19] > 50) { params[19] = 50; tier = 1; }
    else if (hp < params[4] / 4 && params[19] > 25) { params[19] = 25; tier = 2; }
    else if (hp <= 0 && params[19] > 0) { params[19] = 0; tier = 3; }
    return tier;
  }

  private void findRouteTarget() {
    int i;
    // First pass: a type 6 node that the target can see hands over its parentX node, or else its
    // parentY node, if this actor can reach that node directly.
    for (i = 0; i < adCount; i++) {
      PathNode nd = adRegistry[i];
      if (nd != null && nd.type == 6 && target.hasClearPath(target.posX, target.posY, nd.x, nd.y)) {
        // When parentX is set but unreachable, parentY on the same node is not tried, because of
        // the else-if.
        if (nd.parentX != -1) {
          PathNode nd2 = findAdById(nd.parentX);
          if (hasClearPath(posX, posY, nd2.x, nd2.y)) {
            waypoint = nd2;
            nd2.hScore = 1;
            return;
          }
        } else if (nd.parentY != -1) {
          PathNode nd2 = findAdById(nd.parentY);
          if (hasClearPath(posX, posY, nd2.x, nd2.y)) {
            waypoint = nd2;
            nd2.hScore = 2;
            return;
          }
        }
      }
    }
    // Second pass: finds the node nearest the target among those the target can see. A distance of
    // 0 doubles as "none found yet".
    int nearestType2Dist = 0;
    PathNode nearestType2 = null;
    for (i = 0; i < adCount; i++) {
      PathNode nd = adRegistry[i];
      if (nd == null) {
        continue;
      }
      // Level kind 6 with alternate nodes enabled searches type 5 nodes; every other case searches
      // type 2.
      if (
        (GameCore.getLevelKind(GameCore.currentLevel) == 6 && GameCore.useAltNodes())
            ? nd.type == 5
            : nd.type == 2
      ) {
        if (target.hasClearPath(target.posX, target.posY, nd.x, nd.y)) {
          if (nearestType2Dist == 0) {
            nearestType2Dist = GameCore.distance(target.posX, target.posY, nd.x, nd.y);
            nearestType2 = nd;
          } else {
            int dd = GameCore.distance(target.posX, target.posY, nd.x, nd.y);
            if (dd < nearestType2Dist) {
              nearestType2Dist = dd;
              nearestType2 = nd;
            }
          }
        }
      }
    }
    // When no node is visible, waypoint keeps its old value.
    if (nearestType2 != null) {
      nearestType2.hScore = -1;
      int fPathDist = 0;
      PathNode cur = nearestType2;
      // Walks the parentX chain back from the node until this actor has a clear path, summing hop
      // lengths. A null link marks that direction -1 (no route).
      while (!hasClearPath(posX, posY, cur.x, cur.y)) {
        int px = cur.x;
        int py = cur.y;
        cur = findAdById(cur.parentX);
        if (cur == null) {
          fPathDist = -1;
          break;
        } else {
          fPathDist += GameCore.distance(px, py, cur.x, cur.y);
        }
      }
      int bPathDist = 0;
      PathNode curB = nearestType2;
      // Same walk along the parentY chain; if the start node is already reachable, both sums stay
      // 0.
      while (!hasClearPath(posX, posY, curB.x, curB.y)) {
        int px = curB.x;
        int py = curB.y;
        curB = findAdById(curB.parentY);
        if (curB == null) {
          bPathDist = -1;
          break;
        } else {
          bPathDist += GameCore.distance(px, py, curB.x, curB.y);
        }
      }
      // Picks the shorter chain, and ties go to parentX. For example, 300 forward and 200 backward
      // choose curB with hScore 2. hScore 1 or 2 records which chain was taken, overwriting the -1
      // set above.
      if (fPathDist == -1 && bPathDist == -1) { waypoint = null; }
      else if (fPathDist != -1 && bPathDist == -1) { cur.hScore = 1; waypoint = cur; }
      else if (fPathDist == -1 && bPathDist != -1 || fPathDist > bPathDist) { curB.hScore = 2; waypoint = curB; }
      else { cur.hScore = 1; waypoint = cur; }
    }
  }

  private boolean isOffScreen() {
    // Distances to the player are converted from fixed point to pixels before they are compared.
    int x = GLLib.fixedToInt(GLLib.abs(posX - GameCore.player.posX));
    int y = GLLib.fixedToInt(GLLib.abs(posY - GameCore.player.posY));
    // When the player lacks flag 512, the actor counts as off screen whatever the distance.
    boolean out = !GameCore.player.hasFlag(512);
    // Facings 0 and 4 allow 360 pixels vertically and 720 horizontally, while 2 and 6 swap the
    // axes; other facings rely on the flag alone.
    switch (params[1]) {
      case 0: case 4:
        out = out | (y > 360) | (x > 720);
        break;
      case 2: case 6:
        out = out | (x > 360) | (y > 720);
        break;
    }
    return out;
  }

  private boolean isModeZero() { return params[3] == 0; }
  private boolean isModeOne() { return params[3] == 1; }
  private boolean isModeTwo() { return params[3] == 2; }
  private boolean isModeThree() { return params[3] == 3; }

  private void attackEnemies() {
    int flag;
    // Sets this actor's hit mode before hitRect is read; an empty rect means no damage at all this
    // tick.
    setHitMode(0);
    if (GameCore.isEmptyRect(hitRect) ||
        ((isModeOne() || isModeThree()) && GameCore.player.isProtected())) {
      return;
    }
    GameCore.player.setHitMode(0);
    if (shareFlags(this, GameCore.player) && GameCore.rectsOverlap(hitRect, GameCore.player.hitRect)) {
      // Mode 2 deals 1000 to the player; every other mode deals 9999.
      flag = isModeTwo() ? 1000 : 9999;
      attack(GameCore.player, flag, 24, 0, 0, -1);
      // Flag 16 is added only when the player is not invincible and params[4] is at or below zero
      // after the hit.
      if (!GameCore.playerInvincible && GameCore.player.params[4] <= 0) {
        GameCore.player.addFlag(16);
      }
      if (GameCore.player.isSpecialActive()) {
        GameCore.player.setSpecialActive(false);
      }
    }
    if (GameCore.ally != null) {
      GameCore.ally.setHitMode(1);
      // The ally is tested against its hitBox under hit mode 1, unlike the hitRect used for the
      // player and other actors.
      if (shareFlags(this, GameCore.ally) && GameCore.rectsOverlap(hitRect, GameCore.ally.hitBox)) {
        GameCore.ally.applyDamage(9999, 17, -1);
        GameCore.ally.addFlag(16);
        GameCore.onAllyHit();
      }
    }
    int idx = 0;
    while (idx < GameCore.actorCount) {
      Actor other = GameCore.actors[idx++];
      if (other != null &&
          other != this &&
          ((isMoveType(other.kind) || other.kind == 19) && !isDefunct(other))) {
        other.setHitMode(0);
        if (!GameCore.isEmptyRect(other.hitRect) &&
            GameCore.rectsOverlap(hitRect, other.hitRect) &&
            shareFlags(this, other)) {
          // This one kind 19 variant damages this actor instead. With params[9]=100, each contact
          // takes 20 from params[8] and sets the params[10] timer to 32 ticks.
          if (other.kind == 19 && other.params[0] == 56 && other.params[1] == 45) {
            GameCore.playSound(29);
            params[8] -= params[9] / 5;
            params[10] = 32;
            // When params[8] is used up, states 1 and 2 record params[5]=2 so that state 3 ends
            // the walker, and state 3 goes straight to state 7.
            if (params[8] <= 0) {
              if (state == 1 || state == 2) {
                params[5] = 2;
              } else if (state == 3) {
                applyState(7);
              }
            }
            other.markDead();
            // The hitting object is consumed and a unit is spawned at this actor's position.
            spawnUnitWithVariant(posX, posY, -1, true, true, false, 2);
          } else {
            dispatchActionSimple(other, 9999, 24, 0, 0, -1, false);
            other.addFlag(16);
          }
        }
      }
    }
  }

  private void updateState() {
    int boundaryDist;
    int scrollAmt;
    // Frozen actors and actors in an active speech script skip the whole update, timers included.
    if (isFrozen()) {
      return;
    }
    if (updateSpeech()) {
      return;
    }
    setChildPassive();
    savePosition();

    // Distance past each screen edge; the smallest one per edge is kept
    boundaryDist = -1;
    switch (params[1]) {
      case 0:
        if (drawX < 0 || drawX > 854) {
          boundaryDist = -1;
        } else {
          boundaryDist = drawY - 480;
          if (GameCore.edgeDistNorth == 0 || GameCore.edgeDistNorth > boundaryDist) {
            GameCore.edgeDistNorth = boundaryDist;
          }
        }
        break;
      case 2:
        if (drawY < 0 || drawY > 480) {
          boundaryDist = -1;
        } else {
          boundaryDist = 0 - drawX;
          if (GameCore.edgeDistEast == 0 || GameCore.edgeDistEast > boundaryDist) {
            GameCore.edgeDistEast = boundaryDist;
          }
        }
        break;
      case 4:
        if (drawX < 0 || drawX > 854) {
          boundaryDist = -1;
        } else {
          boundaryDist = 0 - drawY;
          if (GameCore.edgeDistSouth == 0 || GameCore.edgeDistSouth > boundaryDist) {
            GameCore.edgeDistSouth = boundaryDist;
          }
        }
        break;
      case 6:
        if (drawY < 0 || drawY > 480) {
          boundaryDist = -1;
        } else {
          boundaryDist = drawX - 854;
          if (GameCore.edgeDistWest == 0 || GameCore.edgeDistWest > boundaryDist) {
            GameCore.edgeDistWest = boundaryDist;
          }
        }
        break;
    }

    // Each facing owns one bit of edgeMask: 0→1, 2→4, 4→16, 6→64.
    scrollAmt = -1;
    switch (params[1]) {
      case 0:
        scrollAmt = 1;
        break;
      case 2:
        scrollAmt = 4;
        break;
      case 4:
        scrollAmt = 16;
        break;
      case 6:
        scrollAmt = 64;
        break;
    }

    // A positive distance adds the bit. If hasBits reports the bit already set, or the mask is
    // empty, the mask becomes this bit alone; for example, mask 5 with facing 2 becomes 4.
    if (boundaryDist > 0) {
      if (GameCore.edgeMask != 0 && !hasBits(GameCore.edgeMask, scrollAmt)) {
        GameCore.edgeMask |= scrollAmt;
      } else {
        GameCore.edgeMask = scrollAmt;
      }
    }

    // Tick countdowns: params[4] is the fire cooldown, params[7] is set to 10 in state 11, and
    // params[10] is the hit timer set in attackEnemies. Each stops at 0.
    if (params[4] > 0) {
      params[4]--;
    }
    if (params[7] > 0) {
      params[7]--;
    }
    if (params[10] > 0) {
      params[10]--;
    }

    switch (state) {
      // Initial state: mode 1 appears 25600 fixed units above the player, mode 2 plays an intro,
      // mode 3 waits, and others start walking.
      case 0:
        if (isModeOne()) {
          posX = GameCore.player.posX;
          posY = GameCore.player.posY - 25600;
          applyState(10);
        } else if (isModeTwo()) {
          applyState(13);
        } else if (isModeThree()) {
          applyState(9);
        } else {
          applyState(1);
        }
        // params[2] names a script to play once; setting it to -1 stops a replay.
        if (params[2] > 0) {
          effect = new ScriptPlayer();
          effect.start(ScriptPlayer.indexOfScript(params[2]));
          effect.clearSkip();
          params[2] = -1;
          updateSpeech();
        }
        break;

      case 1:
        attackEnemies();
        if (animator.isFinished()) {
          // At the end of the step animation, non-mode-2 walkers either spawn their partner or
          // wake it.
          if (!isModeTwo()) {
            // params[6]==0 means no partner yet. Afterwards this actor stores -1, and the spawned
            // actor stores this uniqueId in its params[6], so that actor can wake its spawner
            // later.
            if (params[6] == 0) {
              short[] params2 = new short[10];
              params2[0] = 20;
              params2[1] = -1;
              params2[2] = (short) GLLib.fixedToInt(0);
              params2[3] = (short) GLLib.fixedToInt(0);
              params2[4] = 0;
              params2[8] = 0;
              params2[6] = 20;
              params2[5] = 0;
              params2[9] = 0;
              params2[7] = (short)params[1];
              // Slot 7 of the spawn template carries this actor's facing.
              Actor spawned = spawnFromTemplate(20, params2);
              if (spawned != null) {
                bounceCount++;
                spawned.params[6] = uniqueId;
                spawned.addFlag(4);
                params[6] = -1;
                int tx = 0;
                int ty = 0;
                // The partner is placed ahead along the facing, and it is made invisible for
                // facings 2 and 6.
                switch (params[1]) {
                  case 0:
                    spawned.setVisible(true);
                    ty = posY - 57600;
                    tx = posX + 32000;
                    break;
                  case 2:
                    spawned.setVisible(false);
                    tx = posX + 64000;
                    ty = posY;
                    break;
                  case 4:
                    spawned.setVisible(true);
                    ty = posY + 57600;
                    tx = posX + 32000;
                    break;
                  case 6:
                    spawned.setVisible(false);
                    tx = posX - 64000;
                    ty = posY;
                    break;
                }
                spawned.posX = tx;
                spawned.posY = ty;
                // A partner that starts in range of its target goes to state 8 and sets this
                // walker's params[5]=1, so this walker parks in state 9.
                if (spawned.isInRangeOfTarget()) {
                  params[5] = 1;
                  spawned.applyState(8);
                } else {
                  spawned.applyState(1);
                }
              }
            } else {
              // The tracked actor is woken only if it is idling in state 9.
              Actor findTrackedById = findTrackedById(params[6]);
              if (findTrackedById != null && findTrackedById.state == 9) {
                findTrackedById.applyState(1);
              }
            }
          }
          applyState(2);
        }
        break;

      case 2:
        attackEnemies();
        if (animator.isFinished()) {
          applyState(3);
        }
        break;

      case 3:
        attackEnemies();
        if (animator.isFinished()) {
          if (isModeTwo()) {
            if (params[5] == 2) {
              markDead();
            } else {
              applyState(9);
            }
          } else {
            // At the end of the third step, the walker moves its body forward: 115200 fixed units
            // vertically or 128000 horizontally.
            switch (params[1]) {
              case 0:
                posY -= 115200;
                break;
              case 2:
                posX += 128000;
                break;
              case 4:
                posY += 115200;
                break;
              case 6:
                posX -= 128000;
                break;
            }
            // params[5] chooses the next step: 1 parks, 2 dies and frees a bounceCount slot, and
            // otherwise the walker attacks when in range or keeps walking.
            if (params[5] == 1) {
              applyState(9);
            } else if (params[5] == 2) {
              markDead();
              bounceCount--;
            } else if (isInRangeOfTarget()) {
              Actor findTrackedById2 = findTrackedById(params[6]);
              if (findTrackedById2 != null) {
                findTrackedById2.params[5] = 1;
              }
              applyState(8);
            } else {
              applyState(1);
            }
          }
        }
        break;

      case 4:
        setHitMode(2);
        // The projectile is released only on animation frame 6 and is linked back to this actor as
        // its parent.
        if (getFrameIndex() == 6) {
          GameCore.playSound(60);
          Actor newEntityFull = GameCore.spawnProjectile(7, findNearestTarget(), altBounds[0], altBounds[1], getDisplayMode(), posX, posY, false, 0, flags | 512, GameCore.player);
          if (newEntityFull != null) {
            newEntityFull.parent = this;
          }
        }
        if (animator.isFinished()) {
          // A 32-tick cooldown runs in state 6 before state 5 checks the screen again.
          params[4] = 32;
          applyState(6);
        }
        break;

      case 5:
        if (isOffScreen()) {
          applyState(1);
        } else {
          applyState(4);
        }
        break;

      case 6:
        if (isOffScreen()) {
          // An actor that goes off screen while to the right of the player is hidden before it
          // resumes walking.
          if (posX > GameCore.player.posX) {
            setVisible(false);
          }
          applyState(1);
        } else {
          if ((params[4] <= 0 ? 1 : 0) != 0) {
            applyState(5);
          }
        }
        break;

      case 7:
        if (animator.isFinished()) {
          // Only mode 0 frees a bounceCount slot on death.
          markDead();
          if (isModeZero()) {
            bounceCount--;
          }
        }
        break;

      case 8:
        if (animator.isFinished()) {
          applyState(4);
        }
        break;

      case 9:
        if (!isModeTwo() && !isModeThree()) {
          // A parked walker in modes 0 or 1 resumes only when no walker is active, taking the slot
          // itself.
          if (bounceCount == 0) {
            bounceCount++;
            applyState(1);
          }
        }
        break;

      case 10:
        // Damage starts at frame 7 of the swoop, and the sound is tied to frame 7.
        if (getFrameIndex() >= 7) {
          if (getFrameIndex() == 7) {
            GameCore.playSound(27);
          }
          attackEnemies();
        }
        if (animator.isFinished()) {
          applyState(11);
        }
        break;

      case 11:
        if (animator.isFinished()) {
          if (isModeThree()) {
            applyState(9);
          } else {
            // params[5]==3 ends the cycle; otherwise state 12 snaps the actor back above the
            // player and the swoop repeats.
            params[7] = 10;
            if (params[5] == 3) {
              markDead();
            } else {
              applyState(12);
            }
          }
        }
        break;

      case 12:
        posX = GameCore.player.posX;
        posY = GameCore.player.posY - 25600;
        applyState(10);
        break;

      case 13:
        // Attaches a companion 30720 fixed units above the actor each tick while the intro
        // animation plays.
        if (spawnCompanion(201, posX, posY - 30720)) {
          attachChild();
        }
        GameCore.triggerEffect(8, 8, 4);
        if (animator.isFinished()) {
          applyState(1);
        }
        break;
    }

    // The final hitRect is registered after the state has run, then the route is updated.
    setHitMode(0);
    GameCore.registerHitRect(hitRect);
    updateRoute();
  }

  private void updateCarry() {
    // Reacts only while the player shares flags with this actor and stands inside bounds;
    // otherwise the child is set passive.
    if (shareFlags(this, GameCore.player) && GameCore.containsPoint(GameCore.player.posX, GameCore.player.posY, bounds)) {
      // params[6] selects both the key bit and the move id (params[6]+111). The move follows the
      // player's next position and the top of the player's bounds.
      int key = GameCore.keyMask(1 << params[6]);
      tryMove(params[6] + 111, GameCore.player.posX + GameCore.player.deltaX, GameCore.player.bounds[1] + GameCore.player.deltaY);
      if (attached != null) {
        attached.addFlag(8192);
      }
      if (GameCore.isKeyPressed(key)) {
        // Each press toggles the layer between params[0] and params[1].
        if (getLayerIndex() == params[0]) {
          setFrame(params[1], -1);
        } else {
          setFrame(params[0], -1);
        }
        // params[7] is not cleared, so its script replays on every toggle.
        if (params[7] > 0) {
          effect = new ScriptPlayer();
          effect.start(ScriptPlayer.indexOfScript(params[7]));
          effect.clearSkip();
          updateSpeech();
        }
        GameCore.resetInput();
        GameCore.playSound(14);
      }
    } else {
      setChildPassive();
    }
  }

  // ── Static API ────────────────────────────────────────────────────

  public static boolean isLocked() { return attackFlag == 1; }

  public static void resetMoveFlag() { moveFlag = 0; }

  private static boolean hasMoveFlag() { return moveFlag > 0; }

  public static void clampMoveFlag() {
    if (hasMoveFlag()) {
      if (moveFlag < 0) {
        moveFlag = 0;
      }
    }
  }

  private boolean isModeOneAlt() { return params[3] == 1; }

  private boolean isModeTwoAlt() { return params[3] == 2; }

  private boolean isModeThreeAlt() { return params[3] == 3; }

  private boolean hasBit1() { return hasBits(params[9], 1); }

  private boolean hasBit2() { return hasBits(params[9], 2); }

  private boolean hasBit4() { return hasBits(params[9], 4); }

  private void resetMode() {
    // Mode values outside 0 to 3 leave the frame unchanged.
    switch (params[3]) {
      case 0:
        stepAlongPath(5, -1, 0);
        break;
      case 1:
        stepAlongPath(16, -1, 0);
        break;
      case 2:
        setFrame(23, -1);
        break;
      case 3:
        setFrame(26, -1);
        break;
    }
  }

  // ── AI & Update ───────────────────────────────────────────────────

  private void updateAi() {
    // A nearby attack is tried before the state runs on every tick.
    if (canAttack()) {
      attackNearby();
    }
    switch (state) {
      case 0:
        if (isModeTwoAlt()) {
          // Modes 2 and 3 build their overlay sprite once, on entry.
          altSprite = getOrCreateFrame(GameCore.spriteSets[34], altSprite, 6, -1);
        } else if (isModeThreeAlt()) {
          altSprite = getOrCreateFrame(GameCore.spriteSets[13], altSprite, 1, -1);
        }
        setState2(1);
        break;

      case 1:
        // Bit 1 of params[9] targets the nearest move-type actor; without it, only the player is
        // watched. Modes 2 and 3 use a range of 180 and the others 252.
        if (hasBit1()) {
          int dist = isModeTwoAlt() || isModeThreeAlt()
              ? 180 : 252;
          for (int i = 0; i < GameCore.actorCount; i++) {
            Actor other = GameCore.actors[i];
            if (isMoveType(other.kind) && !isDefunct(other)) {
              int d = GameCore.actorDistance(this, other);
              if (d < dist) {
                target = other;
                dist = d;
              }
            }
          }
          // target is not cleared before the scan, so a target left from an earlier chase also
          // leads to state 2.
          if (target != null) {
            setState2(2);
          }
        } else {
          int dist = isModeTwoAlt() || isModeThreeAlt()
              ? 180 : 252;
          if (GameCore.actorDistance(this, GameCore.player) <= dist) {
            target = GameCore.player;
            setState2(2);
          }
        }
        break;

      case 2:
        int chaseDist = 252;
        if (isModeTwoAlt() || isModeThreeAlt()) {
          chaseDist = 180;
        }
        {
          // params[4] is the chase budget, spent one per tick, and running out moves to state 3.
          // The player target needs only checkReachable(0), while other targets must stay within
          // chaseDist.
          int target_ticks = --params[4];
          if (target_ticks < 0) {
            setState2(3);
          } else if (target != null
              && !isDefunct(target)
              && (target != GameCore.player || checkReachable(0))
              && (target == GameCore.player || GameCore.actorDistance(this, target) <= chaseDist)) {
            // Modes 0 and 1 turn toward the target and fire; the facing is re-applied only when
            // the angle index changes.
            boolean modeZero = params[3] == 0;
            if (modeZero || isModeOneAlt()) {
              {
                Actor tgt = target;
                if (tgt != null) {
                  int tx = tgt.posX;
                  int ty = tgt.posY;
                  int dx = tx - posX;
                  int dy = ty - posY;
                  int angle = angleIndex(dx, dy);
                  if (params[2] != angle) {
                    params[2] = angle;
                    setState2(state);
                  }
                }
              }
              setHitMode(2);
              if (!GameCore.isEmptyRect(altBounds)) {
                int tt = findNearestTarget();
                // Projectile kind depends on mode and target: mode 1 uses 5 against the player and
                // 4 otherwise, mode 0 uses 16 and 13. One is fired on each tick this branch runs
                // with a non-empty altBounds.
                int fg = target == GameCore.player
                    ? (isModeOneAlt() ? 5 : 16)
                    : (isModeOneAlt() ? 4 : 13);
                // An unreachable player clears the alert before the shot.
                if (!checkReachable(3)) {
                  GameCore.setAlert(false);
                }
                GameCore.spawnProjectile(fg, tt, altBounds[0], altBounds[1], getDisplayMode(), posX, posY, false, 0, flags, target);
              }
            } else {
              // Modes 2 and 3 affect every move-type actor within 180: mode 3 sets itself as their
              // partner, and mode 2 hits them for 30.
              if (hasBit1()) {
                for (int i = 0; i < GameCore.actorCount; i++) {
                  Actor other = GameCore.actors[i];
                  if (isMoveType(other.kind) && !isDefunct(other) && GameCore.actorDistance(this, other) < 180) {
                    if (isModeThreeAlt()) {
                      other.partner = this;
                    } else if (isModeTwoAlt()) {
                      attack(other, 30, 22, 0, 0, -1);
                    }
                  }
                }
              }
            }
          } else {
            setState2(1);
          }
        }
        break;

      case 3:
        // params[6] counts down the rest period before the actor looks for a target again.
        int navTimer = --params[6];
        if (navTimer < 0) {
          setState2(1);
        }
        break;

      case 4:
        // Retries the attach each tick until it succeeds, then stores -1 so it is not tried again.
        if (params[8] > 0) {
          if (attachTo(params[8], true)) {
            params[8] = -1;
          }
        }
        break;
    }
  }

  private void updateTimers() {
    // Away from the animation index in params[1], an animation with no loops left is held on its
    // last frame.
    boolean atTargetIndex = params[1] == animator.getCurrentIndex();
    if (!atTargetIndex) {
      if (animator.getLoopsLeft() < 0) {
        animator.seekFrame(animator.getFrameCount() - 1);
      }
    } else {
      setChildPassive();
      setHitMode(1);
      // The player rides while inside hitBox; the waypoint is looked up once from params[8] and
      // then reused.
      if (GameCore.containsPoint(GameCore.player.posX, GameCore.player.posY, hitBox)) {
        GameCore.player.setRider(this, true);
        if (waypoint == null) {
          waypoint = findAdById(params[8]);
        }
        // params[10] accumulates held time in GLLib.frameTime units; a fresh press starts it from
        // 0.
        if (params[10] == 0 && GameCore.isKeyPressed(16416)) {
          params[10] += GLLib.frameTime;
        }
        if (GameCore.isKeyDown(16416) && params[10] > 0) {
          params[10] += GLLib.frameTime;
          if (spawnCompanion(152, waypoint.x, waypoint.y)) {
            attachChild();
          }
          // With params[11] at 0, the limit is 10000, so at 50 per tick the hold takes about 200
          // ticks.
          int limit = params[11] > 0 ? params[11] : 10000;
          if (params[10] >= limit) {
            // On completion, the timer is pinned at 10000, the map index switches, and the player
            // is released. The actor then attaches to params[7], and params[9]==1 counts the item
            // as collected.
            params[10] = 10000;
            animator.setMapIndex(params[2], 1);
            setChildPassive();
            GameCore.player.setRider(this, false);
            GameCore.resetInput();
            attachTo(params[7], false);
            if (params[9] == 1) {
              GameCore.collectedCount++;
            }
            GameCore.playSound(14);
          }
        } else {
          // On release, the held time drains by the same step without going below 0, and the
          // companion marker stays shown.
          params[10] -= GLLib.frameTime;
          if (params[10] < 0) {
            params[10] = 0;
          }
          if (spawnCompanion(152, waypoint.x, waypoint.y)) {
            attachChild();
            if (attached != null) {
              attached.addFlag(8192);
            }
          }
        }
      } else if (GameCore.player.rider == this) {
        // Leaving the hitBox while still the rider resets the hold timer and dismounts the player.
        params[10] = 0;
        GameCore.player.setRider(this, false);
      }
    }
  }

}
