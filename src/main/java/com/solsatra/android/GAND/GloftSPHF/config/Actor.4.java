/*
 * Handles one game entity's reaction to damage and its per-call behaviour. updateState subtracts
 * damage from the health slot params[2], chooses a hit or death action, and may spawn short-lived
 * marker and loot actors, writing their flight paths into their params. updateBehavior2 then moves
 * those spawned actors, and other entity types, on each call, dispatching on params[0] and the
 * sprite's current cell. The static activeEffects counter is shared by the loot spawner and the
 * loot actors' cleanup. isHigherPriority orders actors by cooldown3, then z-order, then x.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor {

    /**
     * Counts loot actors currently alive. updateState spawns a new one only while this is below 2,
     * and the loot actors decrement it, clamped at 0, when they are destroyed.
     */
    static int activeEffects;
    /**
     * Shared by all actors. The type-31 stages 8 to 10 set it to 1 and stage 11 resets it to 0.
     */
    private static int idleTimer;
    int state;
    int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    /**
     * Slot array read by index. params[0] is the type code and params[1] the subtype. params[2] is
     * health for damaged actors but a frame counter for spawned effects, and params[4] to
     * params[9] hold the start, control and end points of a flight path.
     */
    int[] params;
    int[] bounds2;
    int[] altBounds;
    int[] boundsJ;
    /**
     * First sort key in isHigherPriority. Spawned markers take the parent's value plus one, so
     * they are ordered ahead of the actor that spawned them.
     */
    int cooldown3;
    Sprite sprite;
    ScriptRunner effect2;
    Actor target;
    Actor attackTarget;
    int[] bounds = new int[4];
    private int lastAction = -1;

    /**
     * Called with the raw damage. Mode selects the damage kind, and -1 means plain damage with no
     * status roll. Action is the attacker's action code and picks the reaction animation. Force is
     * passed only to GameWorld.onIdle when health runs out.
     */
    private void updateState(int damage, int action, int mode, boolean force) {
      if (!isInteractable()) return;
      if (GameWorld.getModeFlag(GameWorld.currentMode) == 14 && hasAnimator()) effect2 = null;
      // Action 12 ignores the damage passed in and uses the player's saved value. A value of zero
      // or less cancels the hit entirely.
      if (action == 12) { tryAutoAction(); damage = PlayerActor.getSavedY(); if (damage <= 0) return; }
      // Actors in category four or five take plain damage for every mode except 0.
      if ((isCategoryFourActive() || isCategoryFiveActive()) && mode != 0) mode = -1;
      boolean statusApplied = false;
      if (mode == -1) {
         // Category-four actors award a fifth of the damage as score, with a minimum of 1. For
         // example, damage 3 gives 3/5 = 0, which is raised to 1.
         if (isCategoryFourActive()) {int formula = damage / 5; GameWorld.addScore(formula > 0 ? formula : 1);}
         params[2] -= damage;
      } else {
         int status = 0;
         if (mode == 4 || mode == 5) {
            params[3] -= damage;
            params[2] -= damage;
            // Modes 4 and 5 wear down params[3] first. When it runs out, the mode collapses to 4
            // and the stagger action 28 starts.
            if (params[3] <= 0) { status = 48; mode = 4; saveTarget(); GameWorld.spawnEffect(); setAction(28); }
         } else if (mode == 0) {
            // Mode 0 doubles the damage. For example, damage 10 becomes slow = 20, and a
            // category-four actor then scores 40/5 = 8, or 16 if the player has item A.
            int slow = damage * 2;
            if (isCategoryFourActive()) {
               int formula = (slow * 2) / 5;
               if (formula <= 0) formula = 1;
               GameWorld.addScore(GameWorld.player.hasItemA() ? formula * 2 : formula);
            } else if (params[2] - slow <= 0) { status = 1; mode = 0; GameWorld.clearPending(); }
            params[2] -= slow;
         } else if (mode == 3 || mode == 1 || mode == 2) {
            params[2] -= damage;
            // A roll below 25 switches the mode to 1 or 2 with equal odds, each with its own
            // status bit.
            if (GameWorld.randomRange(0, 100) < 25) {
               if (GameWorld.randomRange(0, 100) < 50) {status = 2; mode = 1;}
               else {status = 4; mode = 2;}
            }
         }
         // The status counts as applied only if testBit accepts it against the bits in params[16].
         // The bit is then cleared there, so the same status is not applied again.
         if (status != 0 && testBit(mode, params[16])) {params[16] &= ~status; statusApplied = true;}
         if (action == 20 && params[2] <= 0 && GameWorld.randomRange(0, 100) < 50) mode = 0;
      }
      if (isCategoryFourActive()) {
         if (params[15] >= 0) {int angle = aimAngle(); if (angle != -1) {collectDrops(params[15], angle);}}
      } else params[17] = -1;
      boolean dropLoot;
      // From here, params[2] above zero means the actor survived the hit.
      if (params[2] > 0) {params[14] = 32;
      boolean bAct = action == 17 || action == 1 || action == 22 || action == 23 || action == 4;
      // Attacks with actions 17, 1, 22, 23 or 4 interrupt the actor only on a roll below 5. Every
      // other action always interrupts it.
      if (bAct) {bAct = GameWorld.randomRange(0, 100) < 5;} else {bAct = true;}
      // Any of these states, categories or flag bits keeps the current action instead of starting
      // a hit reaction.
      boolean bCat = state == 6 || state == 49 || state == 9 || state == 28 || state == 10 || state == 11 || state == 41 || state == 42 || state == 40 || state == 68 || isCategoryThreeActive() || isCategoryFiveActive() || isCategoryFourActive() || hasFlag(536870912);
      if (!bCat && bAct) {
         if (hasBlockedFlags()) setAction(28); else if (mode == 0) setAction(10); else {if (action == 19) setAction(11); else setAction(9);}
         if (hasPathTo(3) && (action == 23 || action == 4) && GLLib.frameCounter % 16 == 0) GameWorld.playSound(16);
      }
      // This sound check runs even when no reaction started, throttled to frames where
      // frameCounter is a multiple of 16.
      if ((action == 23 || action == 4) && GLLib.frameCounter % 16 == 0) GameWorld.playSound(16);
      dropLoot = false; } else {
      // Health is exhausted. The death animation is chosen from the blocked flags, the category,
      // then the attacking action, with several 50/50 variants.
      GameWorld.onIdle(this, force);
      if (hasBlockedFlags()) {
         if (action != 18 && (mode != 0 || GameWorld.randomRange(0, 100) >= 50)) {
            if (action == 1) setAction(34); else if (action == 25) setAction(32); else setAction(31);
         } else {setAction(36); statusApplied = false;}
         dropLoot = false;
      } else if (isCategoryFiveActive() || isCategoryFourActive()) {
         setAction(53);
         // Only category five or four deaths, and actions 2 and 3 below, set dropLoot.
         dropLoot = true;
      } else {
         if (action == 1) {if (GameWorld.randomRange(0, 100) < 50) setAction(13); else setAction(14); dropLoot = false;}
         else if (action == 2 || action == 3) {setAction(55); dropLoot = true;}
         else {
            if (action == 19) {if (GameWorld.randomRange(0, 100) < 50) setAction(57); else setAction(58);}
            else if (action == 4 || (action == 20 && GameWorld.randomRange(0, 100) < 50)) {setAction(62);}
            else if (action == 25) {setAction(66);}
            else if (state == 5 && GameWorld.randomRange(0, 100) < 50) {setAction(12);}
            else if (mode == 0 && action != 20 && GameWorld.randomRange(0, 100) < 50) {setAction(16); statusApplied = false;}
            else {setAction(15);}
            dropLoot = false;
         }
      }
      if (hasPathTo(3)) GameWorld.playSound(30);}
      // Spawns a small marker actor that flies from the hit point along a quadratic curve. Its
      // subtype comes from the mode: 0 gives 81, 1 gives 83, 2 gives 82, and 4 or 5 gives 84.
      if (statusApplied && mode != -1) {
         int status = -1;
         if (mode == 0) status = 81;
         else if (mode == 1) status = 83;
         else if (mode == 2) status = 82;
         else if (mode == 4 || mode == 5) status = 84;
         int iX = posX;
         int iY = posY;
         // When a frame is available, the start point is shifted by the per-mode offset pair,
         // converted with toFixed.
         if (buildFrame(true) != null) {
            int[] fx = lookupPair(mode);
            iX += GLLib.toFixed(fx[0]);
            iY = GLLib.toFixed(fx[1]) + iY;
         }
         Actor r = GameWorld.spawnActor(iX, iY, 1, status);
         r.sendStateChange(status, -1);
         r.cooldown3 = cooldown3 + 1;
         r.addFlags(6144);
         // The end point lies a nonzero random step of one or two units left or right and one unit
         // up or down from the actor, shifted left by 12 bits to match the position scale.
         int iC = posX + (GameWorld.randomExcluding(-2, 2, 0) << 12);
         int iD = posY + (GameWorld.randomExcluding(-1, 1, 0) << 12);
         // Addition binds tighter than the shift, so this is the midpoint (iX + iC) >> 1 of the
         // start and end x.
         int iE = iX + iC >> 1;
         int iR = iY <= iD ? iY : iD;
         r.params[2] = 0;
         r.params[4] = iX;
         r.params[5] = iY;
         r.params[6] = iE;
         // The control point sits 10200 above the higher of the two endpoints, which makes the
         // curve arc upward. updateBehavior2 reads params[4] to params[9] for subtypes 81 to 84.
         r.params[7] = iR - 10200;
         r.params[8] = iC;
         r.params[9] = iD;
      }
      // The loot roll uses a threshold of 100. k is drawn from 0 to 5 excluding 3, and a result of
      // -1 skips the spawn.
      if (dropLoot && GameWorld.randomRange(0, 100) < 100) {
         int k = GameWorld.randomExcluding(0, 5, 3);
         if (k != -1 && Actor.activeEffects < 2) {
            Actor.activeEffects++;
            int iS = -1;
            if (k == 0) iS = 342;
            else if (k == 1) iS = 344;
            else if (k == 2) iS = 343;
            else if (k == 4 || k == 5) iS = 345;
            // The loot actor starts at this actor's position with params[2] as its frame counter
            // and params[3] starting at 100. Its target in params[8] and params[9] is a random
            // point converted with toScreenX and toScreenY.
            Actor r = GameWorld.spawnActor(posX, posY, 1, iS);
            r.sendStateChange(iS, -1);
            r.cooldown3 = 100;
            r.params[3] = 100;
            r.addFlags(2052);
            r.params[2] = 0;
            r.params[4] = posX;
            r.params[5] = posY;
            r.params[8] = GameWorld.toScreenX(GameWorld.randomRange(100, 300));
            r.params[9] = GameWorld.toScreenY(GameWorld.randomRange(60, 180));
         }
      }
      // Runs after every hit, whether or not the actor survived. The skill slot depends on the
      // attacking action.
      if (action == 1) rollSkill(3); else if (action == 23) rollSkill(2); else rollSkill(0);
    }

    /**
     * A null target leaves the aim unchanged.
     */
    private void followTarget(Actor target) {
      if (target != null) {
         updateAimAngle(target.posX, target.posY);
      }
    }

    /**
     * Strict ordering: a higher cooldown3 wins, then a higher zOrder, then a larger posX. Fully
     * equal actors return false both ways.
     */
    private static boolean isHigherPriority(Actor a, Actor b) {
      int sa = a.cooldown3;
      int sb = b.cooldown3;
      if (sa > sb) return true;
      if (sa == sb) {
         int za = GameWorld.zOrder(a);
         int zb = GameWorld.zOrder(b);
         if (za > zb) return true;
         if (za == zb && a.posX > b.posX) return true;
      }
      return false;
    }

    private boolean isInWorkState() {
      // Type 31 actors with sprite cell 9, 10 or 11.
      return params[0] == 31 && (getCellX() == 9 || getCellX() == 10 || getCellX() == 11);
   }

    /**
     * params[0] selects the behaviour. The type-9 branch returns early, so only the other types
     * reach the final check, which destroys the actor once its sprite is missing or finished.
     */
    private void updateBehavior2() {
        switch (this.params[0]) {
            case 1:
                switch (this.params[1]) {
                case 81:
                case 82:
                case 83:
                case 84: {
                    // Markers fly for 12 calls. The curve parameter is params[2] * bezierSteps /
                    // 12, so call 6 is at the curve's midpoint.
                    if (++this.params[2] <= 12) {
                        GLLib.quadBezier(GameWorld.toPixelX(this.params[4]), GameWorld.toPixelY(this.params[5]), GameWorld.toPixelX(this.params[6]), GameWorld.toPixelY(this.params[7]), GameWorld.toPixelX(this.params[8]), GameWorld.toPixelY(this.params[9]), this.params[2] * GLLib.bezierSteps / 12);
                        this.screenX = GLLib.bezierX;
                        this.screenY = GLLib.bezierY;
                        this.syncWorldPosition();
                        break;
                    }

                    int next;
                    if (this.params[1] == 81) {
                        next = 85;
                    } else if (this.params[1] == 82) {
                        next = 87;
                    } else if (this.params[1] == 83) {
                        next = 86;
                    } else if (this.params[1] == 84) {
                        next = 88;
                    } else {
                        next = -1;
                    }

                    // The marker then becomes the matching resting subtype (81 to 85, 82 to 87, 83
                    // to 86, 84 to 88), drops two priority steps, and stays for 20 calls.
                    this.params[1] = next;
                    this.sendState(this.params[1], -1);
                    this.cooldown3 -= 2;
                    this.params[2] = 20;
                    break;
                }
                case 85:
                case 86:
                case 87:
                case 88:
                    if (--this.params[2] <= 0) {
                        this.destroy();
                    }
                    break;
                case 342:
                case 343:
                case 344:
                case 345: {
                    // Loot moves toward its target in 12 equal steps of one twelfth of the
                    // start-to-target distance. params[3] grows by 10 each call, from 100 to 220.
                    if (++this.params[2] <= 12) {
                        this.params[3] += 10;
                        int step = GameWorld.distanceBetween(this.params[4], this.params[5], this.params[8], this.params[9]) / 12;
                        this.moveDirect(this.params[8], this.params[9], GLLib.toFixed(step));
                        break;
                    }

                    int next;
                    if (this.params[1] == 342) {
                        next = GameWorld.randomRange(346, 347);
                    } else if (this.params[1] == 343 || this.params[1] == 344) {
                        next = GameWorld.randomRange(348, 349);
                    } else if (this.params[1] == 345) {
                        next = GameWorld.randomRange(350, 351);
                    } else {
                        next = -1;
                    }

                    // On landing, the loot picks one of two resting subtypes for its kind, shakes
                    // the camera and starts a 24-call countdown.
                    this.params[1] = next;
                    this.sendState(this.params[1], -1);
                    this.params[2] = 24;
                    GameWorld.setCameraShake(2, 4, 16);
                    break;
                }
                case 346:
                case 347:
                case 348:
                case 349:
                case 350:
                case 351:
                    this.params[2]--;
                    // The first 8 calls of the countdown hold still. From 15 down, each call moves
                    // screenY a 1/params[2] share of the remaining gap toward 360. For example, at
                    // screenY 200 with 15 left, it moves 160/15 = 10 pixels.
                    if (this.params[2] < 16) {
                        if (this.params[2] <= 0) {
                            this.destroy();
                            // The live-loot count is released here so that updateState can spawn
                            // more.
                            if (--Actor.activeEffects < 0) {
                                Actor.activeEffects = 0;
                            }
                        } else {
                            this.syncScreenPosition();
                            this.screenY = (360 - this.screenY) / this.params[2] + this.screenY;
                            this.syncWorldPosition();
                        }
                    }
                    break;
                default:
                    break;
                }
                break;
            case 9:
                // Sequence 16 rides along with the player while input is locked, then hands over
                // to sequence 21 with a 16-call countdown.
                if (this.sprite.getSequence() == 16) {
                    if (GameWorld.player.isInputLocked()) {
                        this.posX = GameWorld.player.posX + GameWorld.player.velX;
                        this.posY = GameWorld.player.posY + GameWorld.player.velY + 1;
                    }

                    if (this.sprite.isFinished()) {
                        this.sprite.setSequence(21, -1);
                        this.params[2] = 16;
                    }
                    return;
                }

                if (this.sprite.getSequence() == 21) {
                    if (GameWorld.player.isInputLocked()) {
                        this.posX = GameWorld.player.posX + GameWorld.player.velX;
                        this.posY = GameWorld.player.posY + GameWorld.player.velY + 1;
                    } else {
                        this.destroy();
                    }

                    // Post-decrement: the counter is compared before it drops, so destruction and
                    // the input unlock come on the 18th call after the countdown starts at 16.
                    if (this.params[2]-- < 0) {
                        this.destroy();
                        GameWorld.player.setInputLocked(false);
                    }
                    return;
                }

                if (this.sprite.getSequence() == 37) {
                    if (this.sprite.isFinished()) {
                        this.sprite.setSequence(38, -1);
                        this.params[2] = 48;
                    }
                    return;
                }

                // Sequence 38 lingers for 48 calls. When it ends, the actor is dropped from the
                // player's target so no stale reference remains.
                if (this.sprite.getSequence() == 38) {
                    if (this.params[2]-- < 0) {
                        this.destroy();
                        if (GameWorld.player.target == this) {
                            GameWorld.player.target = null;
                            return;
                        }
                    }
                    return;
                }

                // Any other sequence lives only while its animation runs and its bounds overlap
                // the scan rectangle.
                if (!this.sprite.isFinished() && GameWorld.overlaps(this.bounds, GameWorld.scanRect)) {
                    return;
                }

                this.destroy();
                if (GameWorld.player.target == this) {
                    GameWorld.player.target = null;
                }
                return;
            case 11:
                if (this.getCellX() == 0) {
                    this.moveToward(0, 12, 6);
                }
                break;
            case 16:
                if (this.getCellX() == 67) {
                    if (this.getCellY() == 12) {
                        GameWorld.playSound(17);
                    }

                    this.updateBounds(0);
                    if (GameWorld.overlaps(this.altBounds, GameWorld.player.bounds2)) {
                        this.attackWith(GameWorld.player, 250, 17, 0, 0, -1);
                    }
                }
                break;
            case 25:
                if (this.getCellX() != 0 && this.getCellX() != 3) {
                    break;
                }

                int speed = 350;
                if (this.getCellX() == 0) {
                    int slot = GameWorld.player.getSlotFieldB();
                    speed = GameWorld.player.applyClassBonusC(slot);
                }

                // The boost applies only when params[11] has bit 4. For example, speed 350 with
                // bonusPercent 20 gives 350 * 120 / 100 = 420.
                if (PlayerActor.isBoostActive() && hasBits(this.params[11], 4)) {
                    speed = speed * (PlayerActor.bonusPercent + 100) / 100;
                }

                this.moveToward(speed, 2, this.params[11]);
                break;
            case 31:
                clearChildFlags();
                switch (getCellX()) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    int range;
                    int power;
                    boolean piercing;
                    // Cells 0 to 3 choose the power, range and piercing passed to scanTargets.
                    // Only cell 0 also applies the boost percentage before the class bonus.
                    if (getCellX() == 0) {
                        int base = GameWorld.scaleValue(25);
                        int boosted = PlayerActor.isBoostActive() ? base * (PlayerActor.bonusPercent + 100) / 100 : base;
                        power = GameWorld.player.applyClassBonusC(boosted);
                        range = 2;
                        piercing = true;
                    } else if (getCellX() == 1) {
                        int base = GameWorld.scaleValue(26);
                        power = GameWorld.player.applyClassBonusC(base);
                        range = 2;
                        piercing = true;
                    } else if (getCellX() == 3) {
                        range = 3;
                        power = 50;
                        piercing = false;
                    } else {
                        range = 2;
                        power = 700;
                        piercing = true;
                    }

                    scanTargets(power, range, 7, piercing);
                    break;
                }
                case 5: {
                    updateHeight();
                    for (int i = 0; i < GameWorld.actorCount; i++) {
                        Actor other = GameWorld.actors[i];
                        // Any flying, enabled actor within 48 that both actors can cross to
                        // triggers stage 6. The call repeats for each actor that matches.
                        if (isFlyingType(other.kind) && !isDisabled(other) && bothCanCross(other, this) && GameWorld.getDistance(this, other) <= 48) {
                            sendState(6, 1);
                        }
                    }

                    int threshold = GameWorld.scaledThreshold(25);
                    // Picked up when the player is within 32 and below the gold threshold. If a
                    // reward slot is free, the actor trades one bonus point for one gold and
                    // removes itself.
                    if (bothCanCross(this, GameWorld.player) && GameWorld.player.getGold() < threshold && GameWorld.getDistance(this, GameWorld.player) <= 32) {
                        moveAndFinish(111, GameWorld.player.posX + GameWorld.player.velX, GameWorld.player.bounds[1] + GameWorld.player.velY);
                        if (GameWorld.hasRewardSlot(1)) {
                            GameWorld.triggerReward();
                            GameWorld.player.addGold(1);
                            GameWorld.player.addBonusPoints(-1);
                            destroy();
                        }
                    }
                    break;
                }
                case 6:
                    updateHeight();
                    if (sprite.isFinished()) {
                        sendState(7, 1);
                        cooldown3 += 2;
                    }
                    break;
                case 7:
                    updateHeight();
                    if (sprite.isFinished()) {
                        attackAt(posX, posY, 0);
                        destroy();
                    }
                    break;
                case 8:
                    // Stage 8 flies along the stored curve in 8 calls, then moves to stage 9 one
                    // priority step lower. Variant 12 is instead pinned at priority 70 with flag
                    // 512.
                    if (++params[2] <= 8) {
                        GLLib.quadBezier(GameWorld.toPixelX(params[4]), GameWorld.toPixelY(params[5]), GameWorld.toPixelX(params[6]), GameWorld.toPixelY(params[7]), GameWorld.toPixelX(params[8]), GameWorld.toPixelY(params[9]), params[2] * GLLib.bezierSteps / 8);
                        screenX = GLLib.bezierX;
                        screenY = GLLib.bezierY;
                        syncWorldPosition();
                        break;
                    }
                    sendState(9, 1);
                    cooldown3--;
                    if (getVariant() == 12) {
                        addFlags(512);
                        cooldown3 = 70;
                    }
                    idleTimer = 1;
                    break;
                case 9:
                    updateHeight();
                    if (sprite.isFinished()) {
                        sendState(10, 1);
                        idleTimer = 1;
                        GameWorld.playSound(14);
                    }
                    break;
                case 10:
                    updateHeight();
                    if (sprite.isFinished()) {
                        sendState(11, 1);
                        idleTimer = 1;
                    }
                    break;
                case 11:
                    updateHeight();
                    if (sprite.isFinished()) {
                        attackAt(posX, posY, 1);
                        destroy();
                        idleTimer = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 41:
            case 43:
                // Cells 0 through 44 pass. Any other cell skips the hit checks.
                if ((getCellX() < 0 || getCellX() > 14) && (getCellX() < 15 || getCellX() > 44)) {
                    break;
                }

                updateBounds(0);
                updateBounds(1);
                updateBounds(2);
                // Hits are checked only when all three hit boxes are non-empty.
                if (!GameWorld.isEmptyList(altBounds) && !GameWorld.isEmptyList(bounds2) && !GameWorld.isEmptyList(boundsJ)) {
                    for (int i = 0; i < GameWorld.otherActorCount; i++) {
                        Actor other = GameWorld.otherActors[i];
                        // Actors failing the target test, or disabled, or with a blocked path, are
                        // never hit. Sleeping kind-6 actors that are touched or within 96 are
                        // alerted instead.
                        if (!isFlyingType(other.kind) && (other.kind != 12 || !other.canStartAttack()) && (other.kind != 39 || !other.canAutoAttack())
                                && (other.kind != 19 || other.params[0] != 12 || other.getCellX() != 2 && other.getCellX() != 12) && other.kind != 11
                                || isDisabled(other) || isPathBlocked(this, other, 0)) {
                            if (other.kind == 6 && other.state == 1 && (GameWorld.overlaps(altBounds, other.bounds) || GameWorld.overlaps(bounds2, other.bounds)
                                    || GameWorld.overlaps(boundsJ, other.bounds) || GameWorld.getDistance(this, other) <= 96)) {
                                other.alertNeighbor();
                            }
                        } else {
                            other.updateBounds(0);
                            if (GameWorld.overlaps(altBounds, other.altBounds) || GameWorld.overlaps(bounds2, other.altBounds) || GameWorld.overlaps(boundsJ, other.altBounds)) {
                                // Damage uses skill cost 0, and the direction is the offset from
                                // this actor to the victim.
                                attackWith(other, getSkillCost(0), 1, other.posX - posX, other.posY - posY, -1);
                            }
                        }
                    }
                }

                // When the player no longer targets this actor, it turns into the state named by
                // its current cell at the same frame and removes itself.
                if (GameWorld.player.attackTarget != this && lastAction == -1) {
                    int frame = getCellY();
                    sendStateChange(getCellX(), 1);
                    sprite.setFrame(frame);
                    destroy();
                    break;
                }

                // If the player still targets it but has left states 37, 39, 40 and 41, the link
                // is cleared first, then the same handover happens.
                if (GameWorld.player.attackTarget == this && GameWorld.player.state != 39 && GameWorld.player.state != 40 && GameWorld.player.state != 41 && GameWorld.player.state != 37) {
                    GameWorld.player.attackTarget = null;
                    int frame = getCellY();
                    sendStateChange(getCellX(), 1);
                    sprite.setFrame(frame);
                    destroy();
                }
                break;
            default:
                break;
        }

        if (this.sprite == null || this.sprite.isFinished()) {
            // Type-31 cells 0 and 1 also take one bonus point from the player when they expire.
            if (this.params[0] == 31 && (this.getCellX() == 0 || this.getCellX() == 1)) {
                GameWorld.player.addBonusPoints(-1);
            }

            this.destroy();
        }
    }

    // Always true unless one of the area restrictions is active.
    private boolean isInsideActiveArea() {
        return !GameWorld.isCameraLocked() && !GameWorld.isArenaActive() ? true : isInsideBounds(posX, posY);
    }

    private boolean isReady() {
        // Zero or negative counts as ready, so an overshooting countdown still reports ready.
        return params[20] <= 0;
    }

    /**
     * True for nine specific state codes only.
     */
    private boolean isSpecialType() {
        switch (state) {
            case 7: case 15: case 8: case 14:
            case 20: case 27: case 21: case 26: case 13:
                return true;
            default:
                return false;
        }
    }

    private int getHeightOffset() {
        // Death is checked before the critical state, so a dead actor gets 128 even if it is also
        // critical.
        return isDead() ? 128 : (isCritical() ? 176 : 0);
    }
}
