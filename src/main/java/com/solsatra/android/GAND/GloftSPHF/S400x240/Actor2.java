/*
 * Holds the per-frame state of a game actor: position, velocity and acceleration in fixed point
 * with 8 fractional bits, a bit field of flags, a params array whose slots mean different things
 * per kind, cooldown counters, and links to a child, an owner and a follower. Terrain is sampled
 * into directionKeys by turning positions into 16-pixel tile indices and asking Game.getTileAt.
 * updateStateFlags, isOnRoughTerrain and moveTowardTarget then combine those tile codes with the
 * 512 flag that isSwimming tests. Removal runs through onDeath and destroy, and both drop Game's
 * focus and target references to the actor. saveScreenPos must run before paintHealthBar, which
 * draws at screenX and screenY.
 */
package com.solsatra.android.GAND.GloftSPHF.S400x240;

// Actor state changes, velocity and cooldown handling, terrain sampling, flag tests,
// target checks and health bar painting.
// Members used here and declared with the rest of the class:
//   final boolean hasFlag(int mask)
//   final void addFlags(int mask)
//   final void clearFlags(int mask)
//   final void updateBounds(int index)
//   final int getCellX()
//   final int getCellSize()
//   final void setFlagged(boolean on)
//   public final void setAction(int action)
//   public final void setTurnAction(int action)
//   static boolean isDisabled(Actor2 other)
//   private static Actor2 findByType(int id)
//   private static int countActive2()
//   private static boolean canShowPanel()
//   private static boolean hasBits(int value, int mask)
//   public static int angleBetween(int dx, int dy)
//   static int centerX(int[] bounds)
//   static int centerY(int[] bounds)
//   private boolean hasPathTo(int target)
//   private boolean updateBehavior()
//   private boolean hasAltTargeting()
//   private boolean isTargetable()
//   private boolean canAttack()
//   private boolean canAutoAttack()
//   private boolean isSpecialType()
//   private boolean isPairedMode()
//   private boolean isSoloMode()
//   private boolean isSoloVariant()
//   private boolean hidesHealthBar()
//   private boolean isActive()
//   private boolean isRevealed()
//   private boolean canStandAt(int x, int y)
//   private void updateAngle7(int x, int y)
//   private void rollSkill(int skill)
//   private void handleCommand(int command)
//   private void setFacing(int facing)
class Actor2 {
   /**
    * Shared by every actor. updateTimers sets it to 90000 when it is 0 or less for a kind-100
    * actor with params[0] of 6, or to params[9] * 1000 for a kind-104 actor with subtype 27.
    */
   public static int bonusTotal;
   /**
    * Counter shared by all kind-41 actors, bumped on each updateTimers call and reset to 0 only
    * once it has passed 2 and countActive2 returns 0.
    */
   private static int sCameraY;
   /**
    * Same counting scheme as sCameraY, but bumped by kind-22 actors.
    */
   private static int sShakeOffset;
   /**
    * Shared across actors. In updateTimers the first paired kind-20 actor to recover only
    * increments it; any later recovery, once it is nonzero, runs handleCommand(9) instead.
    */
   public static int hitCount;
   /**
    * Compared against fixed codes by most predicates below; setState2 copies the old value into
    * prevState, but resetState and checkAggro write it directly and leave prevState alone.
    */
   int state;
   int prevState;
   int kind;
   /**
    * Fixed point with 8 fractional bits: posX >> 8 is the pixel column, and a further division by
    * 16 gives the tile column, so 25600 is pixel 100 and tile 6.
    */
   int posX;
   int posY;
   /**
    * Kept in fixed point like posX; saveScreenPos stores it in pixels as heightOffset, and
    * restoreScreenPos converts it back.
    */
   private int hitOffsetX;
   /**
    * A negative value makes isExpired true; checkAggro consults kind-3 zones only while it is at
    * most 7680.
    */
   int animFrame;
   int velX;
   int velY;
   /**
    * One-step acceleration: applyVelocity adds it into velX and then sets it to 0, so a caller
    * must set it again on each frame it should act.
    */
   int accX;
   int accY;
   /**
    * Pixel position relative to the sprite layer origin, written by saveScreenPos and read by
    * paintHealthBar.
    */
   int screenX;
   int screenY;
   private int heightOffset;
   int flags;
   /**
    * Slot meanings depend on kind; takeDamage and isDead, for example, treat params[6] as health.
    */
   int[] params;
   /**
    * Short countdown. startCooldown sets it to 3, tickCooldown decrements it with a floor of 0,
    * and isCooldownReady is true at 0.
    */
   int cooldown;
   /**
    * Filled by updateBounds; updateTerrainSamples reads index 0 as left, 1 as top, 2 as right and
    * 3 as bottom, all in fixed point.
    */
   int[] bounds2;
   int[] altBounds;
   private boolean collideUp;
   private boolean collideDown;
   private boolean collideLeft;
   private boolean collideRight;
   /**
    * getMoveSpeed returns this value. Terrain transitions set it to 70 or 20, or to those bases
    * minus an offset in moveTowardTarget, and getDisplayType treats 95 as a redirect.
    */
   int cooldown3;
   int typeId;
   SpriteEngine sprite;
   SpriteEngine altSprite;
   Effect effect;
   ScriptRunner effect2;
   Actor2 child;
   Actor2 attackTarget;
   Actor2 follower;
   /**
    * Tile codes from updateTerrainSamples: 0 to 3 are left, top, right and bottom edge midpoints,
    * 4 to 7 the corners, 8 the center tile, and 9 to 12 the tiles above, left of, right of and
    * below the center.
    */
   byte[] directionKeys = new byte[13];

