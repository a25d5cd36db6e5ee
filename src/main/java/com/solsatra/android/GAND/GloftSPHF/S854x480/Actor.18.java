/*
 * Runs one frame of an actor's update: it ticks the cooldown, syncs sprite flags, advances up to
 * four sprite animations by frame time scaled down in slow motion, then picks behaviour by `kind`.
 * Most kinds hand off to their own update methods. Four kinds are handled inline: projectiles
 * (kind 2), a two-pose actor that reacts to the player or companion (kind 40), link resolvers that
 * fire targets when conditions on sources hold (kind 100), and zones that act on the player (kind
 * 104). Static fields shared by every actor hold the countdown timers, a leader reference and a
 * move flag that these branches read and write. `drawAt` forwards to `updateAction`.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

/**
 * Game object record. Its fixed fields hold position, motion, sprites and links to other actors,
 * and the `params` array holds per-kind data whose slot meanings change with `kind` and, for kinds
 * 2, 100 and 104, with a subtype in `params[0]` or `params[2]`.
 */
class Actor {
   /**
    * Shared by every actor. Kind 100 subtype 6 lowers it by half the frame time and clamps it at
    * 0, and that actor finishes once it reaches 0.
    */
   public static int actionTimer;
   /**
    * Shared countdown for kind 100 subtype 23. It drops by the full frame time only on frames
    * where every linked source is in state 4.
    */
   private static int countdownTimer;
   /**
    * Read by kind 100 subtype 6: while this actor is in state 2 and `GameCore.timerFrozen` is
    * false, `actionTimer` keeps running even during dialog or a cutscene.
    */
   static Actor leader;
   /**
    * Read by kind 104 subtype 4. When nonzero, it makes that countdown zone raise `params[8]` so
    * the zone's two counters differ and the countdown starts.
    */
   static int moveFlag;
   /**
    * Per-kind state machine value. For projectiles 0 sets up, 1 moves, 2 finishes with effects and
    * 4 fades out; kind 40 uses 0 to 4 for its pose cycle.
    */
   int state;
   /**
    * Selects the branch in `updateActor`. Value -1 goes straight to `markDead`, and values with no
    * case do nothing beyond the animation step.
    */
   int kind;
   /**
    * World X. Spawn coordinates in `params[1]` and `params[2]` are shifted left by 8 before being
    * compared with `posX` and `posY`, so these fields carry 8 more bits of scale.
    */
   int posX;
   int posY;
   /**
    * Projectiles lower it by 256, divided by the slow-motion factor, on each frame of straight
    * flight.
    */
   int depth;
   /**
    * Subtype 24 projectiles set this to 2304 before `applyMotion`; other uses are not shown here.
    */
   int deltaX;
   int deltaY;
   /**
    * Screen position written from `GLLib.bezierX` and `GLLib.bezierY` while an arc projectile
    * flies, before `restorePosition` runs.
    */
   int drawX;
   int drawY;
   /**
    * Bit set tested both through `hasFlag` and by direct masks. Bit 4 exempts the actor from the
    * expired-event gate, bit 65536 keeps a finished projectile from dying, and bit 1024 ties an
    * actor to the alternate world.
    */
   int flags;
   /**
    * Per-kind slots. For kind 100, slots 3 to 5 hold source ids and slots 6 to 8 target ids. For
    * kind 104, slot 2 picks the zone subtype.
    */
   int[] params;
   /**
    * Rectangle tested against zone `bounds` by `rectsOverlap`. Some zones use it for the player
    * instead of `bounds`.
    */
   int[] hitBox;
   /**
    * Rectangle tested by kind 40 to see whether the player or the companion stands inside it.
    */
   int[] hitRect;
   /**
    * Kind 100 subtype 21 and kind 104 subtype 13 write it on other actors, setting 1 on entry and
    * 0 when the player leaves a zone that is its parent.
    */
   private int phase;
   /**
    * Matched by kind 100 subtype 34 when it searches the tracked actors for a link id. Actors of
    * kind 11 are matched on `params[6]` instead.
    */
   int uniqueId;
   /**
    * For projectiles, its kind (20 or 22) decides what subtype 7 does on landing. Zones 34 and 36
    * resolve it lazily from `params[16]`, and kind 104 subtype 13 sets the player's `parent` to
    * the zone.
    */
   Actor parent;
   /**
    * Aim point for subtype 7 arc projectiles. When it is null the player is aimed at instead.
    */
   Actor target;
   /**
    * Primary animation. It is skipped while flag 536870912 is set, and kind 2 subtype fading
    * changes its colour filter.
    */
   MapSoundRenderer animator;
   MapSoundRenderer altSprite;
   MapSoundRenderer backSprite;
   MapSoundRenderer bodySprite;
   /**
    * Optional bubble that is updated each frame and dropped once `isLoaded` reports false.
    */
   SpeechBubble animator2;
   /**
    * Kind 104 subtype 11 stores itself as the player's `partner` while the player is inside, and
    * subtype 36 resolves its own `partner` from `params[15]`.
    */
   Actor partner;
   /**
    * Resolved lazily by zone subtype 34 from `params[15]` and kept once found.
    */
   Actor followTarget;
   /**
    * Four ints used as a rectangle by the rect helpers. Kind 40 averages slots 0 and 2, and slots
    * 1 and 3, to get its centre.
    */
   int[] bounds = new int[4];

