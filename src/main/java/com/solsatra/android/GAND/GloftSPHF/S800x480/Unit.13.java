/*
 * Runs per-frame state machines for several kinds of map unit, each driven by the int state field
 * and tuned by the params array. One kind is an entry zone that moves the player onto a linked
 * node when tapped. Others are a spawner that emits kind-11 units in up to four directions, and a
 * mover that follows a chain of PathNode targets and flies along curves between them. A controller
 * feeds queued or wave-grouped units onto the map, either near the player or at target nodes
 * sorted by distance. Static fields are shared by every instance: tickTimers counts down
 * bannerTimer and alertLevel, leader, spawnList and grid hold the controller's units, and
 * allocateId hands out ids from maxScore after resetIds.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit
{
  int state;
  int prevState;
  Sprite2 sprite;
  int kind;
  int posX;
  int posY;
  int screenX;
  int screenY;
  int flags;
  /**
   * Slot meanings depend on which state machine runs: params[3] is a direction bit mask in think2
   * but a path speed in updateMovement3.
   */
  int[] params;
  /**
   * Area that handleEntry tests against the player's position.
   */
  int[] bounds = new int[4];
  public PathNode activeEffect;
  Effect effect3;
  Unit leader2;
  int[] bounds2;
  /**
   * Compared with a target's bounds2 through matchesAny before think2 hits that target.
   */
  int[] attackMask;
  int cooldown2;
  /**
   * Shared by all units; updateBehavior2 sets it to 64 after each unit it places.
   */
  static int cooldown;
  int groupId;
  /**
   * Controller whose params the wave and spawn-limit logic reads, so it must be set before
   * updateBehavior2 reaches state 2; state 3 clears it.
   */
  static Unit leader;
  /**
   * One row of units per wave, selected by leader.params[14] when hasLevel2 is true.
   */
  private static Unit[][] grid;
  /**
   * Fixed table of 1000 slots, of which only the first nodeCount entries are scanned.
   */
  public static PathNode[] nodeSlots = new PathNode[1000];
  public static int nodeCount = 0;
  private static int bannerTimer;
  /**
   * Shared across units, so a single hit from think2 blocks every unit's player attack until
   * tickTimers brings it back to zero.
   */
  private static int alertLevel;
  /**
   * The three flash and cursor points are the curve controls for updateMovement3's flight states;
   * dragStartX is the current step and dragStartY the total number of steps.
   */
  private static int flashX1;
  private static int flashY1;
  private static int flashX2;
  private static int flashY2;
  private static int cursorX;
  private static int cursorY;
  private static int dragStartX;
  private static int dragStartY;
  private static Unit[] spawnList;
  /**
   * Only the first queueSize entries of spawnList are scanned, and null entries are skipped.
   */
  private static int queueSize;
  private static int[] statsBuffer;
  private static int activationDepth;
  private static int maxScore;
  
  /**
   * Two-step trigger: entering bounds arms it and shows prompt 4, then a ready tap teleports the
   * player to the node given by params[2]. Leaving bounds re-arms it. State stays 1 after a tap,
   * so each further ready tap while the player is inside repeats the jump.
   */
  private void handleEntry()
  {
    if (GameWorld.isPointInside(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
        if (state == 0) {
            GameWorld.player.setState(75);
            GameWorld.showPrompt(4);
            state = 1;
            // A positive params[4] selects an effect track to play on arming.
            if (this.params[4] > 0) {
                effect3 = new Effect();
                effect3.startTrack(Effect.indexOfTrack(params[4]));
                effect3.resume();
                updatePath();
            }
        } else if (state == 1 && (GameWorld.isTapReady())) {
            // The node lookup is done once and then cached in activeEffect.
            if (activeEffect == null) {
                activeEffect = findItemById(params[2]);
            }

            GameWorld.player.activeEffect = activeEffect;
            GameWorld.player.setState(76);
            GameWorld.player.posX = activeEffect.x;
            GameWorld.player.posY = activeEffect.y;

            // Tile 12 gives flag 512 with cooldown 70; any other tile clears the flag and sets 20.
            if (GameWorld.player.updateTile() == 12) {
                GameWorld.player.addFlags(512);
                GameWorld.player.cooldown2 = 70;
            } else {
                GameWorld.player.clearFlags(512);
                GameWorld.player.cooldown2 = 20;
            }

            // Halving the 800x480 screen centres the node; positions are shifted right 8 bits to
            // get view coordinates.
            GameWorld.scrollTo((activeEffect.x >> 8) - 400, (activeEffect.y >> 8) - 240);
            GameWorld.viewX = -400;
            GameWorld.viewY = -240;
            
            // params[3] of -1 means there is no linked unit; otherwise the unit is looked up once
            // and cached.
            if (this.params[3] != -1 &&  leader2 == null) this.leader2 = GameWorld.getUnit(this.params[3]);
            
            if (leader2 != null){
            	if(GameWorld.activeScript != null) {
            		GameWorld.activeScript = null;
            		GameWorld.startScript(GameWorld.pendingScript);
            	}
                leader2.update(false);
                GameWorld.refreshView();
                GameWorld.scrollTo(GameWorld.cameraX, GameWorld.cameraY);
                GameWorld.refreshView();
            }

            // Checked again because leader2.update may have started a script after the earlier
            // check.
            if (GameWorld.activeScript != null) {
                GameWorld.activeScript = null;
                GameWorld.startScript(GameWorld.pendingScript);
            }
            GameWorld.hidePrompt(4);
            GameWorld.needRefresh = true;
        }
    } else {
        // Leaving the area resets the trigger, so the next entry shows the prompt again.
        state = 0;
    }
  }
  
  private static boolean isBusy2()
  {
    return bannerTimer > 0;
  }
  
  private boolean hasCountdown()
  {
    return params[2] > 0;
  }
  
  /**
   * Both timers stop at zero and never go negative.
   */
  public static void tickTimers()
  {
    if (bannerTimer > 0) bannerTimer -= 1;
    if (alertLevel > 0) alertLevel -= 1;
  }
  
  /**
   * Spawner: it hits the player when attackMask overlaps, records how far off-screen it lies for
   * the edge it is bound to, and in state 4 creates one kind-11 unit for each direction bit left
   * in params[3].
   */
  private void think2()
  {
    if (isFrozen()) return;
    if (updatePath()) return;
    // params[2] is the countdown that hasCountdown tests.
    if (params[2] > 0) { params[2] -= 1;  }
    boolean canAttack = alertLevel <= 0;
    if (canAttack)
    {
      updateRect(0);
      GameWorld.player.updateRect(1);
      if ((isHostile(this, GameWorld.player, true)) && (GameWorld.matchesAny(attackMask, GameWorld.player.bounds2)))
      {
    	  issueOrder(GameWorld.player, 300, 21, 0, 0, -1);
        alertLevel = params[4];
      }
    }
    // player2 is only checked once every fontSize*2 frames; for example, a fontSize of 10 means
    // every 20th frame.
    if ((GameWorld.player2 != null) && (GLLib.frameCount2 % (GameConfig.fontSize << 1) == 0))
    {
      updateRect(0);
      GameWorld.player2.updateRect(1);
      if ((isHostile(this, GameWorld.player2, true)) && (GameWorld.matchesAny(attackMask, GameWorld.player2.bounds2)))
      {
        GameWorld.player2.takeDamage(300, 21, -1);
      }
    }
    saveScreenPos();
    // distance by which this unit lies beyond the screen edge it is bound to
    int viewpointDelta;
    // Only the single bits 1, 16, 4 and 64 are handled; any combined mask gives -1. Each edge
    // keeps the smallest value reported, and 0 means unset. For example, with params[3] 1 and
    // screenY 530 the delta is 50.
    if (params[3] == 1)
    {
      if ((screenX < 0) || (screenX > 800)) {
        viewpointDelta = -1;
      } else {
        viewpointDelta = screenY - 480;
        if ((GameWorld.bottomEdge == 0) || (GameWorld.bottomEdge > viewpointDelta)) GameWorld.bottomEdge = viewpointDelta;
      }
    }
    else if (params[3] == 16)
    {
      if ((screenX < 0) || (screenX > 800)) {
        viewpointDelta = -1;
      } else {
        viewpointDelta = 0 - screenY;
        if ((GameWorld.topEdge == 0) || (GameWorld.topEdge > viewpointDelta)) GameWorld.topEdge = viewpointDelta;
      }
    }
    else if (params[3] == 4)
    {
      if ((screenY < 0) || (screenY > 480)) {
        viewpointDelta = -1;
      } else {
        viewpointDelta = 0 - screenX;
        if ((GameWorld.leftEdge == 0) || (GameWorld.leftEdge > viewpointDelta)) GameWorld.leftEdge = viewpointDelta;
      }
    }
    else if (params[3] == 64)
    {
      if ((screenY < 0) || (screenY > 480)) {
        viewpointDelta = -1;
      } else {
        viewpointDelta = screenX - 800;
        if ((GameWorld.rightEdge == 0) || (GameWorld.rightEdge > viewpointDelta)) GameWorld.rightEdge = viewpointDelta;
      }
    }
    else {
      viewpointDelta = -1;
    }
    if (viewpointDelta > 0)
    {
      // If the mask is empty or hasBit matches this direction, the mask is replaced by this
      // direction alone; otherwise the direction is ORed in.
      if ((GameWorld.edgeMask == 0) || (hasBit(GameWorld.edgeMask, params[3]))) {
        GameWorld.edgeMask = params[3];
      } else {
        GameWorld.edgeMask |= params[3];
      }
    }
    switch (state)
    {
    // A groupId other than -1 seeds params[5] and params[6] before spawning starts.
    case 0:
      if (groupId != -1)
      {
        params[5] = groupId;
        params[6] = groupId;
      }
      setPhase(4);
      break;
    case 2:
      if (!hasCountdown()) setPhase(4);
      break;
    case 3:
      if (!isBusy2()) setPhase(1);
      break;
    case 4:
      // Spawning waits for the countdown and for the shared banner timer.
      if ((!hasCountdown()) && (params[3] > 0) && (!isBusy2()))
      {
        Unit spawned = null;
        // The condition reads params[3] after each bit is cleared, so the loop stops once no
        // higher bits remain.
        for (int i = 0; params[3] >> i != 0; i++) {
          if ((params[3] >> i & 0x1) != 0)
          {
            int spawnX = 0;
            int spawnY = 0;
            int spawnDir = 0;
            switch (i)
            {
            // The tile 114 units ahead (29184 >> 8) is probed, and the spawn is placed 76 units
            // out (19456 >> 8). If the probe fails, nearestX gives the position and spawnDir stays
            // 0. Bits 0, 4 and 6 work the same way along their own axis and sign.
            case 2: 
              if (isWalkable(GameWorld.tileAt(posX + 29184 >> 8, posY >> 8)))
              {
                spawnX = posX + 19456;
                spawnY = posY;
                spawnDir = 4;
              }
              else
              {
                spawnX = nearestX(2);
                spawnY = posY;
              }
              break;
            case 4: 
              if (isWalkable(GameWorld.tileAt(posX >> 8, posY + 21504 >> 8)))
              {
                spawnX = posX;
                spawnY = posY + 14336;
                spawnDir = 16;
              }
              else
              {
                spawnX = posX;
                spawnY = nearestY(4);
              }
              break;
            case 6: 
              if (isWalkable(GameWorld.tileAt(posX - 29184 >> 8, posY >> 8)))
              {
                spawnX = posX - 19456;
                spawnY = posY;
                spawnDir = 64;
              }
              else
              {
                spawnX = nearestX(6);
                spawnY = posY;
              }
              break;
            case 0: 
              if (isWalkable(GameWorld.tileAt(posX >> 8, posY - 21504 >> 8)))
              {
                spawnX = posX;
                spawnY = posY - 14336;
                spawnDir = 1;
              }
              else
              {
                spawnX = posX;
                spawnY = nearestY(0);
              }
            }
            // The array becomes the new unit's initial params, with coordinates rounded from fixed
            // point by roundFixed.
            spawned = create(11, new short[] {11, -1, (short)GLLib.roundFixed(spawnX), (short)GLLib.roundFixed(spawnY), (short)params[0], (short)flags, (short)cooldown2, (short)params[1], (short)spawnDir, (short)params[4], (short)params[5], (short)params[7] });
            if (spawned != null)
            {
              // params[6] is handed to the first unit that is created, and the spawner's copy is
              // then set to -1.
              spawned.params[6] = params[6];
              params[6] = -1;
              // Units placed by the nearestX or nearestY fallback start in phase 1; directed ones
              // start in phase 2, with a countdown drawn near their params[1].
              if (spawnDir == 0)
              {
                cooldown2 += 1;
                spawned.setPhase(1);
              }
              else
              {
                spawned.setPhase(2);
                spawned.params[2] = GameWorld.randomInRange(spawned.params[1] - 2, spawned.params[1] + 1);
              }
            }
            // XOR with all ones inverts the bit, so this clears bit i; once no bits remain, flag 4
            // is dropped.
            params[3] &= (1 << i ^ 0xFFFFFFFF);
            if (params[3] == 0) clearFlags(4);
          }
        }
        // Only the result of the last create is tested here.
        if ((spawned != null) && (GameWorld.pendingCount < 499))
        {
          cooldown2 += 1;
          setPhase(1);
        }
      }
      break;
    }
  }
  
  private boolean isOnTarget()
  {
    return getAnimSet() == GameWorld.tileTypes[23];
  }
  
  /**
   * Mover state machine. States 4 and 5 follow the path toward activeEffect. The pairs 6→7→8,
   * 9→10→11 and 12→13→14 each play an animation, fly along a curve, then land and advance to the
   * next node. State 15 ends the level once its animation finishes.
   */
  private void updateMovement3()
  {
    if (isFrozen()) return;
    if (updatePath()) return;
    switch (state)
    {
    case 0: 
    {
    	activeEffect = findItemById(params[5]);
    	if(activeEffect != null){
	    	activeEffect.activate();
	    	// The default speed value used when activeEffect has no gScore in the path states.
	    	params[3] = 768;
	    	setStance(5);
        }
    	else 
    		setStance(1);
    	break;
    }
    case 1: 
      if (activeEffect != null) setStance(5);
      break;
    case 3: 
      if (sprite.isFinished()) setStance(prevState);
      break;
    case 4: 
    case 5: 
      // Only tiles 12 and 1 change the flag and cooldown; any other tile leaves them as they are.
      int tile = updateTile();
      if (tile == 12)
      {
        addFlags(512);
        cooldown2 = 70;
      }
      else if (tile == 1)
      {
        clearFlags(512);
        cooldown2 = 20;
      }
      int range = params[3];
      if (activeEffect != null) range = GLLib.toFixed(activeEffect.gScore);
      // With the default range of 768 the sum is 2268, so stance 5 is chosen; stance 4 needs a
      // range of -732 or less.
      if (range + 1500 <= 768) {
        setStance(4);
      } else {
        setStance(5);
      }
      // The result is also kept in params[6]. Results 2 and 4 take the node's fScore as the new
      // direction, 1 goes idle, and anything else steers toward the node.
      int pathResult = params[6] = followPath(range + 1500, GLLib.frameDelta);
      if ((pathResult == 2)
          || (pathResult == 4)) {
    	  if(activeEffect.fScore != -1){
	        params[2] = activeEffect.fScore;
	        setDirection(activeEffect.openIndex, -1, 0);
	      }
      }
      else if (pathResult == 1) setStance(1);
      else
      {
        int targetX = activeEffect.x;
        int targetY = activeEffect.y;
        int dir = directionOf(targetX - posX, targetY - posY);
        // The stance is reapplied only when the direction changes.
        if (params[2] != dir)
        {
          params[2] = dir;
          setStance(state);
        }
      }
      break;
    case 7: 
    case 10: 
    case 13: 
      // The step runs from 0 to dragStartY inclusive, with the curve parameter t = step *
      // curveScale / dragStartY. For example, with 10 steps t reaches curveScale on the eleventh
      // frame and the flight ends on the next frame. dragStartY must be nonzero.
      if (dragStartX <= dragStartY)
      {
        GLLib.interpolateCurve(GameWorld.tileToScreenX(flashX1),
        		GameWorld.tileToScreenY(flashY1), 
        		GameWorld.tileToScreenX(flashX2),
        		GameWorld.tileToScreenY(flashY2),
        		GameWorld.tileToScreenX(cursorX),
        		GameWorld.tileToScreenY(cursorY), 
        		dragStartX * GLLib.curveScale / dragStartY);
        // interpolateCurve leaves its result in GLLib.lightX and lightY.
        screenX = GLLib.lightX;
        screenY = GLLib.lightY;
        applyScreenPos();
        dragStartX += 1;
      }
      else
      {
        // Landing from state 7 sets flag 512 with cooldown 70, landing from state 10 clears it
        // with cooldown 20, and landing from state 13 leaves both alone.
        if (state == 7)
        {
          addFlags(512);
          cooldown2 = 70;
        }
        else if (state == 10)
        {
          clearFlags(512);
          cooldown2 = 20;
        }
        setStance(state + 1);
      }
      break;
    case 8: 
    case 11: 
    case 14: 
      if (sprite.isFinished())
      {
        setStance(1);
        if (activeEffect != null)
        {
          // Moves along the node chain through nextIndex; a missing next node leaves activeEffect
          // null.
          activeEffect = findItemById(activeEffect.nextIndex);
          if (activeEffect != null) activeEffect.activate();
        }
      }
      break;
    case 6: 
    case 9: 
    case 12: 
      if (sprite.isFinished()) setStance(state + 1);
      break;
    case 15: 
      if (sprite.isFinished()) GameWorld.endLevel();
      break;
    }
  }
  
  /**
   * Returns the current counter and then increments it, so ids are sequential starting from the
   * value set by resetIds.
   */
  public static int allocateId()
  {
    int i = maxScore;
    maxScore += 1;
    return i;
  }
  
  public static void resetIds()
  {
    activationDepth = 0;
    maxScore = 10000;
  }
  
  private static int countAlive()
  {
    int i = 0;
    for (int j = 0; j < queueSize; j++)
    {
      Unit unit = spawnList[j];
      if ((unit != null) && (!isDepleted(unit))) {
        i++;
      }
    }
    return i;
  }
  
  /**
   * Pairs each statsBuffer entry with the action id at the same index, so actionIds must be at
   * least as long as statsBuffer.
   */
  private static int weightedTotal()
  {
    int i = 0;
    for (int j = 0; j < statsBuffer.length; j++) {
      i += statsBuffer[j] * AnimationTables.actionIds[j];
    }
    return i;
  }
  
  /**
   * Selects wave mode, in which updateBehavior2 draws units from a grid row instead of spawnList.
   */
  private boolean hasLevel2()
  {
    return params[15] >= 2;
  }
  
  /**
   * Controller state machine: state 0 starts it, state 1 runs a periodic tick, state 2 keeps the
   * field stocked with units, and state 3 hands off to params[8] and removes itself.
   */
  private void updateBehavior2()
  {
    switch (state)
    {
    case 0: 
      activateFor(this);
      commitCost(2);
      GameWorld.showPrompt2(params[12]);
      break;
    case 1: 
      // params[5] counts down and reloads from params[6]; with params[6] at 30, commitCost(0) runs
      // once every 30 calls.
      params[5] -= 1;
      if (params[5] <= 0)
      {
        params[5] = params[6];
        int i = getSide() + params[1];
        params[0] = i;
        commitCost(0);
      }
      break;
    case 2: 
      boolean allDepleted = true;
      for (int j = 0; j < queueSize; j++)
      {
        Unit unit = spawnList[j];
        if ((unit != null) && (!isDepleted(unit)))
        {
          allDepleted = false;
          break;
        }
      }
      // Once every queued unit is depleted the controller finishes, choosing commitCost(3) or
      // commitCost(1) by params[2].
      if (allDepleted)
      {
        if (params[2] <= 0) commitCost(3); else commitCost(1);
        break;
      }
      if (hasLevel2()) {
        int wave = leader.params[14];
        boolean waveDepleted = true;
        for (int j = 0; j < grid[wave].length; j++)
        {
          Unit unit = grid[wave][j];
          if ((unit != null) && (!isDepleted(unit)))
          {
            waveDepleted = false;
            break;
          }
        }
        // After a wave empties, params[16] counts down first. Since it reloads at 32, each later
        // wave advance waits 33 calls. The index stops at the last row.
        if (waveDepleted)
        {
          params[16] -= 1;
          if (params[16] < 0)
          {
            params[14] += 1;
            if (params[14] >= grid.length) params[14] = (grid.length - 1);
            params[16] = 32;
          }
          else {
            return;
          }
        }
      }
      
      if (GLLib.frameCount2 % 5 == 0)
      {
        int activeCount = 0;
        for (int j = 0; j < GameWorld.unitCount; j++)
        {
          Unit unit = GameWorld.allUnits[j];
          // The 10000 threshold is the first id resetIds gives allocateId. Kind-1 units that
          // report isEvasive are not counted.
          if ((isValidKind(unit.kind)) && (!isDepleted(unit)) && ((unit.kind != 1) || (!unit.isEvasive())) && (!unit.isFrozen()) && (unit.groupId >= 10000)) activeCount++;
        }
        boolean canSpawn;
        if (leader.hasLevel2())
        {
          int wave = leader.params[14];
          int aliveInWave = 0;
          for (int j = 0; j < grid[wave].length; j++)
          {
            Unit unit = grid[wave][j];
            if ((unit != null) && (!isDepleted(unit))) aliveInWave++;
          }
          // In wave mode the limit is the smaller of the wave's living units and leader.params[4];
          // for example, 2 alive with a limit of 3 allows 2 active units.
          canSpawn = activeCount < GameWorld.clamp(aliveInWave, 0, leader.params[4]);
        }
        else
        {
          canSpawn = activeCount < leader.params[4];
        }
        if (canSpawn)
        {
          // The candidate is the first living, inactive unit in the current row or queue.
          Unit candidate = null;
          if (leader.hasLevel2())
          {
            int wave = leader.params[14];
            for (int j = 0; j < grid[wave].length; j++)
            {
              Unit unit = grid[wave][j];
              if ((unit != null) && (!isDepleted(unit)) && (!unit.isActive()))
              {
                candidate = unit;
                break;
              }
            }
          }
          else
          {
            for (int j = 0; j < queueSize; j++)
            {
              Unit unit = spawnList[j];
              if ((unit != null) && (!isDepleted(unit)) && (!unit.isActive()))
              {
                candidate = unit;
                break;
              }
            }
          }
          if (candidate != null)
          {
            // A retreating kind-1 unit is dropped beside the player rather than at a node.
            if ((candidate.kind == 1) && (candidate.isRetreating()) && (!GameWorld.player.isBusy()))
            {
              Unit player = GameWorld.player;
              boolean placed;
              if (player != null)
              {
                int tile = GameWorld.tileAt(player.posX >> 8, player.posY >> 8);
                // On tiles 2 and 0 no neighbour search is done, and the unit goes straight onto
                // the player's position.
                if ((tile == 2) || (tile == 0))
                {
                  placed = false;
                }
                else
                {
                  if (candidate.isRetreating())
                  {
                    // try the eight spots around the player, starting from a random direction
                    int startDir = GameWorld.randomInRange(0, 7);
                    int y = 0;
                    int x = 0;
                    int dir = startDir;
                    // Visits the eight spots 40 units away (10240 >> 8), going round from the
                    // random start, and takes the first one on the same tile as the player. A
                    // failed spot resets the position to 0,0, which the later check treats as not
                    // found.
                    do
                    {
                      switch (dir)
                      {
                      case 0:
                        x = player.posX;
                        y = player.posY - 10240;
                        break;
                      case 1:
                        x = player.posX + 10240;
                        y = player.posY - 10240;
                        break;
                      case 2:
                        x = player.posX + 10240;
                        y = player.posY;
                        break;
                      case 3:
                        x = player.posX + 10240;
                        y = player.posY + 10240;
                        break;
                      case 4:
                        x = player.posX;
                        y = player.posY + 10240;
                        break;
                      case 5:
                        x = player.posX - 10240;
                        y = player.posY + 10240;
                        break;
                      case 6:
                        x = player.posX - 10240;
                        y = player.posY;
                        break;
                      case 7:
                        x = player.posX - 10240;
                        y = player.posY - 10240;
                        break;
                      default:
                        break;
                      }
                      if (tile == GameWorld.tileAt(x >> 8, y >> 8))
                      {
                        candidate.posX = x;
                        candidate.posY = y;
                        break;
                      }
                      candidate.posX = 0;
                      candidate.posY = 0;
                      if (++dir > 7) dir = 0;
                    } while (dir != startDir);
                  }
                  if ((candidate.posX != 0) || (candidate.posY != 0))
                  {
                    candidate.cooldown2 = player.cooldown2;
                    if (player.hasFlag(512)) candidate.addFlags(512);
                    placed = true;
                  }
                  else
                  {
                    placed = false;
                  }
                }
              }
              else
              {
                placed = false;
              }
              // Fallback: the candidate is put on the player's own position.
              if (!placed)
              {
                candidate.cooldown2 = GameWorld.player.cooldown2;
                candidate.posX = GameWorld.player.posX;
                candidate.posY = GameWorld.player.posY;
                if (GameWorld.player.hasFlag(512)) candidate.addFlags(512);
              }
              candidate.updateTimers();
              cooldown = 64;              
            }
            else
            {
              Unit player = GameWorld.player;
              // For nodes of type 3 owned by the leader with rawCost 0: when hScore is 0 or less,
              // the node goes to removeNode if its position is not visible. When hScore is
              // positive, it is removed only for a kind-1 candidate that is not retreating.
              GameWorld.clearTargets(nodeCount);
              
              for (int j = 0; j < nodeCount; j++)
              {
                PathNode node = nodeSlots[j];
                if ((node != null) && (node.type == 3) && (node.ownerId == leader.groupId))
                {
                  if ((((candidate.kind == 1) && (!candidate.isRetreating())) || (node.hScore <= 0)) && ((node.hScore > 0) || (!isPositionVisible(node.x, node.y))) && (node.rawCost == 0)) GameWorld.removeNode(node);
                  if ((candidate.kind == 22) && (node.rawCost == 1) && (node.hScore > 0)) GameWorld.removeNode(node);
                }
              }
              // order the targets by distance to the player
              int targetCount = GameWorld.countTargets();
              // Exchange sort by squared distance, ascending, applied in place through
              // swapEntries.
              for (int i1 = 0; i1 < targetCount - 1; i1++) {
                for (int i3 = i1 + 1; i3 < targetCount; i3++)
                {
                  PathNode first = (PathNode)GameWorld.targets[i1];
                  PathNode second = (PathNode)GameWorld.targets[i3];
                  int firstDistance = GameWorld.distanceSq(first.x, first.y, player.posX, player.posY);
                  int secondDistance = GameWorld.distanceSq(second.x, second.y, player.posX, player.posY);
                  if (firstDistance > secondDistance) GameWorld.swapEntries(i1, i3);
                }
              }
              
              // leader.params[13] picks which target in the sorted order to use.
              GameWorld.targetIndex = GameWorld.clamp(leader.params[13], 0, GameWorld.countTargets());
              
              PathNode target = (PathNode)GameWorld.nearestTarget();
              if (target != null)
              {
                // A positive hScore is a tag that Effect.canTrigger must accept for the
                // candidate's group. It is stored in params[6] for kind 1 and params[10] for kind
                // 22; if it is refused, the candidate is not placed.
                if ((target.hScore > 0) && ((candidate.kind == 1) || (candidate.kind == 22)))
                {                   
              	if(Effect.canTrigger(target.hScore, candidate.groupId)){   
                    candidate.posX = target.x;
                    candidate.posY = target.y;	                    
                    if (candidate.kind == 1) candidate.params[6] = target.hScore; else
                    	candidate.params[10] = target.hScore;
                    candidate.updateTimers();
                    cooldown = 64;
              	}
                }
                else
                {
                  candidate.posX = target.x;
                  candidate.posY = target.y;
                  if (candidate.updateTile() == 12)
                  {
                    candidate.addFlags(512);
                    candidate.cooldown2 = 70;
                  }
                  candidate.updateTimers();
                  cooldown = 64;
                }
                // A placed unit that is active and has a hostile target is given that target's
                // group. When isBlocked holds, it is given -1 instead, spawnCount rises, and the
                // break leaves the switch.
                if (candidate.isActive())
                {
                  Unit hostile = GameWorld.findHostile(candidate);
                  if (hostile != null)
                  {
                    if (GameWorld.isBlocked())
                    {
                      GameWorld.spawnCount += 1;
                      transferTo(candidate, -1);
                      break;
                    }
                    transferTo(candidate, hostile.groupId);
                  }
                }
              }
            }
          }
        }
      }
      break;
    case 3: 
      // A params[8] of 0 or more names a unit to activate before this controller is destroyed.
      if (params[8] >= 0)
      {
        activateById(params[8], false);
      }
      leader = null;
      destroy();
      break;
    }
  }
}