   /**
    * Returns whether the actor may move onto tile code `tile` and changes mode flags on the way.
    * Tile 16 sets 16384, and tile 13 sets 32768, both only on land or in the 512 mode. While 16384
    * is set, tile 12 turns on 512 with speed 70 and tile 1 turns it off with speed 20. While 32768
    * is set, the move is refused if it leaves the current mode: 512 with tile 1, or no 512 with
    * tile 12. Otherwise 32768 is cleared. Example: with 32768 and 512 set, tile 12 clears 32768
    * and returns true, while tile 1 returns false and changes nothing.
    */
   final boolean updateStateFlags(int tile) {
      boolean allowed;
      if (tile == 16 && (this.isOnLand() || this.hasFlag(512))) {
         this.addFlags(16384);
         this.cooldown3 = 70;
         allowed = true;
      } else if (!this.hasFlag(32768) && tile == 13 && (this.isOnLand() || this.hasFlag(512))) {
         this.addFlags(32768);
         allowed = true;
      } else if (this.hasFlag(16384) && (tile == 12 || tile == 1)) {
         if (tile == 12) {
            this.addFlags(512);
            this.cooldown3 = 70;
         } else if (tile == 1) {
            this.clearFlags(512);
            this.cooldown3 = 20;
         }

         // Applies after either tile, so the 16384 state always lasts for a single transition.
         this.clearFlags(16384);
         allowed = true;
      } else if (this.hasFlag(32768) && (tile == 12 || tile == 1)) {
         if (this.hasFlag(512) && tile == 1) {
            allowed = false;
         } else if (!this.hasFlag(512) && tile == 12) {
            allowed = false;
         } else {
            this.clearFlags(32768);
            allowed = true;
         }
      } else if (this.hasFlag(512)) {
         // Water state
         allowed = tile == 12
               || tile == 13
               || tile == 18
               || tile == 19
               || tile == 20
               || tile == 21;
      } else {
         // The land whitelist. Every code here except 15 also appears in the 512 list or in
         // isOnRoughTerrain's land set.
         allowed = tile == 1
               || tile == 15
               || tile == 4
               || tile == 5
               || tile == 6
               || tile == 7
               || tile == 13
               || tile == 15;
      }

      return allowed;
   }

   /**
    * Runs the entry work for the new state before storing it, so the case code still sees the old
    * state in this.state. Only states 2 and 3 have entry work; any other code is just stored.
    */
   public final void setState2(int newState) {
      switch (newState) {
         case 2:
            Game.playSound(16);
            if (this.hasPathTo(3)) {
               Game.onActivation();
            }

            // A params[2] of -1 becomes Integer.MAX_VALUE in params[1]; any other value is copied
            // unchanged.
            if (this.params[2] == -1) {
               this.params[1] = Integer.MAX_VALUE;
            } else {
               this.params[1] = this.params[2];
            }

            // Replaces any previous effect2 with a fresh runner on the track found for params[6].
            // Because effect2 is then non-null, hasAnimator becomes true, and that gates
            // isIdleAndFree, isInteractable and canBeTargeted.
            if (this.params[6] > 0) {
               this.effect2 = new ScriptRunner();
               this.effect2.start(ScriptRunner.indexOfTrack(this.params[6]));
               this.effect2.resume();
               this.updateBehavior();
            }
            break;
         case 3:
            this.params[3] = this.params[4];
            break;
      }

      this.prevState = this.state;
      this.state = newState;
   }

   /**
    * Applies a hit only while state is 0 and isDisabled is false. Damage type 8 also needs
    * hasAltTargeting, and type 17 needs isTargetable. Health in params[6] is reduced with no
    * floor, and Game.onActorKilled runs whenever the result is 0 or less. Example: health 10 and
    * damage 12 leave -2 and trigger the kill path.
    */
   public final void takeDamage(int sourceX, int sourceY, int damage, int damageType, int extra) {
      if (this.state == 0 && !isDisabled(this)) {
         if (damageType != 8 || this.hasAltTargeting()) {
            if (damageType != 17 || this.isTargetable()) {
               GLLib.atan2(sourceX, sourceY);
               this.params[6] -= damage;
               if (damageType == 1) {
                  this.rollSkill(3);
               }

               if (this.params[0] == 5) {
                  this.rollSkill(0);
               }

               // Runs for every accepted hit, before the kill check.
               Game.onActorHit(this);

               if (this.params[6] <= 0) {
                  Game.playSound(34);
                  Game.onActorKilled(this);
               }

            }
         }
      }
   }

   /**
    * Zeroing acceleration as well as velocity means the next applyVelocity adds nothing on this
    * axis.
    */
   public final void clearVelocityX() {
      this.velX = 0;
      this.accX = 0;
   }

   public final void clearVelocityY() {
      this.velY = 0;
      this.accY = 0;
   }

   public final void clearVelocity() {
      this.velX = 0;
      this.velY = 0;
      this.accX = 0;
      this.accY = 0;
   }

   final boolean isExpired() {
      return this.animFrame < 0;
   }