   /**
    * Advances this actor by one frame. When `checkAi` is true the behaviour switch runs only for
    * actors where `isFlying` is true; when it is false, every actor not carrying flag 64 runs its
    * behaviour.
    */
   void updateActor(boolean checkAi) {
      // The cooldown is ticked before `isCooldownReady` is checked below, so a cooldown that ends
      // this frame already lets the sprites advance now.
      this.tickCooldown();
      this.syncSpriteFlags();
      // Slow motion divides the elapsed time. For example, 60 ms at a factor of 3 advances the
      // animations by 20 ms.
      int elapsed = GLLib.frameTime;
      if (GameCore.slowMotion) {
         elapsed /= GameCore.slowMotionFactor;
      }

      // While the cooldown is not ready, every sprite holds its current frame, but the behaviour
      // logic below still runs.
      if (this.isCooldownReady()) {
         if (!this.hasFlag(536870912) && this.animator != null) {
            this.animator.advanceFrame(elapsed);
         }

         if (this.altSprite != null) {
            this.altSprite.advanceFrame(elapsed);
         }

         if (this.backSprite != null) {
            this.backSprite.advanceFrame(elapsed);
         }

         if (this.bodySprite != null) {
            this.bodySprite.advanceFrame(elapsed);
         }
      }

      // Behaviour is paused while `GameCore.activeEvent` exists and has expired. Kinds 103, 33, 14
      // and 7, and any actor without flag bit 4, keep updating even then.
      if (GameCore.activeEvent == null || !GameCore.activeEvent.isExpired() || this.kind == 103 || this.kind == 33 || this.kind == 14 || this.kind == 7 || (this.flags & 4) == 0) {
         // The bubble is updated before the behaviour logic and cleared here once it reports
         // itself unloaded, so later code can null-check it.
         if (this.animator2 != null) {
            this.animator2.update();
            if (!this.animator2.isLoaded()) {
               this.animator2 = null;
            }
         }

         // Flag 64 suspends behaviour entirely, but the animation step above still ran.
         if ((!checkAi || this.isFlying()) && !this.hasFlag(64)) {
            switch (this.kind) {
               // Kind -1 is a dead marker, and the actor is only passed to `markDead`.
               case -1:
                  this.markDead();
                  break;
               case 1:
                  this.updateAi();
                  break;
               case 2:
                  // Projectile subtypes 0 to 29 other than 2 share this state machine. Subtype 2
                  // and values outside that range do nothing here.
                  switch (this.params[0]) {
                     case 0:
                     case 1:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 17:
                     case 18:
                     case 19:
                     case 20:
                     case 21:
                     case 22:
                     case 23:
                     case 24:
                     case 25:
                     case 26:
                     case 27:
                     case 28:
                     case 29:
                        switch (this.state) {
                           case 0:
                              // Subtype 7 flies a quadratic arc. The start, `params[1]` and
                              // `params[2]` shifted left by 8, goes in slots 24 and 25. The end,
                              // the aim actor's position raised by 13824, goes in slots 5 and 6.
                              // The path length goes in slot 28 and progress starts at 15 in slot
                              // 29.
                              if (this.params[0] == 7) {
                                 this.params[24] = this.params[1] << 8;
                                 this.params[25] = this.params[2] << 8;
                                 if (this.target != null) {
                                    this.params[5] = this.target.posX;
                                    this.params[6] = this.target.posY - 13824;
                                 } else {
                                    this.params[5] = GameCore.player.posX;
                                    this.params[6] = GameCore.player.posY - 13824;
                                 }

                                 this.params[28] = GameCore.distance(this.params[24], this.params[25], this.params[5], this.params[6]);
                                 this.params[29] = 15;
                                 // The control point's X is the midpoint of start and end, and its
                                 // Y is the smaller of the two Ys minus 13824. For example, start
                                 // Y 20000 and end Y 30000 give a control Y of 6176.
                                 this.params[26] = (this.params[24] + this.params[5]) / 2;
                                 this.params[27] = (this.params[25] < this.params[6] ? this.params[25] : this.params[6]) - 13824;
                              } else {
                                 // Non-arc projectiles store their own position as a trailing
                                 // point in slots 5 and 6, which the flight step drags along
                                 // behind them.
                                 this.params[5] = this.posX;
                                 this.params[6] = this.posY;
                              }

                              // One step of the slot 10 and 11 accumulators is applied on the
                              // setup frame too, so they start one step ahead.
                              this.state = 1;
                              this.params[10] += this.params[12] / GameCore.slowMotionFactor;
                              this.params[11] += this.params[13] / GameCore.slowMotionFactor;
                              break;
                           case 1:
                              // A projectile whose flag 1024 does not match the current world is
                              // marked dead. It still runs the rest of this frame's flight code.
                              if (GameCore.isAlternateWorld() && !this.hasFlag(1024) || !GameCore.isAlternateWorld() && this.hasFlag(1024)) {
                                 this.markDead();
                              }

                              // Subtype 24 drives itself through `applyMotion` with a fixed
                              // horizontal speed, then also takes the general straight-flight path
                              // below.
                              if (this.params[0] == 24) {
                                 this.deltaX = 2304;
                                 this.applyMotion();
                              } else if (this.params[0] == 7) {
                                 // The curve parameter is progress times `GLLib.fixedOne` divided
                                 // by path length, and progress grows by 15 per frame. On a path
                                 // of length 600, the parameter reaches `fixedOne` after 40
                                 // frames.
                                 GLLib.computeBezier(GameCore.toScreenX(this.params[24]), GameCore.toScreenY(this.params[25]), GameCore.toScreenX(this.params[26]), GameCore.toScreenY(this.params[27]), GameCore.toScreenX(this.params[5]), GameCore.toScreenY(this.params[6]), this.params[29] * GLLib.fixedOne / this.params[28]);
                                 this.drawX = GLLib.bezierX;
                                 this.drawY = GLLib.bezierY;
                                 this.restorePosition();
                                 this.params[29] += 15;
                                 // Landing needs both closeness within 15 and being at or below
                                 // the end Y. If the parent is of kind 20, the projectile moves to
                                 // state 2 to spawn its landing actor; otherwise it dies without
                                 // any effect.
                                 if (GameCore.distance(this.posX, this.posY, this.params[5], this.params[6]) <= 15 && this.posY >= this.params[6]) {
                                    if (this.parent != null && this.parent.kind == 20) {
                                       this.state = 2;
                                    } else {
                                       this.markDead();
                                    }
                                 }
                                 break;
                              }

                              // Projectiles more than 9216 outside the view rectangle finish in
                              // state 2 with `params[19]` at 0. Subtypes 17, 18, 21, 11, 1, 28 and
                              // 29 are exempt and keep flying off-screen.
                              if (this.params[0] != 17 && this.params[0] != 18 && this.params[0] != 21 && this.params[0] != 11 && this.params[0] != 1 && this.params[0] != 28 && this.params[0] != 29 && !GameCore.isInsideBox(this.posX, this.posY, GameCore.viewBounds[0] - 9216, GameCore.viewBounds[1] - 9216, GameCore.viewBounds[2] + 9216, GameCore.viewBounds[3] + 9216)) {
                                 this.params[19] = 0;
                                 // Subtype 23 is pinned to the view edge it left through. If it
                                 // has moved right of its spawn X it goes to the right edge,
                                 // otherwise to the left. `params[19]` is set to 1, which matches
                                 // no effect case in state 2.
                                 if (this.params[0] == 23) {
                                    if (this.params[1] < this.posX >> 8) {
                                       this.posX = GameCore.viewBounds[2];
                                    } else {
                                       this.posX = GameCore.viewBounds[0];
                                    }

                                    this.params[19] = 1;
                                 }

                                 this.state = 2;
                              } else {
                                 // Velocity in slots 3 and 4, and the slot 12 and 13 rates added
                                 // to slots 8 to 11, are each divided by the slow-motion factor.
                                 // Integer division can round small rates to zero.
                                 this.posX += this.params[3] / GameCore.slowMotionFactor;
                                 this.posY += this.params[4] / GameCore.slowMotionFactor;
                                 this.params[10] += this.params[12] / GameCore.slowMotionFactor;
                                 this.params[11] += this.params[13] / GameCore.slowMotionFactor;
                                 this.params[8] += this.params[12] / GameCore.slowMotionFactor;
                                 this.params[9] += this.params[13] / GameCore.slowMotionFactor;
                                 this.depth -= 256 / GameCore.slowMotionFactor;
                                 // The trailing point in slots 5 and 6 follows the projectile's
                                 // velocity only while it is more than 70 away, which keeps it
                                 // within range of the head.
                                 if (GameCore.distance(this.posX, this.posY, this.params[5], this.params[6]) > 70) {
                                    this.params[5] += this.params[3] / GameCore.slowMotionFactor;
                                    this.params[6] += this.params[4] / GameCore.slowMotionFactor;
                                 }

                                 // Subtype 12 expires once it is 160 or more from its spawn point.
                                 // Its position is zeroed, so any effect spawned in state 2
                                 // appears at the origin.
                                 if (this.params[0] == 12) {
                                    if (GameCore.distance(this.params[1] << 8, this.params[2] << 8, this.posX, this.posY) >= 160) {
                                       this.posX = 0;
                                       this.posY = 0;
                                       this.params[19] = 0;
                                       this.state = 2;
                                    }
                                 } else if (this.params[0] != 15 && this.params[0] != 17 && this.params[0] != 18) {
                                    if (this.params[0] == 22) {
                                       if (GameCore.distance(this.params[1] << 8, this.params[2] << 8, this.posX, this.posY) > 160) {
                                          this.params[19] = 0;
                                          this.state = 2;
                                       }
                                    } else if (this.params[0] == 24 && this.posY <= this.params[18]) {
                                       this.state = 2;
                                       this.posY = this.params[18];
                                    }
                                 } else if (this.posY >= this.params[18]) {
                                    this.state = 2;
                                    this.posX = this.params[17];
                                    this.posY = this.params[18];
                                 }
                              }
                              break;
                           case 2:
                              // Flag 65536 keeps the projectile in state 2 without dying or
                              // spawning anything.
                              if ((this.flags & 65536) == 0) {
                                 // `markDead` comes first, but the effects below still read this
                                 // actor's position and params, so they appear where it ended.
                                 this.markDead();
                                 switch (this.params[0]) {
                                    case 0:
                                    case 1:
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 13:
                                    case 14:
                                    case 16:
                                    case 20:
                                    case 25:
                                       // `params[19]` picks the finish effect. At 0, kind 22
                                       // spawns only when `params[15]` is 2 or an idle state, and
                                       // it inherits world flag 1024. At 2 and 3, kind 11 spawns
                                       // with variants 17 and 24.
                                       if (this.params[19] == 0) {
                                          if (this.params[15] == 2 || this.isIdleState(this.params[15])) {
                                             Actor impact = GameCore.spawnActor(this.posX, this.posY, 22, 0);
                                             if (this.hasFlag(1024)) {
                                                impact.addFlag(1024);
                                             }
                                          }
                                       } else if (this.params[19] == 2) {
                                          GameCore.spawnActor(this.posX, this.posY, 11, 17);
                                       } else if (this.params[19] == 3) {
                                          GameCore.spawnActor(this.posX, this.posY, 11, 24);
                                       }
                                       break;
                                    case 3:
                                    case 4:
                                    case 5: {
                                       // Subtypes 4 and 5 use variant 3 with frame 4, and subtype
                                       // 3 uses variant 0 with frame 1.
                                       int variant = this.params[0] == 4 || this.params[0] == 5 ? 3 : 0;
                                       Actor effect = GameCore.spawnActor(this.posX, this.posY, 28, variant);
                                       SpriteRenderer sprite = GameCore.sprites[28];
                                       int frame = this.params[0] == 4 || this.params[0] == 5 ? 4 : 1;
                                       effect.altSprite = effect.getOrCreateFrame(sprite, effect.altSprite, frame, -1);
                                       effect.params[3] = 100;
                                       effect.addFlag(2048);
                                       // When the effect's centre tile is of type 12, it gets flag
                                       // 512 and layer 70, matching what zone subtype 32 gives the
                                       // player on entry.
                                       if (effect.updateCenterTile() == 12) {
                                          effect.addFlag(512);
                                          effect.setLayer(70);
                                       }

                                       if (this.params[0] == 5) {
                                          effect.params[11] = 1;
                                       } else {
                                          effect.params[11] = 4;
                                       }

                                       // Camera shake and sound only happen when
                                       // `checkReachable(3)` passes.
                                       if (this.checkReachable(3)) {
                                          GameCore.shakeCamera(10, 10, 16);
                                          GameCore.playSound(17);
                                       }
                                       break;
                                    }
                                    case 7:
                                       // A parent of kind 22 turns the player into a spawned kind
                                       // 10 actor: the player is hidden and stopped only if the
                                       // spawn succeeds. A parent of kind 20 spawns variant 37 at
                                       // the arc end, one layer below the player's mode.
                                       if (this.parent != null && this.parent.kind == 22) {
                                          Actor spawned = GameCore.spawnActor(GameCore.player.posX, GameCore.player.posY + 1, 10, 16);
                                          if (spawned != null) {
                                             spawned.setLayer(GameCore.player.getMode());
                                             GameCore.player.setHidden(true);
                                             GameCore.player.resetMotion();
                                          }
                                       } else if (this.parent != null && this.parent.kind == 20) {
                                          Actor spawned = GameCore.spawnActor(this.params[5], this.params[6], 10, 37);
                                          if (spawned != null) {
                                             spawned.setLayer(GameCore.player.getMode() - 1);
                                          }
                                       }
                                       break;
                                    // Subtypes 22 and 29 spawn the kind 22 effect whatever
                                    // `params[19]` holds.
                                    case 22:
                                    case 29:
                                       GameCore.spawnActor(this.posX, this.posY, 22, 0);
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           // Fade-out lowers alpha in `params[7]` by 20 per frame, then finishes
                           // through state 2. Starting at 100, it draws at 100, 80, 60, 40 and 20,
                           // and on the sixth frame it sees 0 and switches.
                           case 4:
                              this.animator.getColorFilter().setMode(0, 1);
                              if (this.params[7] <= 0) {
                                 this.state = 2;
                                 break;
                              }

                              GameCore.setFilterAlpha(this.animator.getColorFilter(), 0, this.params[7]);
                              this.params[7] -= 20;
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               // Most remaining kinds hand off to a per-kind method, and kinds with no case do
               // nothing beyond the animation step.
               case 4:
                  this.updateTypeAction();
                  break;
               case 5:
                  this.releaseIfArrived();
                  break;
               case 6:
                  this.updateMovement2();
                  break;
               case 7:
                  this.runStateMachine();
                  break;
               case 9:
                  this.updateInteraction();
                  break;
               case 11:
                  this.updateAttack();
                  break;
               case 12:
                  this.updatePickup();
                  break;
               case 13:
                  this.updateBehavior2();
                  break;
               case 14:
                  this.updateMovement3();
                  break;
               case 15:
                  this.updateBehavior();
                  break;
               case 16:
                  this.updateState();
                  break;
               case 19:
                  this.updateGuardAi();
                  break;
               case 20:
                  this.updateMount();
                  break;
               case 22:
                  this.updateAI();
                  break;
               case 23:
                  this.chooseDirection();
                  break;
               case 24:
                  this.updateMovement();
                  break;
               case 26:
                  this.updatePlatform();
                  break;
               case 31:
                  // Scans `GameCore.watchedActors` and calls `GLLib.debugBreak` when this actor is
                  // among them.
                  for (int index = 0; index < GameCore.watchedCount; index++) {
                     if (GameCore.watchedActors[index] == this) {
                        GLLib.debugBreak();
                     }
                  }
                  break;
               case 36:
                  this.updateTimers();
                  break;
               case 37:
                  this.updateSpawner();
                  break;
               case 39:
                  this.updateCombat();
                  break;
               case 40: {
                  // The companion may be null, and each presence test below accepts either the
                  // player or the companion inside `hitRect`.
                  Actor companion = GameCore.getCompanion();
                  // Door collision is updated on every frame before the pose state machine,
                  // whatever the state.
                  this.updateDoorCollision();
                  switch (this.state) {
                     case 0:
                        this.faceDirection();
                        break;
                     case 1:
                        // State 1 waits until the player or the companion enters `hitRect`.
                        if (!GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.hitRect) && (companion == null || !GameCore.isPointInRect(companion.posX, companion.posY, this.hitRect))) {
                           break;
                        }

                        // `params[1]` 0 opens at once through pose 2. Value 1 first calls
                        // `tryMove` toward the bounds centre and opens only when key mask 16416 is
                        // pressed, then resets `params[1]` to 0 after detaching the child.
                        switch (this.params[1]) {
                           case 0:
                              this.setPose(2);
                              break;
                           case 1:
                              // `+` binds before `>>`, so this is the midpoint. Bounds of 100,
                              // 200, 300 and 400 give a centre of 200, 300.
                              this.tryMove(127, this.bounds[0] + this.bounds[2] >> 1, this.bounds[1] + this.bounds[3] >> 1);
                              if (GameCore.isKeyPressed(16416)) {
                                 this.detachChild();
                                 this.params[1] = 0;
                                 this.setPose(2);
                              }
                              break;
                           default:
                              break;
                        }
                        break;
                     case 2:
                        // Pose 2 holds until its animation reaches frame 1, then moves to the open
                        // pose 3.
                        if (this.isAtFrame(1)) {
                           this.setPose(3);
                        }
                        break;
                     case 3:
                        // Pose 3 closes through pose 4 only when nobody present is left inside
                        // `hitRect`. With no companion only the player is checked; otherwise both
                        // must be outside.
                        if (companion == null && !GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.hitRect) || companion != null && !GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.hitRect) && !GameCore.isPointInRect(companion.posX, companion.posY, this.hitRect)) {
                           this.setPose(4);
                        }
                        break;
                     case 4:
                        // Pose 4 returns to the waiting state 1 when frame 2 is reached.
                        if (this.isAtFrame(2)) {
                           this.setPose(1);
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               }
               case 41:
                  this.updateLift();
                  break;
               case 43:
                  this.updateHazard();
                  break;
               case 100: {
                  // Each of three slots pairs a source, from id `params[slot+3]`, with a target,
                  // from id `params[slot+6]`. Either can be null.
                  Actor[] sources = new Actor[3];
                  Actor[] targets = new Actor[3];
                  boolean anyLinked = false;

                  for (int slot = 0; slot < 3; ++slot) {
                     // Subtype 34 does a linear search of the tracked actors. Kind 11 actors match
                     // on their `params[6]` and others on `uniqueId`, an id of -1 links nothing,
                     // and if the search runs out `found` is reset to null.
                     if (this.params[0] == 34) {
                        int linkId = this.params[slot + 3];
                        Actor found = null;
                        if (linkId != -1) {
                           int index = 0;

                           while (true) {
                              if (index >= GameCore.trackedCount) {
                                 found = null;
                                 break;
                              }

                              found = GameCore.trackedActors[index];
                              if (found != null) {
                                 if (found.kind == 11) {
                                    if (found.params[6] == linkId) {
                                       break;
                                    }
                                 } else if (found.uniqueId == linkId) {
                                    break;
                                 }
                              }

                              ++index;
                           }
                        }

                        sources[slot] = found;
                     } else if (this.params[slot + 3] >= 0) {
                        sources[slot] = GameCore.findActorById(this.params[slot + 3]);
                     }

                     if (this.params[slot + 6] >= 0) {
                        targets[slot] = GameCore.findActorById(this.params[slot + 6]);
                     }

                     if (sources[slot] != null || targets[slot] != null) {
                        anyLinked = true;
                     }
                  }

                  // With no source or target found, only subtypes 6 and 22 still run, because
                  // their conditions do not depend on links.
                  if (anyLinked || this.params[0] == 6 || this.params[0] == 22) {
                     conditionSwitch:
                     switch (this.params[0]) {
                        // Subtype 0 refreshes and subtype 1 releases each target whose paired
                        // source can act. These subtypes do not call `markDead`, so they apply
                        // again on every frame the condition holds.
                        case 0:
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] != null && sources[i].canAct() && targets[i] != null) {
                                 targets[i].refreshLinks();
                              }
                           }
                           break;
                        case 1:
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] != null && sources[i].canAct() && targets[i] != null) {
                                 targets[i].releaseControl();
                              }
                           }
                           break;
                        // Subtypes 2 and 3 fire a target when its source slot is empty or its
                        // source is defunct, and they repeat on every update while that holds.
                        case 2:
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] == null) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              } else if (this.isDefunct(sources[i]) && targets[i] != null) {
                                 targets[i].refreshLinks();
                              }
                           }
                           break;
                        case 3:
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] == null) {
                                 if (targets[i] != null) {
                                    targets[i].releaseControl();
                                 }
                              } else if (this.isDefunct(sources[i]) && targets[i] != null) {
                                 targets[i].releaseControl();
                              }
                           }
                           break;
                        case 4:
                           // Subtype 4 needs shared flags, the player's point inside `bounds` and
                           // player state other than 94. It then refreshes every target and calls
                           // `markDead`.
                           if (this.shareFlags(this, GameCore.player) && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds) && GameCore.player.state != 94) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        case 5:
                           // Subtype 5 uses the player's `hitBox` overlapping `bounds` rather than
                           // a point test, and it releases the targets.
                           if (this.shareFlags(this, GameCore.player) && GameCore.rectsOverlap(this.bounds, GameCore.player.hitBox)) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].releaseControl();
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        case 6:
                           // The timer runs only when there is no dialog and no cutscene, or when
                           // the leader is in state 2 and the timer isn't frozen. The decrement
                           // sits inside that condition. For example, `actionTimer` 1000 with
                           // `frameTime` 40 becomes 980, and a negative result is clamped to 0.
                           if ((!GameCore.isDialogActive() && !GameCore.isCutsceneActive() || leader != null && leader.state == 2 && !GameCore.timerFrozen) && (actionTimer -= GLLib.frameTime / 2) < 0) {
                              actionTimer = 0;
                           }

                           // Once the shared timer is at 0, every subtype-6 actor that runs marks
                           // itself dead and refreshes its targets.
                           if (actionTimer <= 0) {
                              this.markDead();

                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              }
                           }
                           break;
                        case 7:
                           // Subtype 7 fires only when lives, health and armour are all at or
                           // below 0, and it keeps refreshing on each update since it does not
                           // call `markDead`.
                           if (GameCore.player.getLives() <= 0 && GameCore.player.getHealth() <= 0 && GameCore.player.getArmor() <= 0) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              }
                           }
                           break;
                        case 8:
                           // Subtypes 8 and 9 wait while any non-null source is still not defunct,
                           // leaving the switch early. With no sources at all they fire right
                           // away.
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] != null && !this.isDefunct(sources[i])) {
                                 break conditionSwitch;
                              }
                           }

                           for (int i = 0; i < 3; ++i) {
                              if (targets[i] != null) {
                                 targets[i].refreshLinks();
                              }
                           }

                           this.markDead();
                           break;
                        case 9:
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] != null && !this.isDefunct(sources[i])) {
                                 break conditionSwitch;
                              }
                           }

                           for (int i = 0; i < 3; ++i) {
                              if (targets[i] != null) {
                                 targets[i].releaseControl();
                              }
                           }

                           this.markDead();
                           break;
                        case 10:
                           // Subtype 10 fires while the player's `params[4]` is at most a fifth of
                           // `params[3]`. For example, 100 gives a threshold of 20, and integer
                           // division floors 99 to 19.
                           if (GameCore.player.params[4] <= GameCore.player.params[3] / 5) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              }
                           }
                           break;
                        case 11:
                        case 13:
                        case 14:
                           // Only the first non-null target is triggered, and the labelled break
                           // stops the switch, so later slots are ignored.
                           if (GameCore.rectsOverlap(this.bounds, GameCore.player.bounds)) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    GameCore.triggerActor(targets[i], 0);
                                    this.markDead();
                                    break conditionSwitch;
                                 }
                              }
                           }
                           break;
                        case 12:
                           // Subtype 12 acts on the first slot whose source is empty or blocking
                           // and whose target exists, triggers that one target, and stops.
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] == null) {
                                 if (targets[i] != null) {
                                    GameCore.triggerActor(targets[i], 0);
                                    this.markDead();
                                    break conditionSwitch;
                                 }
                              } else if (this.isBlocking(sources[i]) && targets[i] != null) {
                                 GameCore.triggerActor(targets[i], 0);
                                 this.markDead();
                                 break conditionSwitch;
                              }
                           }
                           break;
                        case 21:
                           // Subtype 21 writes `phase` 1 and layer 70 on each target instead of
                           // calling the link methods.
                           if (this.shareFlags(this, GameCore.player) && GameCore.rectsOverlap(this.bounds, GameCore.player.bounds)) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    Actor linked = targets[i];
                                    linked.phase = 1;
                                    linked.setLayer(70);
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        case 23: {
                           boolean allReady = true;

                           for (int i = 0; i < 3; ++i) {
                              // Empty source slots count as ready, so with no sources the shared
                              // countdown starts at once.
                              if (sources[i] != null && sources[i].state != 4) {
                                 allReady = false;
                              }
                           }

                           // The shared `countdownTimer` drops only on frames when all sources are
                           // ready. On expiry, the sources and this actor are marked dead,
                           // `targets[0]` is refreshed, and `GameCore.eventRunning` and
                           // `GameCore.eventOwner` are cleared.
                           if (allReady && (countdownTimer -= GLLib.frameTime) <= 0) {
                              for (int i = 0; i < 3; ++i) {
                                 if (sources[i] != null) {
                                    sources[i].markDead();
                                 }
                              }

                              this.markDead();
                              targets[0].refreshLinks();
                              GameCore.eventRunning = false;
                              GameCore.eventOwner = null;
                           }
                           break;
                        }
                        case 24: {
                           boolean allActive = true;

                           for (int i = 0; i < 3; ++i) {
                              // Subtype 24 needs every non-null source able to act. It refreshes
                              // the targets but does not call `markDead`, so it repeats.
                              if (sources[i] != null && !sources[i].canAct()) {
                                 allActive = false;
                              }
                           }

                           for (int i = 0; i < 3; ++i) {
                              if (allActive && targets[i] != null) {
                                 targets[i].refreshLinks();
                              }
                           }
                           break;
                        }
                        case 25:
                           // Subtypes 25 and 26 fire on the player point test. Subtype 25 kills
                           // the targets, while subtype 26 sets flag bit 16 on them.
                           if (this.shareFlags(this, GameCore.player) && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].markDead();
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        case 26:
                           if (this.shareFlags(this, GameCore.player) && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].flags |= 16;
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        case 27: {
                           boolean allInside = true;

                           for (int i = 0; i < 3; ++i) {
                              // A source fails when its flags are not shared with this actor or
                              // its position is outside `bounds`, and empty slots pass.
                              if (sources[i] != null && (!this.shareFlags(this, sources[i]) || !GameCore.isPointInRect(sources[i].posX, sources[i].posY, this.bounds))) {
                                 allInside = false;
                              }
                           }

                           if (allInside) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        }
                        case 28: {
                           boolean anyTriggered = false;

                           // Subtypes 28 and 29 fire when at least one source reports triggered.
                           // Subtype 28 refreshes the targets and subtype 29 kills them, and both
                           // then mark this actor dead.
                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] != null && sources[i].isTriggered()) {
                                 anyTriggered = true;
                              }
                           }

                           if (anyTriggered) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        }
                        case 29: {
                           boolean anyTriggered = false;

                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] != null && sources[i].isTriggered()) {
                                 anyTriggered = true;
                              }
                           }

                           if (anyTriggered) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].markDead();
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        }
                        case 34: {
                           boolean anyInside = false;

                           for (int i = 0; i < 3; ++i) {
                              if (sources[i] != null) {
                                 // For a source of kind 20, the tracked actor whose id is in the
                                 // source's `params[6]` is tested first, and the source itself is
                                 // tested if that fails. Either must pass `isAlliedWithNeighbor`,
                                 // share flags and stand inside `bounds`.
                                 if (sources[i].kind == 20) {
                                    Actor rider = this.findTrackedById(sources[i].params[6]);
                                    if (rider != null && rider.isAlliedWithNeighbor() && this.shareFlags(this, rider) && GameCore.isPointInRect(rider.posX, rider.posY, this.bounds)) {
                                       anyInside = true;
                                    } else if (this.shareFlags(this, sources[i]) && sources[i].isAlliedWithNeighbor() && GameCore.isPointInRect(sources[i].posX, sources[i].posY, this.bounds)) {
                                       anyInside = true;
                                    }
                                 } else if (this.shareFlags(this, sources[i]) && GameCore.isPointInRect(sources[i].posX, sources[i].posY, this.bounds)) {
                                    anyInside = true;
                                 }
                              }
                           }

                           if (anyInside) {
                              for (int i = 0; i < 3; ++i) {
                                 if (targets[i] != null) {
                                    targets[i].refreshLinks();
                                 }
                              }

                              this.markDead();
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }
                  break;
               }
               case 101:
                  this.updateTriggerZone();
                  break;
               case 103:
                  this.updateCameraZone();
                  break;
               case 104:
                  // Zone actors pick their effect from `params[2]`. Most test the player against
                  // `bounds`, using either its point or its `hitBox` or `bounds`.
                  switch (this.params[2]) {
                     case 3:
                        if (GameCore.rectsOverlap(GameCore.player.hitBox, this.bounds)) {
                           // An exit zone sends the player to the level in `params[6]` at spawn
                           // `params[8]` when `params[3]` is 1; otherwise the current level is
                           // completed.
                           if (this.params[3] == 1) {
                              GameCore.setNextLevel(this.params[6]);
                              GameCore.setNextSpawn(this.params[8]);
                           } else {
                              GameCore.completeLevel();
                           }

                           this.markDead();
                        }
                        break;
                     case 4:
                        // When the two counters differ, `params[9]` counts down by one per update
                        // and finishes the countdown at 0. While they are equal, the zone idles
                        // until `moveFlag` raises `params[8]`. For example, both at 30 and then
                        // `moveFlag` set, 30 more updates call `onCountdownFinished`.
                        if (this.params[9] != this.params[8]) {
                           this.params[9]--;
                           if (this.params[9] <= 0) {
                              GameCore.onCountdownFinished();
                              this.markDead();
                           }
                           break;
                        }

                        if (moveFlag != 0) {
                           this.params[8]++;
                        }
                        break;
                     case 5:
                        if (GameCore.rectsOverlap(GameCore.player.bounds, this.bounds)) {
                           GameCore.player.foundSecret = true;
                           // `params[10]` picks the bit. For example, 3 sets bit value 8 in both
                           // the saved and the session masks.
                           GameCore.collectedFlags |= 1 << this.params[10];
                           GameCore.sessionCollectedFlags |= 1 << this.params[10];
                           this.markDead();
                        }
                        break;
                     case 6:
                        if (GameCore.rectsOverlap(GameCore.player.hitBox, this.bounds)) {
                           GameCore.applySwitch(this.params[3] == 1, this.params[6]);
                           this.markDead();
                        }
                        break;
                     case 7:
                        // No position test: while flag 65536 is clear, the zone sets the player's
                        // `activeZone` to itself or to null on every update, depending on
                        // `params[3]`.
                        if (!this.hasFlag(65536)) {
                           if (this.params[3] == 1) {
                              GameCore.player.activeZone = this;
                           } else {
                              GameCore.player.activeZone = null;
                           }
                        }
                        break;
                     case 10:
                        // This is written on every update, so any zone of this subtype that the
                        // player is outside sets -1. With several such zones, the last one updated
                        // decides.
                        if (this.shareFlags(this, GameCore.player) && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           GameCore.player.params[1] = 1;
                           break;
                        }

                        GameCore.player.params[1] = -1;
                        break;
                     case 11:
                        // The push zone seizes the player's vertical speed from `params[7]` after
                        // `GLLib.toFixed`. It skips climbing, hanging and state 24, and it does
                        // not overwrite `deltaY` in state 5.
                        if (this.shareFlags(this, GameCore.player) && !GameCore.player.isClimbing() && !GameCore.player.isHanging() && GameCore.player.state != 24 && !GameCore.player.isHanging() && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           this.deltaY = GLLib.toFixed(this.params[7]);
                           if (GameCore.player.state != 5) {
                              GameCore.player.deltaY = this.deltaY;
                           }

                           GameCore.player.setRunning(false);
                           GameCore.player.stopMoving();
                           GameCore.player.resetAnimation();
                           GameCore.player.partner = this;
                        } else if (GameCore.player.partner == this) {
                           GameCore.player.partner = null;
                        }

                        // `updatePushZone` runs on every update whether or not the player is
                        // inside.
                        this.updatePushZone();
                        break;
                     case 12:
                        this.updateLadderZone();
                        break;
                     case 13:
                        // Inside the zone, the player gets `phase` 1 and this zone as `parent`.
                        // When the player is outside, `phase` is reset only by the zone the player
                        // is parented to.
                        if (this.shareFlags(this, GameCore.player) && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           ((Actor) GameCore.player).phase = 1;
                           GameCore.player.parent = this;
                           break;
                        }

                        if (this == GameCore.player.parent) {
                           ((Actor) GameCore.player).phase = 0;
                        }
                        break;
                     case 14:
                        if (GameCore.rectsOverlap(this.bounds, GameCore.player.hitBox)) {
                           // A damage zone hits the player through `applyHit` with 40. The flash
                           // timer restarts at 16 only once the previous flash has run out, and a
                           // full-screen flash of 854 by 480 starts on every frame of contact.
                           this.applyHit(GameCore.player, 40, 0, 0, 0, -1);
                           if (GameCore.player.flashTimer <= 0) {
                              GameCore.player.flashTimer = 16;
                           }

                           GameCore.startScreenFlash(8, 85, 90, 0, 0, 854, 480);
                        }
                        break;
                     case 15:
                        this.updateWaterZone();
                        break;
                     case 18:
                        // The area changes only when the player is inside and the current area's
                        // id differs from attribute 15, and a failed `findArea` lookup leaves it
                        // unchanged.
                        if (this.shareFlags(this, GameCore.player) && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds) && (GameCore.currentArea == null || GameCore.currentArea.id != this.getAttribute(15))) {
                           Area area = this.findArea(this.getAttribute(15));
                           if (area != null) {
                              GameCore.currentArea = area;
                           }
                        }
                        break;
                     case 19:
                        // Forces player state 74 on overlap, skipping players already in it.
                        if (GameCore.player.state != 74 && GameCore.rectsOverlap(this.bounds, GameCore.player.bounds)) {
                           GameCore.player.setState(74);
                        }
                        break;
                     case 20:
                        this.playEffect(3);
                        // Projectiles inside `bounds`, other than subtypes 28, 20, 21 and 7 and
                        // those already in state 2, are sent to state 2. A kind 22 and a kind 4
                        // effect spawn at a random offset of up to 4608 on each axis.
                        for (int index = 0; index < GameCore.projectileCount; index++) {
                           Actor projectile = GameCore.projectiles[index];
                           if (projectile != null && projectile.state != 2 && projectile.params[0] != 28 && projectile.params[0] != 20 && projectile.params[0] != 21 && GameCore.isActorInRect(projectile, this.bounds) && projectile.params[0] != 7) {
                              projectile.state = 2;
                              int burstX = projectile.posX + GLLib.randomInt(-4608, 4608);
                              int burstY = projectile.posY + GLLib.randomInt(-4608, 4608);
                              GameCore.spawnActor(burstX, burstY, 22, 0);
                              GameCore.spawnActor(burstX, burstY, 4, GameCore.randomRange(11, 12));
                           }
                        }
                        break;
                     case 21:
                        this.updateLightZone();
                        break;
                     case 22:
                        this.updateDamageZone();
                        break;
                     case 26: {
                        // Once the centre tile no longer matches `params[6]`, the whole rectangle
                        // is set to that tile type and the zone is marked dead. With type 2, a
                        // player standing inside is also put in state 74.
                        int tileType = this.params[6];
                        if (tileType != this.updateCenterTile()) {
                           GameCore.setTileArea(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], tileType);
                           if (tileType == 2 && GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                              GameCore.player.setState(74);
                           }

                           this.markDead();
                        }
                        break;
                     }
                     case 28:
                        if (GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           // Shakes the camera with the settings in `params[6]`, `params[7]` and
                           // `params[9]` when the player enters, then marks the zone dead.
                           GameCore.shakeCamera(this.params[6], this.params[7], this.params[9]);
                           this.markDead();
                        }
                        break;
                     case 31:
                        if (GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           // With `params[3]` at 1, a non-swimming player enters state 51;
                           // otherwise a swimming player returns to state 2. Both skip state 126.
                           if (this.params[3] == 1) {
                              if (!GameCore.player.isSwimming() && GameCore.player.state != 126) {
                                 GameCore.player.setState(51);
                              }
                           } else if (GameCore.player.isSwimming() && GameCore.player.state != 126) {
                              GameCore.player.setState(2);
                           }
                        }
                        break;
                     case 32:
                        if (GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           if (this.params[3] == 1) {
                              // Entering with `params[3]` at 1 adds flag 512 and layer 70. The
                              // other setting removes them and returns the player to layer 20, and
                              // each branch changes only a player not already in that state.
                              if (!GameCore.player.hasFlag(512)) {
                                 GameCore.player.addFlag(512);
                                 GameCore.player.setLayer(70);
                              }
                           } else if (GameCore.player.hasFlag(512)) {
                              GameCore.player.clearFlag(512);
                              GameCore.player.setLayer(20);
                           }
                        }
                        break;
                     case 34:
                        // Links are resolved lazily from params[16] and params[15] and kept once
                        // found.
                        if (this.parent == null) {
                           this.parent = GameCore.findActorById(this.params[16]);
                        }

                        if (this.followTarget == null) {
                           this.followTarget = GameCore.findActorById(this.params[15]);
                        }

                        // This is applied on every update while the player is inside. `params[3]`
                        // picks which of the two links is refreshed and which is released.
                        if (GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           if (this.params[3] == 1) {
                              if (this.parent != null) {
                                 this.parent.refreshLinks();
                              }
                              if (this.followTarget != null) {
                                 this.followTarget.releaseControl();
                              }
                           } else {
                              if (this.parent != null) {
                                 this.parent.releaseControl();
                              }
                              if (this.followTarget != null) {
                                 this.followTarget.refreshLinks();
                              }
                           }
                        }
                        break;
                     case 36:
                        // Links are looked up only when the player is inside, and both found
                        // actors are moved to the layer in `params[14]`.
                        if (GameCore.isPointInRect(GameCore.player.posX, GameCore.player.posY, this.bounds)) {
                           if (this.parent == null) {
                              this.parent = GameCore.findActorById(this.params[16]);
                           }

                           if (this.partner == null) {
                              this.partner = GameCore.findActorById(this.params[15]);
                           }

                           if (this.parent != null) {
                              this.parent.setLayer(this.params[14]);
                           }

                           if (this.partner != null) {
                              this.partner.setLayer(this.params[14]);
                           }
                        }
                        break;
                     case 40:
                        if (GameCore.rectsOverlap(GameCore.player.hitBox, this.bounds)) {
                           // `params[9]` counts update frames of contact and reloads from
                           // `params[8]`. Each time it runs out, a kind 49 variant 67 actor spawns
                           // within 5120 of the player on each axis.
                           this.params[9]--;
                           if (this.params[9] <= 0) {
                              this.params[9] = this.params[8];
                              GameCore.spawnActor(GameCore.randomRange(GameCore.player.posX - 5120, GameCore.player.posX + 5120), GameCore.randomRange(GameCore.player.posY - 5120, GameCore.player.posY + 5120), 49, 67);
                           }
                        }
                        break;
                     case 41:
                        if (GameCore.rectsOverlap(GameCore.player.hitBox, this.bounds)) {
                           this.params[9]--;
                           if (this.params[9] <= 0) {
                              // The period is randomised to `params[8]` plus or minus 5. The spawn
                              // point is picked on the 854 by 480 screen and then converted to
                              // world coordinates.
                              this.params[9] = GameCore.randomRange(this.params[8] - 5, this.params[8] + 5);
                              GameCore.spawnActor(GameCore.toWorldX(GameCore.randomRange(0, 854)), GameCore.toWorldY(GameCore.randomRange(0, 480)), 35, 3);
                              GameCore.shakeCamera(4, 4, 4);
                              GameCore.playSound(17);
                           }
                        }
                        break;
                     case 42:
                        if (GameCore.rectsOverlap(GameCore.player.hitBox, this.bounds)) {
                           this.params[9]--;
                           if (this.params[9] <= 0) {
                              this.params[9] = this.params[8];
                              int targetX = GameCore.randomRange(GameCore.player.posX - 5120, GameCore.player.posX + 5120);
                              int targetY = GameCore.randomRange(GameCore.player.posY - 5120, GameCore.player.posY + 5120);
                              // A helper from pool slot 2 is used only if it is in state 9, and a
                              // missing or busy helper skips this period.
                              Actor helper = this.getPooledActor(2);
                              if (helper != null && helper.state == 9) {
                                 helper.posX = targetX;
                                 helper.posY = targetY;
                                 int direction = GameCore.randomRange(0, 3);
                                 int startY = targetY;
                                 int startX = targetX;
                                 // Try the diagonal directions until one starts on a free tile
                                 for (int attempt = 0; attempt < 4; attempt++) {
                                    // Codes 1, 3, 5 and 7 map to the four diagonal offsets of
                                    // 32000 across and 57600 down or up. A failed try sets
                                    // `direction` to -1, so later tries test directions 0, 1 and
                                    // 2. A start of 3 tries 3, 0, 1, 2, while a start of 0 tries 0
                                    // twice.
                                    direction = (direction + attempt) % 4;
                                    switch ((direction << 1) + 1) {
                                       case 1:
                                          startY = targetY - 57600;
                                          startX = targetX + 32000;
                                          break;
                                       case 3:
                                          startY = 57600 + targetY;
                                          startX = targetX + 32000;
                                          break;
                                       case 5:
                                          startX = targetX - 32000;
                                          startY = 57600 + targetY;
                                          break;
                                       case 7:
                                          startY = targetY - 57600;
                                          startX = targetX - 32000;
                                          break;
                                       default:
                                          break;
                                    }

                                    // Only the start tile is tested, requiring type 1, and the
                                    // helper itself is placed at the target point.
                                    if (GameCore.getTileAt(startX >> 8, startY >> 8) == 1) {
                                       break;
                                    }

                                    direction = -1;
                                 }

                                 // A direction of -1 means every try failed, and the helper stays
                                 // placed but is not started.
                                 if (direction != -1) {
                                    helper.startAction(13);
                                    helper.params[1] = (direction << 1) + 1;
                                 }
                              }
                           }
                        }
                        break;
                     case 43:
                        if (GameCore.rectsOverlap(GameCore.player.hitBox, this.bounds)) {
                           this.params[9]--;
                           if (this.params[9] <= 0) {
                              this.params[9] = this.params[8];
                              Actor helper = this.getPooledActor(3);
                              // As with subtype 42, the pooled helper must be in state 9. It is
                              // placed 25600 above the player and started with action 10.
                              if (helper != null && helper.state == 9) {
                                 helper.posX = GameCore.player.posX;
                                 helper.posY = GameCore.player.posY - 25600;
                                 helper.startAction(10);
                              }
                           }
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 106:
                  this.updateSoundZone();
                  break;
               case 107:
                  this.updateMusicZone();
                  break;
               case 109:
                  this.updateSpawnZone();
                  break;
               case 110:
                  if (this.params[6] == 1) {
                  }
                  break;
               case 113:
                  this.updateCheckpoint();
                  break;
               case 114:
                  this.updateSavePoint();
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Forwards `x`, `y` and `mode` to `updateAction`, with `true` as the last argument.
    */
   public final void drawAt(int x, int y, int extra, int mode) {
      this.updateAction(x, y, mode, true);
   }
}
