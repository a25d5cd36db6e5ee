package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit
{
  static int spawnOffset;
  private static int gridSize;
  private static Unit[][] slotGroups;
  static Unit currentOwner;
  static int coinCount;
  static int playerClaimValue;
  private static int lastValue;
  private static Unit[] pendingUnits;
  private static int pendingCount;
  private static int[] resourceCounts;
  private static int messageValue;
  private static int[] trailPositions;
  int state;
  int kind;
  int posX;
  int posY;
  int velX;
  int velY;
  int flags;
  int[] attrs;
  int[] bounds2;
  int cooldown3;
  int age;
  Unit target;
  public MapCell lastPosition;
  TileMapManager sprite;
  TileMapManager altSprite;
  int[] bounds = new int[4];

  // Steps the slide-in, hold and slide-out animation
  private void updateStage()
  {
    switch (state)
    {
      case 0:  // INIT
        if (attrs[0] == 2)
        {
          attrs[6] = 0;
          attrs[7] = 0;
          bounds = GameEngine.resetArray(bounds);
          BitmapFont fontObj = altSprite.getSource();
          int glyphHandle = fontObj.getGlyphType(altSprite.getSequence(), 0);
          bounds[0] = fontObj.getFrameWidth(glyphHandle);
          bounds[1] = fontObj.getFrameHeight(glyphHandle);
        }
        else
        {
          int[] spriteRect = new int[4];
          sprite.getSource().getFrameRect(sprite.getSequence(), 0, 0, spriteRect, 0);

          if (attrs[0] == 0)
          {
            // Mode 0 starts fully off the left edge and stops at x = 0. Any other mode leaves
            // attrs[2] and attrs[4] as they were.
            attrs[2] = -spriteRect[2];
            attrs[4] = 0;
          }
          else if (attrs[0] == 1)
          {
            // Mode 1 enters from the right edge of the 480-wide screen and stops with its right
            // side flush at 480. For example, width 100 starts at 480 and ends at 400.
            attrs[2] = 480;
            attrs[4] = 480 - spriteRect[2];
          }

          attrs[6] = attrs[2];
          attrs[7] = 240;
          bounds = GameEngine.resetArray(bounds);
          sprite.getSource().getFrameRect(sprite.getSequence(), 0, 1, bounds, 0);
          // Frame rects 1 and 2 are stored as x, y, w, h; adding half the size turns the corner
          // into the centre. For example, (10, 20, 30, 40) becomes (25, 40).
          bounds[0] += bounds[2] >> 1;
          bounds[1] += bounds[3] >> 1;
          bounds2 = GameEngine.resetArray(bounds2);
          sprite.getSource().getFrameRect(sprite.getSequence(), 0, 2, bounds2, 0);
          bounds2[0] += bounds2[2] >> 1;
          bounds2[1] += bounds2[3] >> 1;
        }

        setStage(1);
        break;
      case 1:  // ENTERING
        // Mode 2 grows attrs[7] by 3 per update from 0 up to 40, then goes straight to stage 4
        // with no hold or slide-out.
        if (attrs[0] == 2)
        {
          attrs[7] += 3;
          if (attrs[7] >= 40)
          {
            setStage(4);
          }
          return;
        }

        attrs[6] += attrs[1];
        // The entering check is strict and the exit check in stage 3 is not; both clamp an
        // overshoot to the end point.
        if ((attrs[6] > attrs[4]) && (attrs[0] == 0) || (attrs[6] < attrs[4]) && (attrs[0] == 1))
        {
          attrs[6] = attrs[4];
          setStage(2);
        }
        break;
      case 2:  // WAITING
        // attrs[9] holds the hold time; initTimer gives state 2 a value of 1536. The hold counts
        // down by real frame time, not by update count.
        attrs[9] -= GLLib.frameTime;
        if (attrs[9] <= 0)
        {
          setStage(3);
        }
        break;
      case 3:
        attrs[6] -= attrs[1];
        if ((attrs[6] <= attrs[2]) && (attrs[0] == 0) || (attrs[6] >= attrs[2]) && (attrs[0] == 1))
        {
          attrs[6] = attrs[2];

          setStage(4);
        }
        break;
      case 4:
        // finish() runs before the overlay reference is dropped.
        finish();
        GameEngine.activeOverlay = null;
        break;
    }
  }

  // Shifts the five trail entries down by one and appends the current position
  private void shiftTrail()
  {
    for (int i = 0; i < 4; i++)
    {
      // trailPositions holds five entries of four ints each: posX, posY, getPosX(), getPosY().
      // Entry 0 (indices 0–3) is the oldest, and indices 16–19 hold the newest.
      trailPositions[i << 2] = trailPositions[(i + 1 << 2)];
      trailPositions[((i << 2) + 1)] = trailPositions[((i + 1 << 2) + 1)];
      trailPositions[i * 4 + 2] = trailPositions[((i + 1 << 2) + 2)];
      trailPositions[((i << 2) + 3)] = trailPositions[((i + 1 << 2) + 3)];
    }

    trailPositions[16] = posX;
    trailPositions[17] = posY;
    trailPositions[18] = getPosX();
    trailPositions[19] = getPosY();
  }

  private void fillTrail()
  {
    // Makes all five trail entries equal to the current position.
    for (int i = 0; i < 5; i++)
    {
      trailPositions[i << 2] = posX;
      trailPositions[((i << 2) + 1)] = posY;
      trailPositions[i * 4 + 2] = getPosX();
      trailPositions[((i << 2) + 3)] = getPosY();
    }
  }

  private boolean isReady()
  {
    return attrs[12] <= 0;
  }

  // Sets the hold timer for the current state and returns it
  private int initTimer()
  {
    switch (state)
    {
      // States 2 and 21 share the same hold time. Any state not listed gets 0.
      case 2:
      case 21:
        attrs[9] = 1536;
        break;
      case 5:
        attrs[9] = 4352;
        break;
      case 11:
        attrs[9] = 4864;
        break;
      default:
        attrs[9] = 0;
    }

    return attrs[9];
  }

  private int findNearby()
  {
    return getAttackValue(this, attrs[3], 1);
  }

  // True when the current level's mode is 5 and no mode override is set
  private static boolean canPlaceLocked()
  {
    return GameEngine.getLevelMode(GameEngine.currentLevel) == 5 && !GameEngine.hasModeOverride();
  }

  // True when the current level's mode is 5
  private static boolean isFaceState()
  {
    return GameEngine.getLevelMode(GameEngine.currentLevel) == 5;
  }

  // Replaces the first printf-style %s in str with value
  static String replaceFirstFormat(String str, String value)
  {
    String result = "";
    int pctPos = str.indexOf('%');

    if (pctPos < 0)
    {
      result = str;
    }
    else
    {
      // Searching from pctPos finds the same '%' again. If the '%' is the last character, charAt
      // throws StringIndexOutOfBoundsException. If it is not followed by 's', the result stays "".
      int pctSPos = str.indexOf('%', pctPos);

      if (str.charAt(pctSPos + 1) == 's')
      {
        // Example: "Hi %s!" with "Bo" gives "Hi Bo!".
        result = new StringBuffer().append(result).append(str.substring(0, pctSPos)).toString();
        result = new StringBuffer().append(result).append(value).toString();
        result = new StringBuffer().append(result).append(str.substring(pctSPos + 2, str.length())).toString();
      }
    }

    return result;
  }

  // Sets the active spawner. Clears all pending units and groups, fills the
  // resource counts from the spawner's type bitmask, spawns the units in random
  // order and, when grouping is on, splits them into groups sorted by weight.
  public static void setActiveOwner(Unit owner)
  {
    // All earlier pending units and groups are dropped even when owner is null.
    pendingCount = 0;
    for (int i = 0; i < pendingUnits.length; i++)
    {
      pendingUnits[i] = null;
    }
    for (int i = 0; i < resourceCounts.length; i++)
    {
      resourceCounts[i] = 0;
    }
    if (slotGroups != null)
    {
      for (int i = 0; i < slotGroups.length; i++)
      {
        for (int j = 0; j < slotGroups[i].length; j++)
        {
          slotGroups[i][j] = null;
        }
        slotGroups[i] = null;
      }
      slotGroups = null;
    }
    currentOwner = owner;

    if (owner != null)
    {
      currentOwner.attrs[2]--;
      gridSize = lastValue;

      // messageValue counts activations, so onRepeatSpawn fires from the second call on.
      if (messageValue > 0)
      {
        GameEngine.onRepeatSpawn();
      }

      if (GameEngine.getLevelMode(GameEngine.currentLevel) != 14 && GameEngine.isEventEnabled())
      {
        GameEngine.fireEvent(53);
      }

      messageValue++;
      Unit owner2 = currentOwner;
      int maxCheck = -1;

      // Only the lowest type whose bit is set in attrs[7] starts with a count, which is attrs[3].
      for (int i = 0; i < resourceCounts.length; i++)
      {
        if (hasBit(owner2.attrs[7], 1 << i))
        {
          resourceCounts[i] = owner2.attrs[3];
          maxCheck = i;
          break;
        }
      }

      if (maxCheck != -1)
      {
        if (getPlacedTotal() < owner2.attrs[0])
        {
          // Move units one by one to the later allowed types until the total matches
          int length = resourceCounts.length;
          // Each pass moves one unit from the first type to each later allowed type in turn. If a
          // move overshoots attrs[0], it is undone and types from that one on are no longer tried.
          // The loop stops when no later type is allowed, none exists, or the total matches.
          while (true)
          {
            int next = maxCheck + 1;
            int skipped = 0;
            while (next < length)
            {
              if (!hasBit(owner2.attrs[7], 1 << next))
              {
                skipped++;
                next++;
                continue;
              }
              resourceCounts[maxCheck]--;
              resourceCounts[next]++;
              if (getPlacedTotal() > owner2.attrs[0])
              {
                resourceCounts[maxCheck]++;
                resourceCounts[next]--;
                length = next;
                break;
              }
              if (getPlacedTotal() == owner2.attrs[0])
              {
                break;
              }
              next++;
            }
            if (skipped == length - (maxCheck + 1) || maxCheck + 1 == length || getPlacedTotal() == owner2.attrs[0])
            {
              break;
            }
          }
        }
        else
        {
          // Integer division: attrs[0] = 10 with a unit value of 3 gives 3 units.
          resourceCounts[maxCheck] = owner2.attrs[0] / LevelData.unitValues[maxCheck];
        }

        for (int i = 0; i < resourceCounts.length; i++)
        {
          for (int j = 0; j < resourceCounts[i]; j++)
          {
            int ctx = owner2.attrs[12];
            Unit carryUnit = null;

            switch (i)
            {
              case 0:
                // Type 0 picks between missile variants 0 and 1 at random.
                int roll = GameEngine.randomRange(0, 1);
                carryUnit = createMissile(owner2.posX, owner2.posY, roll);
                break;
              case 1:
                carryUnit = createMissile(owner2.posX, owner2.posY, 2);
                break;
              case 2:
                carryUnit = createMissile(owner2.posX, owner2.posY, 5);
                break;
              case 3:
                carryUnit = createMissile(owner2.posX, owner2.posY, 1);
                break;
              case 4:
                carryUnit = createTrap(owner2.posX, owner2.posY, 0);
                break;
              case 5:
                carryUnit = createProjectile(owner2.posX, owner2.posY);
                break;
              case 6:
                carryUnit = createProjectile(owner2.posX, owner2.posY);
                break;
              default:
                carryUnit = null;
                break;
            }
            setCarried(carryUnit, ctx);
            carryUnit.age = nextId();
            carryUnit.addFlag(52);

            // The level passed is attrs[11] + spawnOffset, clamped to 0–9. Each kind keeps the
            // result in a different attrs slot.
            int health = getAttackValue(carryUnit, GameEngine.clamp(owner2.attrs[11] + spawnOffset, 0, 9), 0);

            if (carryUnit != null)
            {
              switch (carryUnit.kind)
              {
                case 1:
                  carryUnit.attrs[2] = health;
                  carryUnit.attrs[4] = carryUnit.attrs[2];
                  break;
                case 22:
                  carryUnit.attrs[1] = health;
                  carryUnit.attrs[2] = carryUnit.attrs[1];
                  break;
                case 41:
                  carryUnit.setTimer(health);
                  carryUnit.attrs[2] = carryUnit.attrs[1];
                  break;
              }
            }
            // Units beyond the capacity of pendingUnits are created but not queued.
            if (carryUnit != null && pendingCount < pendingUnits.length)
            {
              pendingUnits[pendingCount] = carryUnit;
              pendingCount++;
            }
          }
        }

        for (int i = 0; i < pendingCount; i++)
        {
          // Swaps each slot with a random one so the queue order is random.
          int n = GameEngine.randomRange(0, pendingCount - 1);
          Unit temp = pendingUnits[i];
          pendingUnits[i] = pendingUnits[n];
          pendingUnits[n] = temp;
        }

        if (owner2.hasGroupRank())
        {
          // attrs[14] is the index of the group in use; it starts at the first, lightest group.
          owner2.attrs[14] = 0;

          int slotCount = owner2.attrs[15];
          // slotCount must not exceed countAlive(): a slotSize of 0 would make i % slotSize throw
          // ArithmeticException. For example, 9 units in 3 groups start at indices 0, 3 and 6.
          int slotSize = countAlive() / slotCount;
          // Per group: start index, size, summed weight
          int[][] slotInfo = new int[slotCount][3];
          int currentSlot = 0;
          int slotCounter = 0;

          for (int i = 0; i < pendingCount; i++)
          {
            Unit unit = pendingUnits[i];
            slotCounter++;
            if (i % slotSize == 0)
            {
              if (currentSlot < slotCount - 1 && slotCounter >= slotSize)
              {
                currentSlot++;
                slotCounter = 0;
              }
              slotInfo[currentSlot][0] = i;
              if (currentSlot < slotCount - 1)
              {
                slotInfo[currentSlot][1] = slotSize;
              }
              else
              {
                // The last group's size adds the remainder countAlive() % slotCount.
                slotInfo[currentSlot][1] = countAlive() % slotCount + slotSize;
              }
            }
            int slotData = slotInfo[currentSlot][2];
            int priority = 0;

            // Group weight sums these per-unit priorities. Kinds other than 1, 22 and 41 add 0.
            switch (unit.kind)
            {
              case 1:
                if (unit.hasRole0() || unit.hasRole1())
                {
                  priority = 1;
                }
                else if (unit.isMoving2())
                {
                  priority = 3;
                }
                else if (unit.hasRole5())
                {
                  priority = 4;
                }
                else
                {
                  priority = 5;
                }
                break;
              case 22:
                priority = 6;
                break;
              case 41:
                priority = 15;
                break;
            }
            slotInfo[currentSlot][2] = slotData + priority;
          }

          // Sorts the groups by summed weight, ascending, so slotGroups[0] is the lightest.
          for (int i = 0; i < slotInfo.length - 1; i++)
          {
            for (int k = i + 1; k < slotInfo.length; k++)
            {
              if (slotInfo[i][2] > slotInfo[k][2])
              {
                int t0 = slotInfo[i][0];
                int t1 = slotInfo[i][1];
                int t2 = slotInfo[i][2];
                slotInfo[i][0] = slotInfo[k][0];
                slotInfo[i][1] = slotInfo[k][1];
                slotInfo[i][2] = slotInfo[k][2];
                slotInfo[k][0] = t0;
                slotInfo[k][1] = t1;
                slotInfo[k][2] = t2;
              }
            }
          }

          slotGroups = new Unit[slotCount][];

          for (int i = 0; i < slotInfo.length; i++)
          {
            int startIdx = slotInfo[i][0];
            slotGroups[i] = new Unit[slotInfo[i][1]];
            for (int j = 0; j < slotInfo[i][1]; j++)
            {
              slotGroups[i][j] = pendingUnits[startIdx++];
            }
          }
        }
      }
    }
  }

  private static void removeFromGroups(Unit skipRule)
  {
    if (skipRule == null || currentOwner == null)
    {
      return;
    }
    // Only the first match is cleared and pendingCount is not lowered, so a null gap stays in the
    // queue.
    for (int i = 0; i < pendingCount; i++)
    {
      if (pendingUnits[i] == skipRule)
      {
        pendingUnits[i] = null;
        break;
      }
    }
    // Only the group at attrs[14] is searched, and slotGroups must be non-null when the owner has
    // a group rank.
    if (currentOwner.hasGroupRank())
    {
      int groupIndex = currentOwner.attrs[14];
      for (int i = 0; i < slotGroups[groupIndex].length; i++)
      {
        if (slotGroups[groupIndex][i] == skipRule)
        {
          slotGroups[groupIndex][i] = null;
          break;
        }
      }
    }
  }

  // Rolls 0–99 against the drop chance in attrs[10]; on success picks a type
  // from the allowed set and spawns it at the given unit's position.
  private void spawnBonus(Unit dst)
  {
    if (GameEngine.randomRange(0, 100) < attrs[10])
    {
      GameEngine.initPool(getSpawnList());
      // Each allowed type is added countSpawnType(i) times, so a type with a higher count is
      // picked more often.
      for (int i = 0; i < 10; i++)
      {
        if (hasBit(attrs[9], 1 << i) && checkCondition(i))
        {
          int count = countSpawnType(i);
          for (int j = 0; j < count; j++)
          {
            GameEngine.addToPool(new Integer(i));
          }
        }
      }
      if (GameEngine.poolSize() > 0)
      {
        int type = pickSpawnType(((Integer) GameEngine.pickFromPool()).intValue());
        Unit theNPC = spawnAt(dst.posX, dst.posY, type);
        // Flag 512 carries over from dst to the spawned unit, together with a cooldown of 70.
        if (theNPC != null && dst.hasFlag(512))
        {
          theNPC.addFlag(512);
          theNPC.cooldown3 = 70;
        }
      }
    }
  }

  private void snapToAnchor(Unit dst)
  {
    if (dst != null)
    {
      setFacingAngle(dst.posX, dst.posY);
    }
  }

  // Moves toward (dst, dstY), sliding around blocked tiles; arrives once within stopDist
  private boolean moveTowards(int dst, int dstY, int speed, int stopDist)
  {
    if (posX == dst && posY == dstY)
    {
      return true;
    }

    int dx = dst - posX;
    int dy = dstY - posY;
    int angle = GLLib.angle(dx, dy);
    int cos = GLLib.cos(angle);
    int sin = GLLib.sin(angle);

    // The shift by 8 drops eight fractional bits of the cos/sin × speed product.
    velX = cos * speed >> 8;
    velY = sin * speed >> 8;

    if ((target != null) && (target.kind == 104) && (target.attrs[2] == 11))
    {
      // On a kind-104 target with attrs[2] == 11, vertical drift is added. Moving kind-1 units
      // whose attrs[7] is 0, 1 or 7 are never pushed downward by it.
      velY += GLLib.drift(target.attrs[7]);
      if ((kind == 1) && (isMoving2()) && ((attrs[7] == 0) || (attrs[7] == 1) || (attrs[7] == 7)))
      {
        if (velY > 0)
        {
          velY = 0;
        }
      }
    }
    if (GameEngine.distance(dx, dy) <= stopDist)
    {
      velX = 0;
      velY = 0;
      return true;
    }
    // Throughout this method a step is taken when isBlocked returns true.
    if (isBlocked(posX + velX, posY + velY))
    {
      posX += velX;
      posY += velY;
      // A successful direct step ends any detour remembered in lastPosition.
      lastPosition = null;
      velX = 0;
      velY = 0;
      return true;
    }
    // This runs while both axes are still more than one step from the goal and no detour along the
    // blocked axis is active. Layers 0/1 mean a vertical detour of +/− speed, and 2/3 a horizontal
    // one.
    if ((velY != 0) && (speed <= GLLib.abs(posY - dstY)) && ((lastPosition == null) || ((lastPosition.layer != 0) && (lastPosition.layer != 1))))
    {
      if ((velX != 0) && (speed <= GLLib.abs(posX - dst)) && ((lastPosition == null) || ((lastPosition.layer != 2) && (lastPosition.layer != 3))))
      {
        // Try each axis alone, then the two mirrored diagonals
        if (isBlocked(posX + velX * speed / GLLib.abs(velX), posY))
        {
          posX += velX * speed / GLLib.abs(velX);
          velX = 0;
          velY = 0;
          return true;
        }
        if (isBlocked(posX, posY + velY * speed / GLLib.abs(velY)))
        {
          posY += velY * speed / GLLib.abs(velY);
          velX = 0;
          velY = 0;
          return true;
        }
        if (isBlocked(posX + velX, posY - velY))
        {
          posX += velX;
          posY -= velY;
          velX = 0;
          velY = 0;
          return true;
        }
        if (isBlocked(posX - velX, posY + velY))
        {
          posX -= velX;
          posY += velY;
          velX = 0;
          velY = 0;
          return true;
        }
        velX = 0;
        velY = 0;
        return false;
      }
      if (isBlocked(posX, posY + velY * speed / GLLib.abs(velY)))
      {
        posY += velY * speed / GLLib.abs(velY);
        lastPosition = null;
        return true;
      }
      // Each side scans at most 20 steps. A side stops early where the unit's own row is no longer
      // passable. If neither side finds an opening, the method returns false without moving.
      if (lastPosition == null)
      {
        // Search left, then right, for a column where the vertical step is free
        int dir;
        boolean found1;
        boolean found2;
        int tempX = posX;
        int count = 0;
        while (true)
        {
          count++;
          tempX -= speed;
          if (!isBlocked(tempX, posY))
          {
            dir = 1;
            found1 = true;
            found2 = false;
            break;
          }
          if (isBlocked(tempX, posY + velY * speed / GLLib.abs(velY)))
          {
            dir = -1;
            found1 = false;
            found2 = true;
            break;
          }
          if (count >= 20)
          {
            dir = 1;
            found1 = true;
            found2 = false;
            break;
          }
        }
        count = 0;
        while (found1)
        {
          count++;
          tempX += speed;
          if (!isBlocked(tempX, posY))
          {
            found1 = false;
            break;
          }
          if (isBlocked(tempX, posY + velY * speed / GLLib.abs(velY)))
          {
            dir = 1;
            found1 = true;
            break;
          }
          if (count >= 20)
          {
            found1 = false;
            break;
          }
        }

        if ((found2) || (found1))
        {
          lastPosition = new MapCell();
          if (dir == 1)
          {
            lastPosition.layer = 2;
          }
          else if (dir == -1)
          {
            lastPosition.layer = 3;
          }
          // The chosen detour is stored in lastPosition, and later calls keep stepping that way
          // until a direct step succeeds.
          posX += dir * speed;
          velX = 0;
          velY = 0;
          return true;
        }
        velX = 0;
        velY = 0;
        return false;
      }
      // While a detour is active, each call takes one detour step and returns true.
      if (lastPosition.layer == 2)
      {
        posX += speed;
        velX = 0;
        velY = 0;
        return true;
      }
      if (lastPosition.layer == 3)
      {
        posX -= speed;
        velX = 0;
        velY = 0;
        return true;
      }
      lastPosition = null;
      return true;
    }

    if (isBlocked(posX + velX * speed / GLLib.abs(velX), posY))
    {
      posX += velX * speed / GLLib.abs(velX);
      lastPosition = null;
      return true;
    }
    // This mirrors the vertical search: up first, then down, with at most 20 steps each way.
    if (lastPosition == null)
    {
      // Search up, then down, for a row where the horizontal step is free
      int dir;
      boolean found1;
      boolean found2;
      int tempY = posY;
      int count = 0;
      while (true)
      {
        count++;
        tempY -= speed;
        if (!isBlocked(posX, tempY))
        {
          dir = 1;
          found1 = true;
          found2 = false;
          break;
        }
        if (isBlocked(posX + velX * speed / GLLib.abs(velX), tempY))
        {
          dir = -1;
          found1 = false;
          found2 = true;
          break;
        }
        if (count >= 20)
        {
          dir = 1;
          found1 = true;
          found2 = false;
          break;
        }
      }
      count = 0;
      while (found1)
      {
        count++;
        tempY += speed;
        if (!isBlocked(posX, tempY))
        {
          found1 = false;
          break;
        }
        if (isBlocked(posX + velX * speed / GLLib.abs(velX), tempY))
        {
          dir = 1;
          found1 = true;
          break;
        }
        if (count >= 20)
        {
          found1 = false;
          break;
        }
      }

      if ((found2) || (found1))
      {
        lastPosition = new MapCell();
        if (dir == 1)
        {
          lastPosition.layer = 0;
        }
        else if (dir == -1)
        {
          lastPosition.layer = 1;
        }
        posY += dir * speed;
        velX = 0;
        velY = 0;
        return true;
      }
      velX = 0;
      velY = 0;
      return false;
    }
    if (lastPosition.layer == 0)
    {
      posY += speed;
      velX = 0;
      velY = 0;
      return true;
    }
    if (lastPosition.layer == 1)
    {
      posY -= speed;
      velX = 0;
      velY = 0;
      return true;
    }
    lastPosition = null;
    return true;
  }

  private void placeAt(int dst, int dstY, int speed)
  {
    attackNearby(dst, dstY, speed, true);
  }

  // Checks bit 0 of flags
  private boolean hasFlagBit()
  {
    return (flags & 1) != 0;
  }

  private void claimNearby()
  {
    for (int i = 0; i < GameEngine.unitCount; i++)
    {
      Unit dst = GameEngine.units[i];

      // Alive kind-1 units, kind-15 units and harvesting or special kind-7 units inside bounds are
      // linked here. Any other unit still pointing here is unlinked, including dead kind-1 units
      // inside bounds.
      if ((dst.kind == 1) && (!isDead(dst)) && (canInteract(this, dst)) && (GameEngine.isInRect(dst.posX, dst.posY, bounds)))
      {
        dst.target = this;
      }
      else if ((dst.kind == 15) && (canInteract(this, dst)) && (GameEngine.isInRect(dst.posX, dst.posY, bounds)))
      {
        dst.target = this;
      }
      else if ((dst.kind == 7) && (canInteract(this, dst)) && ((dst.isHarvesting()) || (dst.isSpecialType())) && (GameEngine.isInRect(dst.posX, dst.posY, bounds)))
      {
        dst.target = this;
      }
      else if (dst.target == this)
      {
        dst.target = null;
      }
    }
  }

  private void claimTargets()
  {
    if ((canInteract(this, GameEngine.player)) && (GameEngine.isInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)))
    {
      playerClaimValue = attrs[3];
    }
    if ((canInteract(this, GameEngine.companion)) && (GameEngine.isInRect(GameEngine.companion.posX, GameEngine.companion.posY, bounds)))
    {
      coinCount = attrs[3];
      // Only the companion triggers the transfer of attrs[16].
      transferTo(attrs[16], false);
    }
  }

  private void updateHover()
  {
    // While the player is in state 74 or 24, the hover link is left unchanged.
    if (GameEngine.player.state == 74)
    {
      return;
    }
    else if (GameEngine.player.state == 24)
    {
      return;
    }
    if (GameEngine.isInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
    {
      if (!GameEngine.player.isStateLocked())
      {
        GameEngine.player.setState(15);
      }
      GameEngine.player.target = this;
    }
    else if (GameEngine.player.target == this)
    {
      // Leaving the rect resets the player to state 2 and sets stateDirty, even if the state is
      // locked.
      GameEngine.player.setState(2);
      GameEngine.player.target = null;
      GameEngine.stateDirty = 1;
    }
  }

  private void releaseIfDone()
  {
    switch (state)
    {
      case 0:  // INIT
      case 1:
        // A null sprite never finishes, so the unit stays in state 0 or 1.
        if ((sprite == null) || (!sprite.isFinished()))
        {
          return;
        }
        finish();
        // effectCount is lowered only when finish() leaves the state at 0.
        if (state == 0)
        {
          GameEngine.effectCount--;
        }
        break;
    }
  }

  private int getMode2()
  {
    return attrs[0];
  }

  private boolean moveWithin(int dst, int dstY, int speed)
  {
    // Arrives once within 7168 of the goal.
    return moveTowards(dst, dstY, speed, 7168);
  }

  // Moves unit directly toward (dst,dstY) at given speed without obstacle avoidance
  private boolean moveDirect(int dst, int dstY, int speed)
  {
    if (posX == dst && posY == dstY)
    {
      return true;
    }

    int angle = GLLib.angle(dst - posX, dstY - posY);
    int cos = GLLib.cos(angle);
    int sin = GLLib.sin(angle);
    velX = cos * speed >> 8;
    velY = sin * speed >> 8;
    // The target is snapped to when the remaining distance on the dominant axis is at most one
    // step. The method returns true only on arrival, and velocities are cleared after every call.
    if (GLLib.abs(velX) > GLLib.abs(velY) && GLLib.abs(posX - dst) <= GLLib.abs(velX) || GLLib.abs(velX) <= GLLib.abs(velY) && GLLib.abs(posY - dstY) <= GLLib.abs(velY))
    {
      posX = dst;
      posY = dstY;
      velX = 0;
      velY = 0;
      return true;
    }
    posX += velX;
    posY += velY;
    velX = 0;
    velY = 0;

    return false;
  }
}