   /**
    * Integrates acceleration into velocity and velocity into position. In slow motion each step is
    * divided by Game.slowFactor with integer truncation: with factor 2 and velX 512, posX moves
    * 256 (one pixel) instead of 512.
    */
   final void applyVelocity() {
      if (Game.slowMotion) {
         this.velX += this.accX / Game.slowFactor;
         this.velY += this.accY / Game.slowFactor;
         this.posX += this.velX / Game.slowFactor;
         this.posY += this.velY / Game.slowFactor;
      } else {
         this.velX += this.accX;
         this.velY += this.accY;
         this.posX += this.velX;
         this.posY += this.velY;
      }

      // Acceleration is consumed here, so it affects exactly one integration step.
      this.accY = 0;
      this.accX = 0;
   }

   /**
    * Marks the actor with 65536 and sets Game.actorsDirty rather than removing it. It then clears
    * Game's focus and target references to it, and for a kind-104 actor with params[2] of 7 the
    * player's secondaryTarget. Finally it destroys the child, recursively through the same method.
    */
   final void destroy() {
      this.flags |= 65536;
      Game.actorsDirty = true;
      if (Game.focusedActor != null && Game.focusedActor == this) {
         Game.focusedActor = null;
         Game.setFocus(Game.defaultFocus);
      }

      if (Game.targetedActor != null && Game.targetedActor == this) {
         PlayerActor.resetTarget();
      }

      if (this.kind == 104 && this.params[2] == 7) {
         Game.player.secondaryTarget = null;
      }

      // A kind-11 actor also marks every kind-11 actor whose params[5] or typeId equals its
      // typeId, itself included. These are flagged directly, so their own children and references
      // are not handled here.
      if (this.kind == 11) {
         int parentType = this.typeId;

         for (int j = 0; j < Game.actorCount; ++j) {
            Actor2 actor = Game.actors[j];
            if (actor != null
                  && actor.kind == 11
                  && (actor.params[5] == parentType || actor.typeId == parentType)) {
               actor.flags |= 65536;
            }
         }
      }

      if (this.child != null) {
         this.child.destroy();
         this.child = null;
      }

   }

   /**
    * Drops the global focus and target references plus the sprite, altSprite and effect2
    * references, and frees the effect. It neither sets 65536 nor touches the child.
    */
   final void releaseRefs() {
      // Reset PlayerActor target if it points to this
      if (Game.targetedActor != null && Game.targetedActor == this) {
         PlayerActor.resetTarget();
      }

      if (Game.focusedActor != null && Game.focusedActor == this) {
         Game.focusedActor = null;
         Game.setFocus(Game.defaultFocus);
      }

      // Release sprite & effect references
      this.sprite = null;
      this.altSprite = null;
      this.effect2 = null;

      if (this.effect != null) {
         this.effect.free();
         this.effect = null;
      }

   }

   /**
    * The 32 flag that onDeath sets for most kinds makes this false; updateTimers clears it again.
    */
   final boolean canAct() {
      return !this.hasFlag(32);
   }

   final boolean isStunned() {
      return this.hasFlag(16);
   }

   /**
    * The counter increments sit inside the conditions, so a kind-22 or kind-41 actor bumps its
    * shared counter on every call. When that counter is still 2 or less, control falls through to
    * the later tests. The !canAct branch revives the actor by clearing 32, 16 and 64, then applies
    * kind-specific side effects.
    */
   final void updateTimers() {
      if (this.kind == 22 && ++sShakeOffset > 2) {
         if (countActive2() == 0) {
            sShakeOffset = 0;
         }
      } else if (this.kind == 41 && ++sCameraY > 2) {
         if (countActive2() == 0) {
            sCameraY = 0;
         }
      } else if (!this.canAct()) {
         this.clearFlags(32);
         this.clearFlags(16);
         this.clearFlags(64);
         if (this.kind == 20) {
            if (this.isPairedMode()) {
               if (hitCount != 0) {
                  this.handleCommand(9);
               } else {
                  ++hitCount;
               }
            }
         } else if (this.kind == 101) {
            this.addFlags(4);
         } else if (this.kind == 100) {
            if (this.params[0] == 6) {
               this.addFlags(4);
               if (bonusTotal <= 0) {
                  bonusTotal = 90000;
               }
            }
         } else if (this.kind == 104 && this.params[2] == 27) {
            this.addFlags(8);
            this.addFlags(4);
            // Example: params[9] of 25 sets bonusTotal to 25000, replacing any earlier total.
            bonusTotal = this.params[9] * 1000;
         }
      }

   }

   /**
    * For kind 20, which never receives the 32 flag here, only paired and solo bookkeeping happens.
    * A paired actor looks up its partner by params[6]. In state 1 it runs command 7 itself and
    * sets the partner's params[5] to 2; in states 2 or 3 the partner runs command 7 and this
    * actor's params[5] becomes 2. A missing partner is skipped.
    */
   final void onDeath() {
      if (this.kind == 20) {
         if (this.isPairedMode()) {
            Actor2 linked = findByType(this.params[6]);
            if (this.state == 1) {
               this.handleCommand(7);
               if (linked != null) {
                  linked.params[5] = 2;
               }
            } else if (this.state == 2 || this.state == 3) {
               if (linked != null) {
                  linked.handleCommand(7);
               }
               this.params[5] = 2;
            }
         } else if (this.isSoloMode() || this.isSoloVariant()) {
            this.params[5] = 3;
            if (this.state == 11) {
               this.handleCommand(7);
            } else if (this.state == 10) {
               // No action
            } else if (this.state == 12) {
               this.destroy();
            }
         }
      } else {
         // Sets the 32 flag so canAct turns false, without 65536, so the actor stays in
         // Game.actors and updateTimers can later revive it.
         this.flags |= 0x20;

         if (this.kind == 100 && this.params[0] == 6) {
            // Undoes the 4 flag that updateTimers adds for this same kind and type.
            this.flags &= ~4;
         }

         // Clear player target references
         if (Game.focusedActor != null && Game.focusedActor == this) {
            Game.focusedActor = null;
            Game.setFocus(Game.defaultFocus);
         }

         if (Game.targetedActor != null && Game.targetedActor == this) {
            PlayerActor.resetTarget();
         }

         if (this.kind == 104 && this.params[2] == 7) {
            Game.player.secondaryTarget = null;
         }
      }
   }

