/*
 * Holds one game object's position, movement, collision state and links, and answers the game
 * loop's questions about what the object may do. Positions are fixed point with 8 fractional bits,
 * and tiles are 16 pixels, so a world coordinate becomes a tile index by shifting right 8 and
 * dividing by 16. Tile codes around the object are cached in animBytes by updateTileCodes or
 * getTileCode, and later checks such as isGrounded2 read that cache, so one of those must run
 * first in a frame. Most readiness checks combine state, flags bits tested through checkFlag, and
 * slots of params whose meaning depends on kind.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;

class Actor {
   int state;
   int kind;
   /**
    * World position in fixed point; the pixel value is posX >> 8.
    */
   int posX;
   int posY;
   private int baseX;
   int altitude;
   int velX;
   int velY;
   int screenX;
   int screenY;
   private int heightOffset;
   int flags;
   /**
    * Per-kind data slots; the same index holds different data for different kinds.
    */
   int[] params;
   int cooldown;
   /**
    * Read as left, top, right and bottom in fixed point, in that order, by updateTileCodes and
    * drawGauge.
    */
   int[] hitBox;
   int[] hitBox2;
   private boolean moved;
   private boolean hidden;
   private boolean transientFlagC;
   private boolean transientFlagD;
   int[] anchor;
   int cooldown2;
   Sprite sprite;
   ScriptTrack effect2;
   Actor childActor;
   Actor linked;
   Actor owner;
   /**
    * Cached tile codes: 0 to 3 are the left, top, right and bottom box edges, 4 to 7 the corners,
    * 8 the centre tile, and 9 to 12 the centre's up, left, right and down neighbours.
    */
   byte[] animBytes = new byte[13];

   /**
    * Kind 20 changes stance-dependent state and may step or remove itself or the spawn it finds
    * through params[6]. Every other kind gets flag 32 and is unlinked from the selection, the
    * dialog session and the player's last attacker when it holds those roles.
    */
   final void detach() {
      if (this.kind == 20) {
         if (this.isZeroStance()) {
            Actor spawn = findSpawnById(this.params[6]);
            // In state 1 this actor steps and marks the spawn; in states 2 and 3 the roles swap.
            // The spawn may be null, so it is checked before use.
            if (this.state == 1) {
               this.applyStep(7);
               if (spawn != null) {
                  spawn.params[5] = 2;
               }
            } else if (this.state == 2 || this.state == 3) {
               if (spawn != null) {
                  spawn.applyStep(7);
               }

               this.params[5] = 2;
            }
         } else if (this.isOneStance() || this.isThreeStance()) {
            this.params[5] = 3;
            // Only states 11 and 12 act here; state 11 steps, state 12 removes the actor, and any
            // other state just keeps params[5] at 3.
            if (this.state == 11) {
               this.applyStep(7);
            } else if (this.state != 10 && this.state == 12) {
               this.markRemoved();
            }
         }
      } else {
         this.flags |= 32;
         if (this.kind == 100 && this.params[0] == 6) {
            this.flags &= ~4;
         }

         // Restoring the previous game state keeps the world from staying in a selection mode
         // whose actor is gone.
         if (GameWorld.selectedActor != null && GameWorld.selectedActor == this) {
            GameWorld.selectedActor = null;
            GameWorld.setGameState(GameWorld.previousGameState);
         }

         if (GameWorld.dialogActor != null && GameWorld.dialogActor == this) {
            PlayerUnit.resetSession();
         }

         if (this.kind == 104 && this.params[2] == 7) {
            GameWorld.player.lastAttacker = null;
         }

      }
   }

   /**
    * Converts world position to view-relative pixels; fromTilePos reverses it, but the 8
    * fractional bits are lost. For example, posX 4660 gives pixel 18, with view 10 screenX is 8,
    * and converting back yields (8 + 10) << 8 = 4608.
    */
   final void toTilePos() {
      this.screenX = this.posX >> 8;
      this.screenX -= Sprite.getViewX();
      this.screenY = this.posY >> 8;
      this.screenY -= Sprite.getViewY();
      this.heightOffset = this.baseX >> 8;
   }

   final void fromTilePos() {
      this.posX = this.screenX;
      this.posX += Sprite.getViewX();
      this.posX <<= 8;
      this.posY = this.screenY;
      this.posY += Sprite.getViewY();
      this.posY <<= 8;
      this.baseX = this.heightOffset;
      this.baseX <<= 8;
   }

   final int getAngle() {
      return this.cooldown2;
   }

   /**
    * The value 95 in cooldown2 is a marker that defers to a kind-specific slot: params[39] for
    * kind 0, params[35] for kind 27, params[20] for kind 8. Other kinds return 95 itself.
    */
   final int getSubtype() {
      if (this.cooldown2 != 95) {
         return this.cooldown2;
      } else if (this.kind == 0) {
         return this.params[39];
      } else if (this.kind == 27) {
         return this.params[35];
      } else {
         return this.kind == 8 ? this.params[20] : this.cooldown2;
      }
   }

   /**
    * Samples the tile under the centre and caches it in animBytes[8]. For example, posX 10240 is
    * pixel 40, and 40 / 16 gives tile column 2. The returned value is the byte cast of the lookup.
    */
   final int getTileCode() {
      int tileX = this.posX >> 8;
      int tileY = this.posY >> 8;
      tileX /= 16;
      tileY /= 16;
      this.animBytes[8] = (byte)GameWorld.getTileAt(tileX, tileY);
      return this.animBytes[8];
   }

   public final void updateTileCodes() {
      // The hitBox must be refreshed before its edges are turned into tile rows and columns below.
      this.updateBounds(1);
      int tileX = (this.posX >> 8) / 16;
      int tileY = (this.posY >> 8) / 16;
      int topRow = (this.hitBox[1] >> 8) / 16;
      int bottomRow = (this.hitBox[3] >> 8) / 16;
      int leftColumn = (this.hitBox[0] >> 8) / 16;
      int rightColumn = (this.hitBox[2] >> 8) / 16;
      // tiles at the box edges and corners, the centre and its four neighbours
      this.animBytes[1] = (byte)GameWorld.getTileAt(tileX, topRow);
      this.animBytes[3] = (byte)GameWorld.getTileAt(tileX, bottomRow);
      this.animBytes[0] = (byte)GameWorld.getTileAt(leftColumn, tileY);
      this.animBytes[2] = (byte)GameWorld.getTileAt(rightColumn, tileY);
      this.animBytes[4] = (byte)GameWorld.getTileAt(leftColumn, topRow);
      this.animBytes[5] = (byte)GameWorld.getTileAt(rightColumn, topRow);
      this.animBytes[6] = (byte)GameWorld.getTileAt(leftColumn, bottomRow);
      this.animBytes[7] = (byte)GameWorld.getTileAt(rightColumn, bottomRow);
      this.animBytes[8] = (byte)GameWorld.getTileAt(tileX, tileY);
      this.animBytes[10] = (byte)GameWorld.getTileAt(tileX - 1, tileY);
      this.animBytes[11] = (byte)GameWorld.getTileAt(tileX + 1, tileY);
      this.animBytes[9] = (byte)GameWorld.getTileAt(tileX, tileY - 1);
      this.animBytes[12] = (byte)GameWorld.getTileAt(tileX, tileY + 1);
   }

   /**
    * Reads only the cached centre tile, so it reflects the last updateTileCodes or getTileCode
    * call. Flag 512 switches which set of four tile codes counts as a match.
    */
   final boolean isGrounded2() {
      byte tile = this.animBytes[8];
      return (this.flags & 512) == 0 ? tile == 5 || tile == 6 || tile == 7 || tile == 4 : tile == 18 || tile == 19 || tile == 20 || tile == 21;
   }

   final boolean isStatic() {
      return (this.flags & 2048) != 0 || this.kind == 2 || this.kind == 108 || this.kind == 31;
   }

   final void syncOwnerFlag() {
      if (this.sprite != null) {
         // Mirrors bit 1 of flags into the sprite's draw flags; the mask -2 clears only the lowest
         // bit.
         if ((this.flags & 1) != 0) {
            this.sprite.drawFlags |= 1;
         } else if ((this.flags & 1) == 0) {
            this.sprite.drawFlags &= -2;
         }

      }
   }

   public final boolean isLocked() {
      return this.checkFlag(1024);
   }

   public final boolean isStunned() {
      return this.checkFlag(512);
   }

   /**
    * True only when neither bit 1024 nor bit 512 is set.
    */
   public final boolean isFree() {
      return this.checkFlag(1024) ? false : !this.checkFlag(512);
   }

   /**
    * Sums getElementData over indices 0 to getCellSize() - 1 for the current cell column; a size
    * of zero or less yields 0.
    */
   final int sumCells() {
      int cellX = this.getCellX();
      int cellCount = this.getCellSize();
      int total = 0;
      SpriteSheetRenderer map = this.getMap();

      for(int index = 0; index < cellCount; ++index) {
         total += map.getElementData(cellX, index);
      }

      return total;
   }

   /**
    * Restarts the counter at 3 only once it has expired, so repeated calls while it is running do
    * not extend it. From 3, three tickCooldown calls make isCooldownReady true.
    */
   public final void startCooldown() {
      if (this.cooldown <= 0) {
         this.cooldown = 3;
      }

   }

   public final void tickCooldown() {
      if (--this.cooldown <= 0) {
         this.cooldown = 0;
      }

   }

   public final boolean isCooldownReady() {
      return this.cooldown <= 0;
   }

   /**
    * Maps the signs of the velocity to an octant: velY < 0 alone gives 0, then 1 for +x-y, 2 for
    * +x, 3 for +x+y, 4 for +y, 5 for -x+y, 6 for -x and 7 for -x-y. Zero velocity returns -1.
    */
   final int getDirection8() {
      int direction = -1;
      if (this.velX > 0) {
         if (this.velY > 0) {
            direction = 3;
         } else if (this.velY < 0) {
            direction = 1;
         } else {
            direction = 2;
         }
      } else if (this.velX < 0) {
         if (this.velY > 0) {
            direction = 5;
         } else if (this.velY < 0) {
            direction = 7;
         } else {
            direction = 6;
         }
      } else if (this.velY > 0) {
         direction = 4;
      } else if (this.velY < 0) {
         direction = 0;
      }

      return direction;
   }

   final boolean hasPath() {
      return this.effect2 != null;
   }

   /**
    * Clears the four per-frame booleans together; none of them is read elsewhere in this class.
    */
   final void clearFlags() {
      this.moved = false;
      this.hidden = false;
      this.transientFlagC = false;
      this.transientFlagD = false;
   }

   public final boolean isInvisible() {
      return this.checkFlag(536870912);
   }

   public final boolean isPhaseZero() {
      return this.params[6] == 0;
   }

   public final boolean isPhaseOne() {
      return this.params[6] == 1;
   }

   public final boolean isPhaseTwo() {
      return this.params[6] == 2;
   }

   public final boolean canAct2() {
      if (this.hasPath()) {
         return false;
      } else {
         return !this.canAct() ? false : !this.checkFlag(64) && !this.isStructure() && this.state != 0;
      }
   }

   public final boolean isDefaultKind() {
      return this.params[0] == 0;
   }

   public final boolean isSpecialKind() {
      return GameWorld.kindCategories[this.params[0]] == 21;
   }

   public final boolean isBaseKind() {
      return this.params[0] == 0;
   }

   public final Actor getTarget() {
      if (this.linked == null) {
         // The lookup by params[5] is cached in linked, so a later change to params[5] is not
         // picked up until linked is set back to null.
         this.linked = GameWorld.findActorById(this.params[5]);
      }

      return this.linked;
   }

   public final boolean isCollectible() {
      return this.params[2] == 11;
   }

   final void releaseMount() {
      // The mounted child is removed as well as unlinked, so it does not outlive its holder.
      if (this.childActor != null) {
         this.childActor.markRemoved();
         this.childActor = null;
      }

   }

   /**
    * Puts the child into the mounted flag state (16 off, 8 and 4 on) and copies this actor's 1024
    * bit onto it. clearMountFlags undoes the first three bits but leaves 1024 as it was.
    */
   final void syncMount() {
      if (this.childActor != null) {
         this.childActor.flags &= ~16;
         this.childActor.flags |= 8;
         this.childActor.flags |= 4;
         if (this.checkFlag(1024)) {
            this.childActor.setFlag(1024);
         } else {
            this.childActor.clearFlag(1024);
         }
      }

   }

   final void clearMountFlags() {
      if (this.childActor != null) {
         this.childActor.flags |= 16;
         this.childActor.flags &= ~8;
         this.childActor.flags &= ~4;
      }

   }

   /**
    * Runs only in state 1 and never for params[0] 28 or 7. A clear line of sight over the area
    * given by params[8] to params[11] moves the actor to state 2 at once; otherwise it looks for
    * zones and boxes among all world actors.
    */
   public final void scanForTargets() {
      if (this.state == 1) {
         if (this.params[0] != 28 && this.params[0] != 7) {
            boolean inSight = this.hasLineOfSight(this.params[8], this.params[9], this.params[10], this.params[11], 1);
            if (inSight) {
               this.state = 2;
               this.params[19] = 0;
            } else {
               for(int index = 0; index < GameWorld.actorCount; ++index) {
                  Actor other = GameWorld.actors[index];
                  if (other.kind == 3) {
                     if (this.altitude <= 7680) {
                        // The mask is 2 for params[0] 8, 9 or 16, 1 for params[0] 0, and 0
                        // otherwise. A mask of 0 can never match a zone's params[7], so those
                        // actors skip zone triggers.
                        int mask = this.params[0] != 8 && this.params[0] != 9 && this.params[0] != 16 ? (this.params[0] == 0 ? 1 : 0) : 2;
                        boolean matches = (mask & other.params[7]) != 0 && other.state == 0;
                        // Only idle zones (state 0) count, and only while altitude is at most
                        // 7680, which is 30 pixels in fixed point.
                        if (matches) {
                           boolean inside = GameWorld.isInsideZone(this, other.hitBox2);
                           if (inside) {
                              this.state = 2;
                              this.params[19] = 0;
                              // The first zone or box hit switches to state 2 with params[15] set
                              // to 14, and the break stops the scan, so later actors are not
                              // checked.
                              this.params[15] = 14;
                              break;
                           }
                        }
                     }
                  } else if (other.kind == 108 && !GameWorld.player.checkFlag(1024) && (this.owner == GameWorld.player && GameWorld.player.target3 == null || GameWorld.player.target3 != null && !GameWorld.player.target3.checkFlag(512))) {
                     // A kind 108 box triggers only while the player lacks flag 1024, and either
                     // this actor belongs to the player with no target3 or target3 exists without
                     // flag 512. Actors with params[0] 1 never trigger on it.
                     boolean touching = GameWorld.touchesBox(this, other.hitBox);
                     if (touching && this.params[0] != 1) {
                        this.state = 2;
                        this.params[19] = 0;
                        this.params[15] = 14;
                        break;
                     }
                  }
               }
            }

         }
      }
   }

   public final void resetAction() {
      this.params[2] = 0;
   }

   public final boolean isSpecialState() {
      return this.state == 15 || this.state == 31 || this.state == 32 || this.state == 33 || this.state == 16 || this.state == 36 || this.state == 12 || this.state == 19 || this.state == 34 || this.state == 13 || this.state == 14 || this.state == 17 || this.state == 18 || this.state == 35 || this.state == 54 || this.state == 56 || this.state == 55 || this.state == 59 || this.state == 60 || this.state == 57 || this.state == 58 || this.state == 62 || this.state == 63 || this.state == 66 || this.state == 67;
   }

   public final boolean isInteractable() {
      // Level type 14 is the one case where an actor on a path can still be interacted with.
      if (this.hasPath() && GameWorld.getLevelType(GameWorld.currentLevel) != 14) {
         return false;
      } else if (this.isModeThreeReady()) {
         return false;
      } else {
         return !this.canAct() ? false : !this.checkFlag(64) && !this.isSpecialState() && this.state != 0 && this.state != 40 && this.state != 41 && this.state != 53 && this.state != 47;
      }
   }

   public final boolean isModeZeroReady() {
      return this.hasBlockingFlags() ? false : this.params[8] == 0;
   }

   public final boolean hasBlockingFlags() {
      // True unless hasBits reports both masks 16 and 32 on params[16]. This gates every
      // isModeXReady check, while isModeTwo, isModeFour and isModeFive ignore it.
      return !hasBits(this.params[16], 16) || !hasBits(this.params[16], 32);
   }

   public final boolean isModeOneReady() {
      return this.hasBlockingFlags() ? false : this.params[8] == 1;
   }

   public final boolean isModeThreeReady() {
      return this.hasBlockingFlags() ? false : this.params[8] == 3;
   }

   public final boolean isModeFourReady() {
      return this.hasBlockingFlags() ? false : this.params[8] == 4;
   }

   public final boolean isModeFiveReady() {
      return this.hasBlockingFlags() ? false : this.params[8] == 5;
   }

   public final boolean isModeTwo() {
      return this.params[8] == 2;
   }

   public final boolean isModeFive() {
      return this.params[8] == 5;
   }

   public final boolean isModeFour() {
      return this.params[8] == 4;
   }

   public final boolean canAttack() {
      if (!this.canAct()) {
         return false;
      } else if (this.checkFlag(64)) {
         return false;
      } else if (this.state == 0) {
         return false;
      } else {
         return this.state == 4 ? false : this.hasTraitBit2() && this.hasTraitBit4();
      }
   }

   public final void resetState() {
      this.state = 0;
   }

   /**
    * Pickup needs an active, idle actor with the flag-80 test passing. The player's group three
    * status then selects which second test applies. The final answer comes from bit 8192 of
    * params[4].
    */
   public final boolean canPickUp() {
      if (!this.canAct()) {
         return false;
      } else if (this.checkFlag(64)) {
         return false;
      } else if (this.state != 0) {
         return false;
      } else if (!this.isFlag80Set()) {
         return false;
      } else if (this.isFlag20Set() && !GameWorld.player.isGroupThree() || this.canAttackNow() && GameWorld.player.isGroupThree()) {
         boolean hasPickupBit = (this.params[4] & 8192) != 0;
         return hasPickupBit;
      } else {
         return false;
      }
   }

   public final void snapTo(Actor other) {
      // A null target is ignored rather than turning the sight angle.
      if (other != null) {
         this.updateSightAngle(other.posX, other.posY);
      }
   }

   public final void updateFacing() {
      // Bounds are refreshed in modes 3, 0 and 1 before the cell column is read. Columns 3, 0, 2
      // and 1 map to moves 3, 1, 4 and 2; any other column leaves the current move untouched.
      this.updateBounds(3);
      this.updateBounds(0);
      this.updateBounds(1);
      if (this.getCellX() == 3) {
         this.setMove(3);
      } else if (this.getCellX() == 0) {
         this.setMove(1);
      } else if (this.getCellX() == 2) {
         this.setMove(4);
      } else if (this.getCellX() == 1) {
         this.setMove(2);
      }

   }

   public final boolean isFlying() {
      return this.params[7] == 1;
   }

   public final boolean canUseAbility() {
      if (this.hasPath()) {
         return false;
      } else if (isHostileActive()) {
         return !this.canAct() ? false : !this.checkFlag(64) && this.state == 22;
      } else {
         return !this.canAct() ? false : !this.checkFlag(64) && this.state != 16 && this.state != 17 && this.state != 0 && this.state != 12 && this.state != 14 && this.state != 19;
      }
   }

   /**
    * The offset runs from other to this actor, and the unit vector is scaled by 2048 before
    * fixedToInt, giving twice the speed of aimAtSlow. Adding 4 mod 8 turns the velocity's octant
    * half way round for the facing, so octant 1 becomes 5.
    */
   public final void aimAt(Actor other) {
      int dx = this.posX - other.posX;
      int dy = this.posY - other.posY;
      int angle = GLLib.angleOf(dx, dy);
      this.velX = GLLib.cos(angle);
      this.velX *= 2048;
      this.velX = GLLib.fixedToInt(this.velX);
      this.velY = GLLib.sin(angle);
      this.velY *= 2048;
      this.velY = GLLib.fixedToInt(this.velY);
      this.setMoveDir((angleBetween(this.velX, this.velY) + 4) % 8);
      this.performAction(23);
   }

   public final void aimAtSlow(Actor other) {
      int dx = this.posX - other.posX;
      int dy = this.posY - other.posY;
      int angle = GLLib.angleOf(dx, dy);
      this.velX = GLLib.cos(angle);
      this.velX *= 1024;
      this.velX = GLLib.fixedToInt(this.velX);
      this.velY = GLLib.sin(angle);
      this.velY *= 1024;
      this.velY = GLLib.fixedToInt(this.velY);
      this.setMoveDir((angleBetween(this.velX, this.velY) + 4) % 8);
      this.performAction(22);
   }

   /**
    * With scaled movement the step is divided by the scale, the offset is added, and the sum is
    * divided again when applied. For example, with scale 2, dx 100 and offset 10 give 50 + 10 =
    * 60, then posX grows by 30. Without scaling, dx plus offset is added directly.
    */
   final void move(int dx, int dy, int offsetX, int offsetY) {
      if (GameWorld.scaledMovement) {
         dx /= GameWorld.movementScale;
         dx += offsetX;
         dy /= GameWorld.movementScale;
         dy += offsetY;
         this.posX += dx / GameWorld.movementScale;
         this.posY += dy / GameWorld.movementScale;
      } else {
         this.posX += dx + offsetX;
         this.posY += dy + offsetY;
      }

   }

   /**
    * Folds an octant into a frame index plus a mirror choice through setSelected. In mode 0,
    * directions 5 to 7 mirror onto 3 to 1, so direction 6 adds 2 and mirrors. Mode 1 adds 2 for
    * directions 3 to 5 and 1 for 2 or 6, with only 6 mirrored. Other modes keep base and mirror
    * for directions 5 and up.
    */
   final int adjustStep(int base, int mode, int direction) {
      if (mode == 0) {
         if (direction >= 5) {
            base += 8;
            base -= direction;
            this.setSelected(true);
         } else {
            base += direction;
            this.setSelected(false);
         }
      } else if (mode == 1) {
         if (direction >= 3 && direction <= 5) {
            ++base;
            ++base;
            this.setSelected(false);
         } else {
            if (direction == 2) {
               ++base;
               this.setSelected(false);
            } else if (direction == 6) {
               ++base;
               this.setSelected(true);
            } else {
               this.setSelected(false);
            }

         }
      } else if (direction >= 5) {
         this.setSelected(true);
      } else {
         this.setSelected(false);
      }

      return base;
   }

   public final boolean canReach(int fromX, int fromY, int toX, int toY) {
      boolean wasStunned = false;
      if (this.checkFlag(512)) {
         wasStunned = true;
      }

      // cooldown2 is read here as a layer value: values above 20 are measured down from 70, others
      // from 20. The offset lets the layer switch bands below while keeping its position within
      // the band, so layer 15 (offset 5) becomes 65 on a type 12 layer.
      int layer = this.cooldown2;
      int layerOffset;
      if (layer > 20) {
         layerOffset = 70 - layer;
      } else {
         layerOffset = 20 - layer;
      }

      int dx = toX - fromX;
      int dy = toY - fromY;
      // one step per 16-pixel tile along the longer axis
      int steps = GLLib.max((GLLib.abs(dx) >> 8) / 16, (GLLib.abs(dy) >> 8) / 16) + 1;
      int stepX = dx / steps;
      int stepY = dy / steps;
      int step = 0;
      int y = fromY;
      int x = fromX;

      GridPoint reached;
      while(true) {
         // If every sample is standable, the reached point is set to the exact target, even when
         // integer division left the last sample short of it.
         if (step >= steps) {
            reached = new GridPoint(toX, toY);
            break;
         }

         x += stepX;
         y += stepY;
         if (!this.canStandAt(x, y)) {
            reached = new GridPoint(x, y);
            break;
         }

         ++step;
      }

      GridPoint target = new GridPoint(toX, toY);
      // The layer is read at the start point, in pixels. Type 13 sets flag 32768 and keeps the
      // earlier 512 state; other types leave the flags and layer alone.
      int layerType = GameWorld.getLayerAt(fromX >> 8, fromY >> 8);
      if (layerType == 12) {
         this.setFlag(512);
         this.cooldown2 = 70 - layerOffset;
      } else if (layerType == 1) {
         this.clearFlag(512);
         this.cooldown2 = 20 - layerOffset;
      } else if (layerType == 13) {
         this.setFlag(32768);
         if (wasStunned) {
            this.setFlag(512);
            this.cooldown2 = 70 - layerOffset;
         } else {
            this.clearFlag(512);
            this.cooldown2 = 20 - layerOffset;
         }
      }

      // Compares whole pixels, so stopping inside the same pixel as the target still counts as
      // reaching it.
      return target.x >> 8 == reached.x >> 8 && target.y >> 8 == reached.y >> 8;
   }

   public final Actor spawnChild(int spawnType, int targetX, int targetY) {
      // The child is flagged with 2052, which includes 2048 so isStatic reports it as static, and
      // it is drawn one layer above this actor.
      Actor child = GameWorld.spawnActor(this.posX, this.posY, 31, 8);
      child.setFlag(2052);
      child.cooldown2 = this.cooldown2;
      ++child.cooldown2;
      int startX = this.anchor[0];
      int startY = this.anchor[1];
      int middleX = startX + targetX;
      middleX >>= 1;
      // params[4] to params[9] hold start, midpoint and end points. The midpoint's y is the
      // smaller of the start and target y values minus 10200 fixed-point units.
      int topY = startY <= targetY ? startY : targetY;
      child.params[2] = 0;
      child.params[4] = startX;
      child.params[5] = startY;
      child.params[6] = middleX;
      child.params[7] = topY - 10200;
      child.params[8] = targetX;
      child.params[9] = targetY;
      return child;
   }

   public final void drawGauge(Graphics graphics) {
      if (!this.checkFlag(64)) {
         if (this.canAct()) {
            if (!this.isGrounded()) {
               // The gauge is skipped only while a playing scene asks for the HUD to be hidden.
               if (GameWorld.activeScene == null || !GameWorld.activeScene.isPlaying() || !GameWorld.sceneHidesHud) {
                  int x = this.screenX;
                  x += -17;
                  int y = this.screenY;
                  int value = 0;
                  int max = 0;
                  // Defaults give a 35 by 3 bar starting 17 pixels left of the screen position,
                  // roughly centred. Kinds not listed keep max at 0 and draw nothing.
                  int width = 35;
                  int height = 3;
                  int color = 65280;
                  switch(this.kind) {
                  case 1:
                     value = this.params[2];
                     max = this.params[4];
                     y += -60;
                     break;
                  case 12:
                     if (this.hasTraitBit2() && !this.hasTraitBit4() || this.hasTraitBit1()) {
                        return;
                     }

                     value = this.params[0];
                     max = this.params[1];
                     y += 8;
                     break;
                  case 14:
                     value = this.params[0];
                     max = this.params[1];
                     y += -60;
                     break;
                  case 20:
                     value = this.params[8];
                     max = this.params[9];
                     // Kind 20 uses a fixed, wider bar on the screen instead of one following the
                     // actor.
                     x = 105;
                     y = 228;
                     width = 110;
                     height = 10;
                     break;
                  case 39:
                     value = this.params[6];
                     max = this.params[5];
                     this.updateBounds(1);
                     // Kind 39 sizes the bar to its hitbox width and centres it on the box; an
                     // empty box keeps the default placement.
                     if (!GameWorld.isEmptyBox(this.hitBox)) {
                        width = GLLib.fixedToInt(this.hitBox[2] - this.hitBox[0]);
                        int centerX = midX(this.hitBox);
                        int centerY = midY(this.hitBox);
                        x = centerX >> 8;
                        x -= Sprite.getViewX();
                        x -= width / 2;
                        y = centerY >> 8;
                        y -= Sprite.getViewY();
                     }
                  }

                  // A white fill with a black outline forms the background. The level bar turns
                  // red at or below a third of max, otherwise it stays green.
                  if (max > 0 && value > 0) {
                     graphics.setColor(16777215);
                     GLLib.fillRect(graphics, x, y, width, height);
                     graphics.setColor(0);
                     GLLib.drawRect(graphics, x, y, width, height);
                     if (value <= max / 3) {
                        color = 16711680;
                     }

                     graphics.setColor(color);
                     // Fill width is (width - 1) * value / max, at least 1. For example, value 10
                     // of max 40 on a 35-wide bar fills 34 * 10 / 40 = 8 pixels, in red since 10
                     // is at most 13.
                     value = (width - 1) * value;
                     value /= max;
                     if (value == 0) {
                        value = 1;
                     }

                     GLLib.fillRect(graphics, x + 1, y + 1, value, height - 1);
                  }

               }
            }
         }
      }
   }
}
