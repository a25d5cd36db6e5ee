/*
 * Holds one game actor's motion, action state and collision boxes, and switches it between
 * numbered actions. The three set...Action methods each map an action number to sprite or state
 * calls plus resets of params, then copy state into prevState and store the new number.
 * updateBounds rebuilds one of four rectangles, either from the current sprite frame or, for the
 * kinds handled separately, from the position plus params entries shifted left by 8. checkOverlap
 * calls it and tests the result against Game.viewRect. getCellX, getCellY and getCellSize supply
 * the sprite's sequence, frame and frame count to that work, returning -1 or 0 when there is no
 * sprite.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor {
  /**
   * Current action number; each set...Action method copies it into prevState before storing its
   * own argument.
   */
  int state;
  int prevState;
  int kind;
  int posX;
  int posY;
  int velX;
  int velY;
  int accX;
  int accY;
  int flags;
  /**
   * Per-kind parameter table where the same index means different things per kind, e.g. for kind 3
   * entries 2..5 are box offset and size, while for kind 100 entries 1 and 2 are the box size.
   */
  int[] params;
  /**
   * Rectangles hold left, top, right, bottom in the same units as posX and posY; right and bottom
   * are built as left or top plus a size.
   */
  int[] bounds2;
  int[] altBounds;
  /**
   * Guard flags for updateBounds: collideUp guards box 3, collideDown box 1, collideLeft box 0 and
   * collideRight box 2.
   */
  private boolean collideUp;
  private boolean collideDown;
  private boolean collideLeft;
  private boolean collideRight;
  int[] boundsJ;
  private int animFrame2;
  int cooldown3;
  public SearchNode bonus;
  SpriteEngine sprite;
  SpriteEngine altSprite;
  SearchNode pathNode;
  Actor target2;
  /**
   * The only box given an array at its declaration; most per-kind branches of updateBounds write
   * into it without going through Game.ensureRect.
   */
  int[] bounds = new int[4];

  /**
   * Applies the entry effects of an action number, then records it as the new state; a number with
   * no case still updates prevState and state. Most cases pass a fixed number and a +1 or -1 to
   * rotateByAttr7 or sendState, and many then call saveTarget.
   */
  public final void setAction(int action) {
    switch (action) {
      case 1:
      case 3:
        rotateByAttr7(0, -1);
        break;
      case 8:
        rotateByAttr7(0, 1);
        break;
      case 15:
        rotateByAttr7(39, 1);
        params[2] = 0;
        saveTarget();
        break;
      case 13:
        rotateByAttr7(158, 1);
        saveTarget();
        break;
      case 16:
        rotateByAttr7(101, 1);
        params[2] = 0;
        saveTarget();
        break;
      case 64:
        rotateByAttr7(318, -1);
        break;
      case 51:
        rotateByAttr7(318, -1);
        break;
      case 39:
        rotateByAttr7(318, -1);
        break;
      case 50:
        params[34] = -1;
        params[35] = -1;
        rotateByAttr7(318, -1);
        break;
      case 47:
        rotateByAttr7(303, 1);
        break;
      case 48:
        rotateByAttr7(308, -1);
        break;
      case 52:
        rotateByAttr7(323, 1);
        break;
      case 53:
        params[2] = 0;
        rotateByAttr7(328, 1);
        saveTarget();
        Game.playSound(31);
        break;
      case 54:
        params[2] = 0;
        params[25] = 20;
        rotateByAttr7(333, 1);
        saveTarget();
        break;
      case 12:
        // Aims the velocity at the player: atan2 of the player's offset gives the angle, and cos
        // and sin scaled by 512 and passed through fixedToInt give the components, so the speed
        // does not depend on the distance.
        int i = GLLib.atan2(Game.player.posX - posX, Game.player.posY - posY);
        velX = GLLib.fixedToInt(512 * GLLib.cos(i));
        velY = GLLib.fixedToInt(512 * GLLib.sin(i));
        rotateByAttr7(4, -1);
        saveTarget();
        break;
      case 22:
      case 23:
        rotateByAttr7(34, 1);
        break;
      case 9:
        snapToActor(target2);
        rotateByAttr7(14, 1);
        break;
      case 14:
        rotateByAttr7(168, 1);
        saveTarget();
        break;
      case 6:
        snapToActor(target2);
        rotateByAttr7(9, 1);
        break;
      case 59:
        params[25] = 20;
        rotateByAttr7(205, -1);
        saveTarget();
        break;
      case 24:
        rotateByAttr7(89, 1);
        break;
      case 25:
        rotateByAttr7(49, 1);
        break;
      case 26:
        rotateByAttr7(59, -1);
        break;
      case 27:
        rotateByAttr7(64, 1);
        break;
      case 28:
        snapToActor(target2);
        rotateByAttr7(69, 1);
        break;
      case 29:
        rotateByAttr7(54, 1);
        break;
      case 30:
        rotateByAttr7(54, -1);
        break;
      case 31:
        rotateByAttr7(74, 1);
        params[2] = 0;
        saveTarget();
        break;
      case 55:
        params[2] = 0;
        sendState(193, 1);
        saveTarget();
        break;
      case 33:
        params[25] = 0;
        params[2] = 0;
        saveTarget();
        break;
      case 18:
        params[25] = 20;
        rotateByAttr7(173, -1);
        saveTarget();
        break;
      case 17:
        params[25] = 20;
        rotateByAttr7(163, -1);
        saveTarget();
        break;
      case 56:
        params[2] = 0;
        params[25] = 20;
        sendState(194, 1);
        saveTarget();
        break;
      case 32:
        rotateByAttr7(74, 1);
        params[2] = 0;
        saveTarget();
        break;
      case 34:
        rotateByAttr7(178, 1);
        saveTarget();
        break;
      case 35:
        params[25] = 20;
        rotateByAttr7(183, -1);
        saveTarget();
        break;
      case 21:
        params[24] = 16;
        rotateByAttr7(24, -1);
        break;
      case 19:
        params[25] = 20;
        break;
      case 67:
        params[25] = 0;
        sendState(352, -1);
        saveTarget();
        break;
      case 66:
        sendState(352, 1);
        saveTarget();
        break;
      case 36:
        rotateByAttr7(96, 1);
        params[2] = 0;
        saveTarget();
        break;
      case 43:
        sendState(124, -1);
        break;
      case 42:
        sendState(115, 1);
        break;
      case 2:
        // A negative params[0] skips sendState, so action 2 then only changes state.
        if (params[0] >= 0) {
          sendState(params[0], -1);
        }
        break;
      case 68:
        // Actions 68 and 40 drop pathNode before sendState and saveTarget run.
        pathNode = null;
        sendState(59, -1);
        saveTarget();
        break;
      case 40:
        pathNode = null;
        sendState(113, 1);
        saveTarget();
        break;
      case 41:
        sendState(114, -1);
        bonus = null;
        break;
      case 65:
        int j = getMoveSpeed2();
        params[37] = -1;
        // Each axis moves away from the player at the speed getMoveSpeed2 returns: posX 900 with
        // the player at 400 gives velX = +j. Equal positions give the -1 sign.
        velX = ((posX > Game.player.posX ? 1 : -1) * j);
        velY = ((posY > Game.player.posY ? 1 : -1) * j);
        rotateByAttr7(318, -1);
        break;
      case 37:
        rotateByAttr7(129, -1);
        break;
      case 49:
        snapToActor(target2);
        rotateByAttr7(313, 1);
        break;
      case 7:
        rotateByAttr7(119, 1);
        break;
      case 10:
        rotateByAttr7(135, 1);
        break;
      case 11:
        rotateByAttr7(195, 1);
        break;
      case 20:
        // 536870912 is bit 29 (1 << 29); this action calls neither rotateByAttr7 nor sendState.
        params[20] = PlayerActor.getSavedX();
        addFlags(536870912);
        clearVelocity();
        animFrame2 = 2;
        break;
      case 61:
        int k = sprite.getSequence();
        // Maps the direction in params[7] to a sequence offset of min(p, 8 - p): p = 2 and p = 6
        // both give sequence - 2, and p = 5 gives sequence - 8 + 5 = sequence - 3.
        k = (params[7] >= 5) ? k - 8 + params[7] : k - params[7];
        // Facing becomes the opposite of the eight directions: p = 2 gives 6, and p = 6 gives (6 +
        // 4) % 8 = 2.
        setFacing((params[7] + 4) % 8);
        rotateByAttr7(k, -1);
        break;
      case 4:
        rotateByAttr7(4, -1);
        break;
      case 60:
        params[25] = 20;
        rotateByAttr7(215, -1);
        saveTarget();
        break;
      case 62:
        rotateByAttr7(220, 1);
        saveTarget();
        break;
      case 57:
        rotateByAttr7(200, 1);
        saveTarget();
        break;
      case 38:
      case 44:
        rotateByAttr7(29, -1);
        break;
      case 45:
        rotateByAttr7(129, -1);
        break;
      case 5:
        params[34] = -1;
        params[35] = -1;
        rotateByAttr7(29, -1);
        break;
      case 63:
        params[25] = 20;
        rotateByAttr7(225, -1);
        saveTarget();
        break;
      case 58:
        rotateByAttr7(210, 1);
        saveTarget();
    }

    // Recorded after the switch, so the case code still sees the previous action in state.
    prevState = state;
    state = action;
  }

  /**
   * Each case picks one of two frame numbers depending on isAtTarget(), passing the same direction
   * and mode arguments in both branches.
   */
  public final void setDirectionAction(int action) {
    switch (action) {
      case 2:
      case 1:
        if (isAtTarget())
          setDirectionFrame(0, -1, 0);
        else
          setDirectionFrame(3, -1, 0);
        break;
      case 4:
        if (isAtTarget())
          setDirectionFrame(15, -1, 0);
        else
          setDirectionFrame(43, -1, 0);
        break;
      case 3:
        if (isAtTarget())
          setDirectionFrame(42, 1, 0);
        else {
          setDirectionFrame(88, 1, 0);
          // Sound 21 plays only when the actor is not at its target.
          Game.playSound(21);
        }
        break;
      case 5:
        if (isAtTarget())
          setDirectionFrame(10, -1, 0);
        else {
          setDirectionFrame(58, -1, 0);
        }
        break;
      case 8:
      case 14:
      case 11:
        if (isAtTarget())
          setDirectionFrame(58, 1, 1);
        else
          setDirectionFrame(471, 1, 1);
        break;
      case 7:
        if (isAtTarget())
          setDirectionFrame(55, 1, 1);
        else {
          setDirectionFrame(468, 1, 1);
        }
        // Outside the if/else, so planRoute runs in both branches; actions 10 and 13 do the same
        // with 7 and 8.
        planRoute(6);
        break;
      case 6:
      case 12:
      case 9:
        if (isAtTarget())
          setDirectionFrame(52, 1, 1);
        else
          setDirectionFrame(465, 1, 1);
        break;
      case 10:
        if (isAtTarget())
          setDirectionFrame(55, 1, 1);
        else {
          setDirectionFrame(468, 1, 1);
        }
        planRoute(7);
        break;
      case 13:
        if (isAtTarget())
          setDirectionFrame(55, 1, 1);
        else {
          setDirectionFrame(468, 1, 1);
        }
        planRoute(8);
        break;
      case 15:
        if (isAtTarget())
          setDirectionFrame(47, 1, 0);
        else
          setDirectionFrame(158, 1, 0);
    }

    prevState = state;
    state = action;
  }

  /**
   * Cases 1, 3 and 4 pass drawPath the value getCellX reads after sendState has run, or -1 when
   * there is no sprite; cases 2 and 4 play sound 15.
   */
  public final void setTurnAction(int action) {
    switch (action) {
      case 1:
        sendState(0, -1);
        drawPath(getCellX());
        break;
      case 2:
        sendState(1, 1);
        Game.playSound(15);
        break;
      case 3:
        sendState(3, -1);
        drawPath(getCellX());
        break;
      case 4:
        sendState(2, 1);
        drawPath(getCellX());
        Game.playSound(15);
    }

    prevState = state;
    state = action;
  }

  // Box types: 0 = altBounds, 1 = bounds2, 2 = boundsJ, 3 = bounds.
  // Each type is rebuilt only while its guard flag is still clear.
  final void updateBounds(int boxType) {
    // A boxType outside 0..3 passes all four guards; with a sprite it stops at the default branch
    // below, otherwise it can still reach the per-kind branches, many of which ignore boxType.
    if (boxType == 3) {
      if (this.collideUp)
        return;
      this.collideUp = true;
    }

    if (boxType == 1) {
      if (this.collideDown)
        return;
      this.collideDown = true;
    }

    if (boxType == 0) {
      if (this.collideLeft)
        return;
      this.collideLeft = true;
    }

    if (boxType == 2) {
      if (this.collideRight)
        return;
      this.collideRight = true;
    }

    // Sprite-driven path: taken only when the sprite and its renderer exist and kind is not in
    // this list. Kinds 100, 104, 108, 103, 2, 106, 107 and 21 are not listed, so their own
    // branches below run only when the sprite or its renderer is missing.
    if ((this.sprite != null) && (this.sprite.getSprite() != null) && (this.kind != 26) && (this.kind != 9) && (this.kind != 10) && (this.kind != 109) && (this.kind != 110) && (this.kind != 112) && (this.kind != 113) && (this.kind != 114) && (this.kind != 35) && (this.kind != 16) && (this.kind != 36) && (this.kind != 33) && (this.kind != 34) && (this.kind != 40) && (this.kind != 42) && (this.kind != 43)) {
      updatePathOffset();
      int sequence = getCellX();
      int frame = getCellY();
      int frameCount = getCellSize();

      switch (boxType) {
        case 0:
          // The box is prepared before the frame check, so for a frame out of range it keeps what
          // Game.ensureRect or Game.clearRect left, and its guard flag stays set.
          this.altBounds = Game.ensureRect(this.altBounds);
          break;
        case 1:
          this.bounds2 = Game.ensureRect(this.bounds2);
          break;
        case 2:
          this.boundsJ = Game.ensureRect(this.boundsJ);
          break;
        case 3:
          Game.clearRect(this.bounds);
          break;
        default:
          return;
      }

      // A sprite reporting 4 frames accepts frames 0 to 3; with a frame count of 0 no frame passes
      // and the box is not filled.
      if ((sequence >= 0) && (frame >= 0) && (frame <= frameCount - 1)) {
        switch (boxType) {
          case 0:
            if (this.kind == 11) {
              // Fixed box centred on the position: 6400 and 5888 are 25 and 23 shifted left by 8,
              // the scale used for params offsets, giving a box 50 by 46 units.
              this.altBounds[0] = (this.posX - 6400);
              this.altBounds[1] = (this.posY - 5888);
              this.altBounds[2] = (this.posX + 6400);
              this.altBounds[3] = (this.posY + 5888);
              break;
            }
            // layoutSpriteParts receives the low three bits of flags, while fillFrameRect below
            // receives only bit 0.
            layoutSpriteParts(this.sprite, sequence, frame, 0, this.altBounds, this.flags & 0x7);
            break;
          case 1:
            if (this.kind == 3) {
              // Offsets and sizes are shifted left by 8 to match position units: posX 5120 with
              // params[2] = -10 and params[4] = 20 gives left 2560 and right 7680.
              this.bounds2[0] = (this.posX + (this.params[2] << 8));
              this.bounds2[1] = (this.posY + (this.params[3] << 8));
              this.bounds2[2] = (this.bounds2[0] + (this.params[4] << 8));
              this.bounds2[3] = (this.bounds2[1] + (this.params[5] << 8));
              break;
            }
            layoutSpriteParts(this.sprite, sequence, frame, 1, this.bounds2, this.flags & 0x7);
            break;
          case 2:
            layoutSpriteParts(this.sprite, sequence, frame, 2, this.boundsJ, this.flags & 0x7);
            break;
          case 3:
            if (this.kind == 24) {
              fillFrameRect(this.sprite.getSprite(), this.bounds, sequence, frame, this.posX, this.posY, this.flags & 0x1);

              // Kind 24 grows its frame box by params[9] units: downward and 40 units (10240)
              // wider on each side when isTypeNone, or sideways (right, or left when hasFlag(1))
              // and 40 units taller on each side when isFacingDown; otherwise the frame box stays
              // as is.
              if (isTypeNone()) {
                this.bounds[3] += (this.params[9] << 8);
                this.bounds[0] -= 10240;
                this.bounds[2] += 10240;
                break;
              }
              if (isFacingDown()) {
                if (!hasFlag(1)) {
                  this.bounds[2] += (this.params[9] << 8);
                } else {
                  this.bounds[0] -= (this.params[9] << 8);
                }

                this.bounds[1] -= 10240;
                this.bounds[3] += 10240;
              }
              break;
            }
            fillFrameRect(this.sprite.getSprite(), this.bounds, sequence, frame, this.posX, this.posY, this.flags & 0x1);
            break;
          default:
            break;
        }
      }
    } else if (this.kind == 100) {
      // Only this kind passes bounds through Game.ensureRect; the others write into the existing
      // array.
      this.bounds = Game.ensureRect(this.bounds);

      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[1] << 8));
      this.bounds[3] = (this.posY + (this.params[2] << 8));
    } else if (this.kind == 104) {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[0] << 8));
      this.bounds[3] = (this.posY + (this.params[1] << 8));

      // With params[2] == 2, two 16-unit squares (4096 = 16 << 8) go in opposite corners of
      // bounds: params[3] == 1 puts altBounds bottom-left and bounds2 top-right, any other value
      // top-left and bottom-right.
      if ((this.kind == 104) && (this.params[2] == 2)) {
        this.altBounds = Game.ensureRect(this.altBounds);
        this.bounds2 = Game.ensureRect(this.bounds2);

        if (this.params[3] == 1) {
          this.altBounds[0] = this.bounds[0];
          this.altBounds[1] = (this.bounds[3] - 4096);
          this.altBounds[2] = (this.bounds[0] + 4096);
          this.altBounds[3] = this.bounds[3];
          this.bounds2[0] = (this.bounds[2] - 4096);
          this.bounds2[1] = this.bounds[1];
          this.bounds2[2] = this.bounds[2];
          this.bounds2[3] = (this.bounds[1] + 4096);
        } else {
          this.altBounds[0] = this.bounds[0];
          this.altBounds[1] = this.bounds[1];
          this.altBounds[2] = (this.bounds[0] + 4096);
          this.altBounds[3] = (this.bounds[1] + 4096);
          this.bounds2[0] = (this.bounds[2] - 4096);
          this.bounds2[1] = (this.bounds[3] - 4096);
          this.bounds2[2] = this.bounds[2];
          this.bounds2[3] = this.bounds[3];
        }
      }
    } else if (this.kind == 108) {
      this.bounds[0] = (this.posX + (this.params[2] << 8));
      this.bounds[1] = (this.posY + (this.params[3] << 8));
      // Addition binds tighter than the shift, so this is (params[2] + params[4]) << 8, the offset
      // plus the size; params 2 and 6 put the right edge at posX + 2048.
      this.bounds[2] = (this.posX + (this.params[2] + this.params[4] << 8));
      this.bounds[3] = (this.posY + (this.params[3] + this.params[5] << 8));
      this.bounds2 = Game.ensureRect(this.bounds2);

      this.bounds2[0] = this.posX;
      this.bounds2[1] = this.posY;
      this.bounds2[2] = (this.posX + (this.params[0] << 8));
      this.bounds2[3] = (this.posY + (this.params[1] << 8));
    } else if (this.kind == 103) {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[2] << 8));
      this.bounds[3] = (this.posY + (this.params[3] << 8));
    } else if (this.kind == 9) {
      this.bounds[0] = (this.posX + (this.params[8] << 8));
      this.bounds[1] = (this.posY + (this.params[9] << 8));
      this.bounds[2] = (this.bounds[0] + (this.params[1] << 8));
      this.bounds[3] = (this.bounds[1] + (this.params[2] << 8));
    } else if (this.kind == 34) {
      this.bounds[0] = (this.posX + (this.params[1] << 8));
      this.bounds[1] = (this.posY + (this.params[2] << 8));
      this.bounds[2] = (this.bounds[0] + (this.params[3] << 8));
      this.bounds[3] = (this.bounds[1] + (this.params[4] << 8));
    } else if (this.kind == 10) {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[1] << 8));
      this.bounds[3] = (this.posY + (this.params[2] << 8));
    } else if (this.kind == 2) {
      if (this.params[0] == 13) {
        // params[0] picks the layout for kind 2: 13 and 7 give a 20-unit square (2560 = 10 << 8 on
        // each side) around the position, in bounds or in altBounds.
        this.bounds[0] = (this.posX - 2560);
        this.bounds[1] = (this.posY - 2560);
        this.bounds[2] = (this.posX + 2560);
        this.bounds[3] = (this.posY + 2560);
      }
      else if (this.params[0] == 7) {
        this.altBounds = Game.ensureRect(this.altBounds);
        this.altBounds[0] = (this.posX - 2560);
        this.altBounds[1] = (this.posY - 2560);
        this.altBounds[2] = (this.posX + 2560);
        this.altBounds[3] = (this.posY + 2560);
      }

      // Sub-kinds 3, 4 and 5 take bounds from altSprite's current frame; with no altSprite, bounds
      // is left unchanged.
      if ((this.params[0] == 3) || (this.params[0] == 4) || (this.params[0] == 5))
      {
        if (this.altSprite != null) {
          int n = this.altSprite.getSequence();
          int m = this.altSprite.getFrame();
          fillFrameRect(this.altSprite.getSprite(), this.bounds, n, m, this.posX, this.posY, this.flags & 0x1);
        }
      }
      else if ((this.params[0] == 29) && (boxType == 0)) {
        this.altBounds = Game.ensureRect(this.altBounds);

        TileMapRenderer renderer;
        int i = 0;
        int j;
        // Without altSprite or its renderer the cell offsets stay 0 and the values already in
        // altBounds are converted as they are.
        if ((this.altSprite != null) && ((renderer = this.altSprite.getSprite()) != null)) {
          int n = this.altSprite.getSequence();
          int m = this.altSprite.getFrame();
          renderer.getFrameRect(n, m, 0, this.altBounds, 0);
          i = renderer.cellOffsetX(n, m);
          j = renderer.cellOffsetY(n, m);
        } else {
          j = 0;
        }

        // Entries 2 and 3 from getFrameRect are used as width and height: the corner is converted
        // first, then the size is added to it. posX 1000, cell offset 2, rect left 3 and width 10
        // give left 1000 + (5 << 8) = 2280 and right 2280 + 2560 = 4840.
        this.altBounds[0] = (this.posX + (i + this.altBounds[0] << 8));
        this.altBounds[1] = (this.posY + (j + this.altBounds[1] << 8));
        this.altBounds[2] = (this.altBounds[0] + (this.altBounds[2] << 8));
        this.altBounds[3] = (this.altBounds[1] + (this.altBounds[3] << 8));
      }
    } else if (this.kind == 106) {
      // Narrow tall box: 20 units (5120) to each side horizontally and 120 units (30720) up and
      // down.
      this.bounds[0] = (this.posX - 5120);
      this.bounds[1] = (this.posY - 30720);
      this.bounds[2] = (this.posX + 5120);
      this.bounds[3] = (this.posY + 30720);
    }
    else if (this.kind == 107) {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[1] << 8));
      this.bounds[3] = (this.posY + (this.params[2] << 8));
    } else if (this.kind == 26) {
      this.bounds[0] = (this.posX + (this.params[2] << 8));
      this.bounds[1] = (this.posY + (this.params[3] << 8));
      this.bounds[2] = (this.bounds[0] + (this.params[4] << 8));
      this.bounds[3] = (this.bounds[1] + (this.params[5] << 8));
    } else if (this.kind == 109) {
      // bounds2 is computed first and copied into bounds, so both hold the same rectangle whatever
      // boxType was asked for; kinds 110 and 112 below do the same.
      this.bounds2 = Game.ensureRect(this.bounds2);

      this.bounds2[0] = (this.posX + (this.params[1] << 8));
      this.bounds2[1] = (this.posY + (this.params[2] << 8));
      this.bounds2[2] = (this.bounds2[0] + (this.params[3] << 8));
      this.bounds2[3] = (this.bounds2[1] + (this.params[4] << 8));

      this.bounds[0] = this.bounds2[0];
      this.bounds[1] = this.bounds2[1];
      this.bounds[2] = this.bounds2[2];
      this.bounds[3] = this.bounds2[3];
    } else if ((this.kind == 110) || (this.kind == 112)) {
      this.bounds2 = Game.ensureRect(this.bounds2);
      this.bounds2[0] = this.posX;
      this.bounds2[1] = this.posY;
      this.bounds2[2] = (this.posX + (this.params[0] << 8));
      this.bounds2[3] = (this.posY + (this.params[1] << 8));

      this.bounds[0] = this.bounds2[0];
      this.bounds[1] = this.bounds2[1];
      this.bounds[2] = this.bounds2[2];
      this.bounds[3] = this.bounds2[3];
    } else if (this.kind == 113) {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[0] << 8));
      this.bounds[3] = (this.posY + (this.params[1] << 8));
    } else if (this.kind == 114) {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[0] << 8));
      this.bounds[3] = (this.posY + (this.params[1] << 8));
    } else if (this.kind == 35) {
      this.bounds[0] = this.posX;
      this.bounds[1] = this.posY;
      this.bounds[2] = (this.posX + (this.params[0] << 8));
      this.bounds[3] = (this.posY + (this.params[1] << 8));
    } else if (this.kind == 36) {
      // Kind 36 rebuilds only the requested box: box 3 from the sprite frame, box 1 from params
      // 3..6; other box types change nothing.
      if (boxType == 3) {
        updatePathOffset();
        int sequence = getCellX();
        int frame = getCellY();

        fillFrameRect(this.sprite.getSprite(), this.bounds, sequence, frame, this.posX, this.posY, this.flags & 0x1);
      }

      if (boxType == 1) {
        this.bounds2 = Game.ensureRect(this.bounds2);

        this.bounds2[0] = (this.posX + (this.params[3] << 8));
        this.bounds2[1] = (this.posY + (this.params[4] << 8));
        this.bounds2[2] = (this.bounds2[0] + (this.params[5] << 8));
        this.bounds2[3] = (this.bounds2[1] + (this.params[6] << 8));
      }
    }
    else if (this.kind == 33) {
      if (boxType == 3) {
        this.bounds[0] = this.posX;
        this.bounds[1] = this.posY;
        this.bounds[2] = (this.posX + (this.params[3] << 8));
        this.bounds[3] = (this.posY + (this.params[4] << 8));
      }
    } else if (this.kind == 40) {
      if (boxType == 3) {
        TileMapRenderer renderer = this.sprite.getSprite();
        // Uses frame 0 of the current sequence, not the current frame, and the renderer's box for
        // that cell; each edge is an offset shifted left by 8 from the position.
        int cell = renderer.cellIndexOf(this.sprite.getSequence(), 0);
        int left = renderer.boxX(cell);
        int top = renderer.boxY(cell);
        int right = renderer.boxWidth(cell) + left;
        int bottom = renderer.boxHeight(cell) + top;

        this.bounds[0] = (this.posX + (left << 8));
        this.bounds[1] = (this.posY + (top << 8));
        this.bounds[2] = (this.posX + (right << 8));
        this.bounds[3] = (this.posY + (bottom << 8));
      }
      else if (boxType == 0) {
        this.altBounds = Game.ensureRect(this.altBounds);
        this.altBounds[0] = (this.posX + (this.params[2] << 8));
        this.altBounds[1] = (this.posY + (this.params[3] << 8));
        this.altBounds[2] = (this.posX + (this.params[2] << 8) + (this.params[4] << 8));
        this.altBounds[3] = (this.posY + (this.params[3] << 8) + (this.params[5] << 8));
      }
      else if (boxType == 1) {
        this.bounds2 = Game.ensureRect(this.bounds2);
        this.bounds2[0] = (this.posX + (this.params[6] << 8));
        this.bounds2[1] = (this.posY + (this.params[7] << 8));
        this.bounds2[2] = (this.posX + (this.params[6] << 8) + (this.params[8] << 8));
        this.bounds2[3] = (this.posY + (this.params[7] << 8) + (this.params[9] << 8));
      }
    }
    else if (this.kind == 42) {
      if (boxType == 3) {
        this.bounds[0] = (this.posX + (this.params[2] << 8));
        this.bounds[1] = (this.posY + (this.params[3] << 8));
        this.bounds[2] = (this.bounds[0] + (this.params[4] << 8));
        this.bounds[3] = (this.bounds[1] + (this.params[5] << 8));
      }
    }
    else if (this.kind == 43) {
      if (boxType == 3) {
        // The 5 is added to the position without the << 8 scaling the other kinds use.
        this.bounds[0] = (this.posX - 5);
        this.bounds[1] = (this.posY - 5);
        this.bounds[2] = (this.posX + 5);
        this.bounds[3] = (this.posY + 5);
      }
    }
    else if ((this.kind == 21) &&
      (boxType == 3)) {
      // Kind 21 fills only box 3, a 20-unit square around the position.
      this.bounds[0] = (this.posX - 2560);
      this.bounds[1] = (this.posY - 2560);
      this.bounds[2] = (this.posX + 2560);
      this.bounds[3] = (this.posY + 2560);
    }
  }

  /**
   * Rebuilds the requested box and tests it against Game.viewRect. Boxes 0 and 1 return false when
   * Game.isRectEmpty reports them empty; box 3 is tested without that check; box 2 and any other
   * value return false without a rebuild.
   */
  final boolean checkOverlap(int boxType) {
    switch (boxType) {
      case 0:
        updateBounds(0);
        if (Game.isRectEmpty(this.altBounds))
          break;
        return Game.rectsOverlap(this.altBounds, Game.viewRect);
      case 1:
        updateBounds(1);
        if (Game.isRectEmpty(this.bounds2))
          break;
        return Game.rectsOverlap(this.bounds2, Game.viewRect);
      case 3:
        updateBounds(3);
        return Game.rectsOverlap(this.bounds, Game.viewRect);
    }
    return false;
  }

  /**
   * After tryMove, points each nonzero velocity's acceleration against it with size step, and
   * returns true only when both speeds are within |step|. Example: velX -300, velY 50 and step 100
   * give accX 100, accY -100 and false, since 300 > 100. A zero velocity leaves its acceleration
   * unchanged, and the new accelerations are only stored here, not added to the velocities.
   */
  public final boolean isNear(int step)
  {
    tryMove();

    if (this.velX != 0) {
      this.accX = (this.velX < 0 ? step : -step);
    }

    boolean stoppedX = GLLib.abs(this.velX) <= GLLib.abs(step);

    if (this.velY != 0) {
      this.accY = (this.velY < 0 ? step : -step);
    }

    return (stoppedX) && (GLLib.abs(this.velY) <= GLLib.abs(step));
  }

  /**
   * Sprite sequence, or -1 when there is no sprite or renderer; updateBounds rejects negative
   * values.
   */
  final int getCellX() {
    int i = -1;
    if ((this.sprite != null) && (this.sprite.getSprite() != null)) {
      i = this.sprite.getSequence();
    }
    return i;
  }

  /**
   * Sprite frame, or -1 without a sprite or renderer, which fails the frame range test in
   * updateBounds.
   */
  final int getCellY() {
    int i = -1;
    if ((this.sprite != null) && (this.sprite.getSprite() != null)) {
      i = this.sprite.getFrame();
    }
    return i;
  }

  final void setLayer(int value) {
    this.cooldown3 = value;
  }

  /**
   * Returns 0 without a sprite or renderer, so no frame can pass the range test in updateBounds.
   */
  final int getCellSize() {
    if ((this.sprite != null) && (this.sprite.getSprite() != null)) {
      return this.sprite.getFrameCount();
    }
    return 0;
  }

  /**
   * Needs sprite to be set, since it is used without a null check; returns the sprite's isFinished
   * result.
   */
  final boolean isTargetReady() {
    return this.sprite.isFinished();
  }
}