   /**
    * Converts fixed point to layer-relative pixels. Example: posX 25600 (pixel 100) with layer X
    * 40 gives screenX 60.
    */
   final void saveScreenPos() {
      int layerX = SpriteEngine.getLayerX();
      int layerY = SpriteEngine.getLayerY();

      this.screenX = (this.posX >> 8) - layerX;
      this.screenY = (this.posY >> 8) - layerY;
      this.heightOffset = this.hitOffsetX >> 8;
   }

   /**
    * Inverse of saveScreenPos. Any sub-pixel fraction dropped by the earlier shift is lost, so the
    * round trip lands on whole pixels.
    */
   final void restoreScreenPos() {
      int layerX = SpriteEngine.getLayerX();
      int layerY = SpriteEngine.getLayerY();

      this.posX = (this.screenX + layerX) << 8;
      this.posY = (this.screenY + layerY) << 8;
      this.hitOffsetX = this.heightOffset << 8;
   }

   final int getMoveSpeed() {
      return this.cooldown3;
   }

   /**
    * A cooldown3 of 95 redirects to a kind-specific params slot for kinds 0, 27 and 8; for other
    * kinds 95 is returned as is.
    */
   final int getDisplayType() {
      int displayType = this.cooldown3;
      if (displayType == 95) {
         if (this.kind == 0) {
            return this.params[39];
         }

         if (this.kind == 27) {
            return this.params[35];
         }

         if (this.kind == 8) {
            return this.params[20];
         }
      }

      return displayType;
   }

   /**
    * Refreshes only the center sample, slot 8, which isOnRoughTerrain reads. Example: posX 10240
    * is pixel 40 and tile column 2.
    */
   final int updateCenterTerrain() {
      int tileX = (this.posX >> 8) / 16;
      int tileY = (this.posY >> 8) / 16;
      this.directionKeys[8] = (byte) Game.getTileAt(tileX, tileY);
      return this.directionKeys[8];
   }

   /**
    * updateBounds(1) has to run first so bounds2 is current. Edge samples pair one bound with the
    * center row or column, and corner samples pair two bounds. Example: a left bound of 6400 is
    * pixel 25, which is tile column 1.
    */
   public final void updateTerrainSamples() {
      this.updateBounds(1);
      int centerX = (this.posX >> 8) / 16;
      int centerY = (this.posY >> 8) / 16;
      int top = (this.bounds2[1] >> 8) / 16;
      int bottom = (this.bounds2[3] >> 8) / 16;
      int left = (this.bounds2[0] >> 8) / 16;
      int right = (this.bounds2[2] >> 8) / 16;
      this.directionKeys[1] = (byte) Game.getTileAt(centerX, top);
      this.directionKeys[3] = (byte) Game.getTileAt(centerX, bottom);
      this.directionKeys[0] = (byte) Game.getTileAt(left, centerY);
      this.directionKeys[2] = (byte) Game.getTileAt(right, centerY);
      this.directionKeys[4] = (byte) Game.getTileAt(left, top);
      this.directionKeys[5] = (byte) Game.getTileAt(right, top);
      this.directionKeys[6] = (byte) Game.getTileAt(left, bottom);
      this.directionKeys[7] = (byte) Game.getTileAt(right, bottom);
      this.directionKeys[8] = (byte) Game.getTileAt(centerX, centerY);
      this.directionKeys[10] = (byte) Game.getTileAt(centerX - 1, centerY);
      this.directionKeys[11] = (byte) Game.getTileAt(centerX + 1, centerY);
      this.directionKeys[9] = (byte) Game.getTileAt(centerX, centerY - 1);
      this.directionKeys[12] = (byte) Game.getTileAt(centerX, centerY + 1);
   }

   /**
    * Reads directionKeys[8], so a terrain sample must be taken first. The tested codes depend on
    * the 512 flag: 4 to 7 without it, 18 to 21 with it.
    */
   final boolean isOnRoughTerrain() {
      byte tile = this.directionKeys[8];
      boolean rough;
      if ((this.flags & 512) == 0) {
         rough = tile == 5 || tile == 6 || tile == 7 || tile == 4;
      } else {
         rough = tile == 18 || tile == 19 || tile == 20 || tile == 21;
      }

      return rough;
   }

   /**
    * True for actors with the 2048 flag and for kinds 2, 108 and 31, whatever their other flags.
    */
   final boolean isIgnoredByCollision() {
      return (this.flags & 2048) != 0 || this.kind == 2 || this.kind == 108 || this.kind == 31;
   }

   /**
    * Copies bit 1 of flags onto the sprite's flags; -2 is the mask that clears only bit 1.
    */
   final void syncFlagToParent() {
      if (this.sprite != null) {
         if ((this.flags & 1) != 0) {
            this.sprite.flags |= 1;
         } else if ((this.flags & 1) == 0) {
            this.sprite.flags &= -2;
         }
      }

   }

   public final boolean isHidden() {
      return this.hasFlag(1024);
   }

   public final boolean isSwimming() {
      return this.hasFlag(512);
   }

   /**
    * True only when neither the 1024 flag (isHidden) nor the 512 flag (isSwimming) is set.
    */
   public final boolean isOnLand() {
      return !this.hasFlag(1024) && !this.hasFlag(512);
   }

   /**
    * Adds cellLayerExtra for rows 0 through getCellSize() - 1 in column getCellX() of
    * getTileLayer. A size of 0 or less returns 0; any positive size needs a non-null layer.
    */
   final int sumTileRow() {
      int col = this.getCellX();
      int rows = this.getCellSize();
      TileMapRenderer tileMap = this.getTileLayer();
      int sum = 0;

      for (int i = 0; i < rows; ++i) {
         sum += tileMap.cellLayerExtra(col, i);
      }

      return sum;
   }

   /**
    * Restarts only after expiry, so repeated calls during a running cooldown do not extend it. A
    * start followed by three tickCooldown calls goes 3, 2, 1, 0 and is then ready.
    */
   public final void startCooldown() {
      if (this.cooldown <= 0) {
         this.cooldown = 3;
      }

   }

   public final void tickCooldown() {
      --this.cooldown;
      if (this.cooldown <= 0) {
         this.cooldown = 0;
      }

   }

   public final boolean isCooldownReady() {
      return this.cooldown <= 0;
   }

   /**
    * Maps the signs of velX and velY to eight codes: 0 is negative Y only, 2 positive X only, 4
    * positive Y only and 6 negative X only, with odd codes for the diagonals between them. Zero
    * velocity returns -1.
    */
   final int getDirection() {
      int vX = this.velX;
      int vY = this.velY;
      if (vX > 0) {
         return vY > 0 ? 3 : (vY < 0 ? 1 : 2);
      } else if (vX < 0) {
         return vY > 0 ? 5 : (vY < 0 ? 7 : 6);
      } else {
         return vY > 0 ? 4 : (vY < 0 ? 0 : -1);
      }
   }

   final boolean hasAnimator() {
      return this.effect2 != null;
   }

   final void clearCollisionFlags() {
      this.collideUp = false;
      this.collideDown = false;
      this.collideLeft = false;
      this.collideRight = false;
   }

   public final boolean isLocked() {
      return this.hasFlag(536870912);
   }

   /**
    * Tests for exactly 0, not 0 or less. isLowHealth and isCritical likewise test for exactly 1
    * and 2.
    */
   public final boolean isDead() {
      return this.params[6] == 0;
   }

   public final boolean isLowHealth() {
      return this.params[6] == 1;
   }

   public final boolean isCritical() {
      return this.params[6] == 2;
   }

   /**
    * Any running effect2 makes this false. Otherwise it needs canAct, no 64 flag, a type that
    * isSpecialType rejects, and a state other than 0.
    */
   public final boolean isIdleAndFree() {
      if (this.hasAnimator()) {
         return false;
      } else {
         return this.canAct()
               && !this.hasFlag(64)
               && !this.isSpecialType()
               && this.state != 0;
      }
   }

   public final boolean isTypeNone() {
      return this.params[0] == 0;
   }

   /**
    * params[0] is used as an index into Game.itemCategories, so it must lie within that array.
    */
   public final boolean isSpecialType2() {
      return Game.itemCategories[this.params[0]] == 21;
   }

   public final boolean isNullType() {
      return this.params[0] == 0;
   }

   public final boolean isSubtypeEleven() {
      return this.params[2] == 11;
   }

   final void destroyChild() {
      if (this.child != null) {
         this.child.destroy();
         this.child = null;
      }

   }

   /**
    * On the child: clears 16, sets 8 and 4, and mirrors this actor's 1024 flag. -17 is the mask
    * for clearing 16. clearChildFlags reverses the first three changes.
    */
   final void updateChildFlags() {
      if (this.child != null) {
         this.child.flags &= -17;
         this.child.flags |= 8;
         this.child.flags |= 4;
         if (this.hasFlag(1024)) {
            this.child.addFlags(1024);
         } else {
            this.child.clearFlags(1024);
         }
      }

   }

   final void clearChildFlags() {
      if (this.child != null) {
         this.child.flags |= 16;
         // -9 and -5 clear the 8 and 4 bits respectively.
         this.child.flags &= -9;
         this.child.flags &= -5;
      }

   }

   /**
    * Applies only in state 1 and when params[0] is neither 28 nor 7. A clear line over params[8]
    * to params[11] switches to state 2 at once. Otherwise Game.zones is scanned, and the first
    * kind-3 or kind-108 zone that matches also sets state 2, zeroes params[19], sets params[15] to
    * 14 and stops the scan.
    */
   public final void checkAggro() {
      if (this.state == 1 && this.params[0] != 28 && this.params[0] != 7) {
         if (this.hasClearLine(this.params[8], this.params[9], this.params[10], this.params[11], 1)) {
            this.state = 2;
            this.params[19] = 0;
         } else {
            for (int i = 0; i < Game.zoneCount; ++i) {
               Actor2 target = Game.zones[i];
               int typeFlag;
               if (target.kind == 3) {
                  if (this.animFrame <= 7680) {
                     // Picks the zone mask bit from params[0]: 8, 9 and 16 give 2, 0 gives 1, and
                     // any other type gives 0, which no zone can match. Example: type 16 against a
                     // zone whose params[7] is 3 matches, provided the zone is in state 0 and the
                     // actor is inside its altBounds.
                     typeFlag = 0;
                     if (this.params[0] != 8 && this.params[0] != 9) {
                        if (this.params[0] != 16) {
                           if (this.params[0] == 0) {
                              typeFlag |= 1;
                           }
                        } else {
                           typeFlag |= 2;
                        }
                     } else {
                        typeFlag |= 2;
                     }

                     if ((target.params[7] & typeFlag) != 0
                           && target.state == 0
                           && Game.isInZone(this, target.altBounds)) {
                        this.state = 2;
                        this.params[19] = 0;
                        this.params[15] = 14;
                        break;
                     }
                  }
               } else if (target.kind == 108) {
                  boolean parentStunned;
                  // parentStunned stays false only when the player lacks the 1024 flag and either
                  // this follower is the player with no target4, or target4 exists without the 512
                  // flag.
                  if (!Game.player.hasFlag(1024) && (this.follower == Game.player && Game.player.target4 == null || Game.player.target4 != null && !Game.player.target4.hasFlag(512))) {
                     parentStunned = false;
                  } else {
                     parentStunned = true;
                  }

                  if (!parentStunned && Game.overlaps(this, target.bounds2) && this.params[0] != 1) {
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

   public final void resetSubtype() {
      this.params[2] = 0;
   }

   /**
    * These state codes are what isInteractable rejects as attacking.
    */
   public final boolean isAttackingState() {
      return this.state == 15
            || this.state == 31
            || this.state == 32
            || this.state == 33
            || this.state == 16
            || this.state == 36
            || this.state == 12
            || this.state == 19
            || this.state == 34
            || this.state == 13
            || this.state == 14
            || this.state == 17
            || this.state == 18
            || this.state == 35
            || this.state == 54
            || this.state == 56
            || this.state == 55
            || this.state == 59
            || this.state == 60
            || this.state == 57
            || this.state == 58
            || this.state == 62
            || this.state == 63
            || this.state == 66
            || this.state == 67;
   }

   /**
    * A running effect2 blocks interaction except on stages whose type is 14. Category three with
    * unblocked flags also blocks. After that it needs canAct, no 64 flag, a non-attacking state,
    * and a state outside 0, 40, 41, 53 and 47.
    */
   public final boolean isInteractable() {
      if (this.hasAnimator() && Game.getStageType(Game.currentStage) != 14) {
         return false;
      } else if (this.isCategoryThreeActive()) {
         return false;
      } else {
         return this.canAct()
               && !this.hasFlag(64)
               && !this.isAttackingState()
               && this.state != 0
               && this.state != 40
               && this.state != 41
               && this.state != 53
               && this.state != 47;
      }
   }

   public final boolean isCategoryZeroActive() {
      return !this.hasBlockedFlags() && this.params[8] == 0;
   }

   /**
    * True unless hasBits reports both mask 16 and mask 32 for params[16]; the Active checks below
    * require this to be false as well as matching the params[8] category.
    */
   public final boolean hasBlockedFlags() {
      return !hasBits(this.params[16], 16) || !hasBits(this.params[16], 32);
   }

   public final boolean isCategoryOneActive() {
      return !this.hasBlockedFlags() && this.params[8] == 1;
   }

   public final boolean isCategoryThreeActive() {
      return !this.hasBlockedFlags() && this.params[8] == 3;
   }

   public final boolean isCategoryFourActive() {
      return !this.hasBlockedFlags() && this.params[8] == 4;
   }

   public final boolean isCategoryFiveActive() {
      return !this.hasBlockedFlags() && this.params[8] == 5;
   }

   public final boolean isCategoryTwo() {
      return this.params[8] == 2;
   }

   public final boolean isCategoryFive() {
      return this.params[8] == 5;
   }

   public final boolean isCategoryFour() {
      return this.params[8] == 4;
   }

   public final boolean canStartAttack() {
      return this.canAct()
            && !this.hasFlag(64)
            && this.state != 0
            && this.state != 4
            && this.isActive()
            && this.isRevealed();
   }

   public final void resetState() {
      this.state = 0;
   }

   /**
    * Needs state 0, targetability and bit 0x2000 of params[4]. The attack test depends on the
    * player: canAutoAttack when the player is in the third group, canAttack otherwise.
    */
   public final boolean canInteract() {
      return this.canAct()
            && !this.hasFlag(64)
            && this.state == 0
            && this.isTargetable()
            && (this.canAttack() && !Game.player.isThirdGroup() || this.canAutoAttack() && Game.player.isThirdGroup())
            && (this.params[4] & '\u2000') != 0;
   }

   /**
    * A null actor leaves the angle unchanged; otherwise its fixed-point position is passed on.
    */
   public final void snapToActor(Actor2 other) {
      if (other != null) {
         this.updateAngle7(other.posX, other.posY);
      }
   }

   /**
    * Refreshes bounds 3, 0 and 1, then maps getCellX: 3 gives turn action 3, 0 gives 1, 2 gives 4
    * and 1 gives 2. Any other value leaves the turn action unchanged.
    */
   public final void updateFacing() {
      this.updateBounds(3);
      this.updateBounds(0);
      this.updateBounds(1);
      if (this.getCellX() == 3) {
         this.setTurnAction(3);
      } else if (this.getCellX() == 0) {
         this.setTurnAction(1);
      } else if (this.getCellX() == 2) {
         this.setTurnAction(4);
      } else if (this.getCellX() == 1) {
         this.setTurnAction(2);
      }
   }

   public final boolean isGroupOne() {
      return this.params[7] == 1;
   }

   /**
    * While canShowPanel is true only state 22 qualifies. Otherwise states 16, 17, 0, 12, 14 and 19
    * are excluded. A running effect2 always rejects.
    */
   public final boolean canBeTargeted() {
      if (this.hasAnimator()) {
         return false;
      } else if (canShowPanel()) {
         return this.canAct() && !this.hasFlag(64) && this.state == 22;
      } else {
         return this.canAct()
               && !this.hasFlag(64)
               && this.state != 16
               && this.state != 17
               && this.state != 0
               && this.state != 12
               && this.state != 14
               && this.state != 19;
      }
   }

   /**
    * The angle comes from this position minus the target's position, and the speed is 2048 scaled
    * by its cosine and sine. Adding 4 modulo 8 shifts the facing by four of eight steps, so 6
    * becomes 2 and 5 becomes 1. launchSlowToward does the same at 1024 and with action 22.
    */
   public final void launchToward(Actor2 target) {
      int angle = GLLib.atan2(this.posX - target.posX, this.posY - target.posY);
      this.velX = GLLib.fixedToInt(GLLib.cos(angle) * 2048);
      this.velY = GLLib.fixedToInt(GLLib.sin(angle) * 2048);
      this.setFacing((angleBetween(this.velX, this.velY) + 4) % 8);
      this.setAction(23);
   }

   public final void launchSlowToward(Actor2 target) {
      int angle = GLLib.atan2(this.posX - target.posX, this.posY - target.posY);
      this.velX = GLLib.fixedToInt(GLLib.cos(angle) * 1024);
      this.velY = GLLib.fixedToInt(GLLib.sin(angle) * 1024);
      this.setFacing((angleBetween(this.velX, this.velY) + 4) % 8);
      this.setAction(22);
   }

   /**
    * In slow motion the velocity is divided by slowFactor, the extra move is added, and the sum is
    * divided again. With factor 2, vX 512 and xMove 256 the position moves 256, against 768 at
    * normal speed.
    */
   final void moveBy(int vX, int vY, int xMove, int yMove) {
      if (Game.slowMotion) {
         int dx = vX / Game.slowFactor + xMove;
         int dy = vY / Game.slowFactor + yMove;
         this.posX += dx / Game.slowFactor;
         this.posY += dy / Game.slowFactor;
      } else {
         this.posX += vX + xMove;
         this.posY += vY + yMove;
      }

   }

   /**
    * Adjusts x by a sub-tile amount and sets the flag. Type 0: param 5 or more adds 8 - param and
    * flags, so 6 adds 2; smaller values add param unflagged. Type 1: 3 to 5 add 2 and 2 adds 1,
    * both unflagged; 6 adds 1 flagged; any other value leaves x unflagged. Other types only flag
    * when param is 5 or more.
    */
   final int nudgeAroundObstacle(int x, int tileType, int param) {
      if (tileType == 0) {
         if (param >= 5) {
            this.setFlagged(true);
            x += 8 - param;
         } else {
            this.setFlagged(false);
            x += param;
         }
      } else {
         if (tileType == 1) {
            if (param >= 3 && param <= 5) {
               x += 2;
            } else if (param == 2) {
               ++x;
            } else {
               if (param == 6) {
                  ++x;
                  this.setFlagged(true);
                  return x;
               }

               this.setFlagged(false);
               return x;
            }
         } else if (param >= 5) {
            this.setFlagged(true);
            return x;
         }

         this.setFlagged(false);
      }

      return x;
   }

   /**
    * Walks from the current point toward the destination and reports whether the destination pixel
    * is reached before canStandAt rejects a point. It also retunes swimming state and speed from
    * the terrain at the start point.
    */
   public final boolean moveTowardTarget(int curX, int curY, int dstX, int dstY) {
      boolean wasSwimming = this.hasFlag(512);
      int speed = this.cooldown3;
      int speedOffset;
      if (speed > 20) {
         // Keeps the speed's distance below its base, 70 above 20 and 20 otherwise, so a mode
         // switch preserves it. Example: speed 65 gives offset 5, and switching to land then sets
         // 15.
         speedOffset = 70 - speed;
      } else {
         speedOffset = 20 - speed;
      }

      int dx = dstX - curX;
      int dy = dstY - curY;
      // step along the line one tile at a time and stop at the first point canStandAt rejects
      int steps = GLLib.max((GLLib.abs(dx) >> 8) / 16, (GLLib.abs(dy) >> 8) / 16) + 1;
      int stepX = dx / steps;
      int stepY = dy / steps;
      int x = curX;
      int y = curY;
      SearchNode stop = null;

      for (int i = 0; i < steps; ++i) {
         x += stepX;
         y += stepY;
         if (!this.canStandAt(x, y)) {
            stop = new SearchNode(x, y);
            break;
         }
      }

      if (stop == null) {
         stop = new SearchNode(dstX, dstY);
      }

      SearchNode target = new SearchNode(dstX, dstY);
      int terrain = Game.getTerrainAt(curX >> 8, curY >> 8);
      if (terrain == 12) {
         this.addFlags(512);
         this.cooldown3 = 70 - speedOffset;
      } else if (terrain == 1) {
         this.clearFlags(512);
         this.cooldown3 = 20 - speedOffset;
      } else if (terrain == 13) {
         // Tile 13 sets 32768 but keeps the medium the actor already had. Terrain codes other than
         // 12, 1 and 13 leave flags and speed unchanged.
         this.addFlags(32768);
         if (wasSwimming) {
            this.addFlags(512);
            this.cooldown3 = 70 - speedOffset;
         } else {
            this.clearFlags(512);
            this.cooldown3 = 20 - speedOffset;
         }
      }

      return target.x >> 8 == stop.x >> 8 && target.y >> 8 == stop.y >> 8;
   }

   /**
    * Prefers the sprite's renderer; otherwise it uses the per-kind index into Game.renderers, and
    * returns null when that index is negative.
    */
   final TileMapRenderer getTileLayer() {
      TileMapRenderer tileMapRenderer = null;
      if (this.sprite != null) {
         tileMapRenderer = this.sprite.getSprite();
      } else if (Game.rendererIndexByKind[this.kind] >= 0) {
         tileMapRenderer = Game.renderers[Game.rendererIndexByKind[this.kind]];
      }

      return tileMapRenderer;
   }

   /**
    * Looks up the actor with Game.findActor(params[5]) once and caches it in attackTarget. A null
    * result is looked up again on the next call; a cached result is kept even if params[5] later
    * changes.
    */
   public final Actor2 getOwner() {
      if (this.attackTarget == null) {
         this.attackTarget = Game.findActor(this.params[5]);
      }

      return this.attackTarget;
   }

   /**
    * Draws nothing for actors with the 64 or 32 flag or the stun flag, or while a running overlay
    * is active. Kinds other than 1, 12, 14, 20 and 39 keep both hit point values at 0 and so draw
    * nothing.
    */
   public final void paintHealthBar(a.a.b.y g) {
      if (!this.hasFlag(64) && this.canAct() && !this.isStunned()) {
         if (Game.overlay == null || !Game.overlay.isRunning() || !Game.overlayActive) {
            int barX = this.screenX - 17;
            int barY = this.screenY;
            int barWidth = 35;
            int barHeight = 3;
            int currentHp = 0;
            int maxHp = 0;
            switch (this.kind) {
               case 1:
                  barY -= 60;
                  currentHp = this.params[2];
                  maxHp = this.params[4];
                  break;
               case 12:
                  if (this.isActive() && !this.isRevealed() || this.hidesHealthBar()) {
                     return;
                  }
                  barY += 8;
                  currentHp = this.params[0];
                  maxHp = this.params[1];
                  break;
               case 14:
                  barY -= 60;
                  currentHp = this.params[0];
                  maxHp = this.params[1];
                  break;
               case 20:
                  // Kind 20 uses a fixed 110 by 10 bar at screen position 145, 228 instead of
                  // following the actor.
                  barX = 145;
                  barY = 228;
                  barWidth = 110;
                  barHeight = 10;
                  currentHp = this.params[8];
                  maxHp = this.params[9];
                  break;
               case 39:
                  currentHp = this.params[6];
                  maxHp = this.params[5];
                  this.updateBounds(1);
                  // When the bounds are on screen, the bar is as wide as the bounds and centered
                  // on them; off screen it keeps the default width and position.
                  if (!Game.isOffScreen(this.bounds2)) {
                     barWidth = GLLib.fixedToInt(this.bounds2[2] - this.bounds2[0]);
                     int cx = centerX(this.bounds2);
                     int cy = centerY(this.bounds2);
                     barX = (cx >> 8) - SpriteEngine.getLayerX() - barWidth / 2;
                     barY = (cy >> 8) - SpriteEngine.getLayerY();
                  }
                  break;
               default:
                  break;
            }

            if (maxHp > 0 && currentHp > 0) {
               g.setColor(16777215);
               GLLib.fillRect(g, barX, barY, barWidth, barHeight);
               g.setColor(0);
               GLLib.drawRect(g, barX, barY, barWidth, barHeight);
               int hpFillWidth;
               // The bar turns red at a third of max or less, green above that. Example: width 35,
               // hp 10 of 40: 10 is at most 13, so red, filling 34 * 10 / 40 = 8 pixels. A fill
               // that would round to 0 is drawn 1 pixel wide.
               if (currentHp <= maxHp / 3) {
                  g.setColor(16711680);
                  hpFillWidth = (barWidth - 1) * currentHp / maxHp;
                  GLLib.fillRect(g, barX + 1, barY + 1, hpFillWidth == 0 ? 1 : hpFillWidth, barHeight - 1);
               } else {
                  g.setColor(65280);
                  hpFillWidth = (barWidth - 1) * currentHp / maxHp;
                  GLLib.fillRect(g, barX + 1, barY + 1, hpFillWidth == 0 ? 1 : hpFillWidth, barHeight - 1);
               }
            }
         }
      }
   }

}
