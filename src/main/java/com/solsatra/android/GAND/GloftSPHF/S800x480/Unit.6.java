/*
 * Unit handles how a unit takes a hit and what it does each tick. updateState removes hit points
 * in params[2], rolls status effects against params[16], picks a flinch or death action through
 * setAction, and can spawn a status marker unit and a pickup unit. runStateMachine dispatches on
 * params[0] and then on params[1] or getColumn(). Its kind 1 branch later flies those markers and
 * pickups, using params[2] as a tick counter and params[4] to params[9] as path points that
 * updateState must fill first. The static effectCount is shared by all units: updateState raises
 * it for each pickup and runStateMachine lowers it when a pickup expires.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
    /**
     * Number of pickups now alive. updateState spawns a pickup only while this is below 2, and the
     * pickup's final tick lowers it again, clamped at zero.
     */
    static int effectCount;
    /**
     * Set to 1 while a kind 35 unit passes through columns 7 to 9, and set back to 0 when column
     * 10 finishes and the unit is destroyed.
     */
    private static int burstActive;
    int state;
    int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    /**
     * Shared slots whose meaning depends on params[0]. For a unit being hit, [2] holds hit points,
     * [3] is a second pool drained by hit types 4 and 5, and [16] holds status bits. For markers
     * and pickups, [1] is the animation id, [2] a tick counter, [4..5] the start point, [6..7] the
     * curve control point and [8..9] the end point.
     */
    int[] params;
    int[] bounds2;
    int[] attackMask;
    int[] extraRect;
    int cooldown2;
    TileMapRenderer sprite;
    UnitEffect effect3;
    Unit leader2;
    Unit companion;
    /**
     * Four ints tested against World.viewRect to decide whether the unit is still on view. Element
     * 1 of the player's bounds is used as a Y target in kind 35 column 4.
     */
    int[] bounds = new int[4];
    /**
     * Starts at -1. A kind 53 unit that is not the player's companion is destroyed on its first
     * qualifying tick while this is still -1.
     */
    private int lastAnim = -1;

    /**
     * Applies one hit. parameter is the damage, flags picks reactions and death actions, and
     * hitType picks the damage rule: -1 plain, 0 doubled, 1 to 3 a random status, 4 or 5 the
     * second pool. fromPlayer is passed only to World.onUnitKilled. Nothing happens unless
     * canSelect() is true.
     */
    private void updateState(int parameter, int flags, int hitType, boolean fromPlayer) {
        if(this.canSelect()) {
            // On stages whose type is 14, a unit that has movement loses its effect3 whenever it
            // is hit.
            if(World.stageType(World.currentStage) == 14 && this.hasMovement()) {
                this.effect3 = null;
            }

            // Flag 12 ignores the damage passed in and uses Perks.currentHitDamage() after
            // autoActivate(). Zero or negative damage ends the hit before any state changes.
            if(flags == 12) {
                this.autoActivate();
                parameter = Perks.currentHitDamage();
                if(parameter <= 0) {
                    return;
                }
            }

            // Evasive or retreating units turn hit types 1 to 5 into plain -1 hits, so they never
            // roll a status or drain params[3]. Type 0 keeps its doubling.
            if((this.isEvasive() || this.isRetreating()) && hitType != 0) {
                hitType = -1;
            }

            int showStatus;
            if(hitType == -1) {
                if(this.isEvasive()) {
                    // Evasive units feed the gauge with a fifth of the damage, at least 1. For
                    // example, 12 damage adds 2 and 4 damage adds 1.
                    int gauge = parameter / 5;
                    World.addGauge(gauge <= 0 ? 1 : gauge);
                }

                this.params[2] -= parameter;
                showStatus = 0;
            } else {
                int statusBit;
                if(hitType == 4 || hitType == 5) {
                    // Hit types 4 and 5 take the damage from both pools. Emptying params[3] forces
                    // hitType to 4, breaks the shield through World.onShieldBroken, and sets
                    // action 28 before the usual reaction code runs.
                    this.params[3] -= parameter;
                    this.params[2] -= parameter;
                    if(this.params[3] <= 0) {
                        statusBit = 48;
                        hitType = 4;
                        this.saveTarget();
                        World.onShieldBroken(0);
                        this.setAction(28);
                    } else {
                        statusBit = 0;
                    }
                } else if(hitType == 0) {
                    // A type 0 hit does double damage. An evasive unit adds four fifths of the
                    // original damage to the gauge, doubled again when the player has the
                    // power-up. For example, 10 damage gives doubled 20 and gauge 40 / 5 = 8, or
                    // 16 with the power-up.
                    int doubled = parameter << 1;
                    if(this.isEvasive()) {
                        int gauge = (doubled << 1) / 5;
                        if(gauge <= 0) {
                            gauge = 1;
                        }

                        World.addGauge(World.player.hasPowerUp() ? gauge << 1 : gauge);
                        statusBit = 0;
                    } else if(this.params[2] - doubled <= 0) {
                        statusBit = 1;
                        hitType = 0;
                        World.onKnockdown();
                    } else {
                        statusBit = 0;
                    }

                    // The knockdown test above counts the doubled damage before this subtraction.
                    // A type 0 hit therefore marks a knockdown when it takes health to zero or
                    // below.
                    this.params[2] -= doubled;
                } else if(hitType == 3 || hitType == 1 || hitType == 2) {
                    this.params[2] -= parameter;
                    // 25% of these hits roll a status, split evenly: statusBit 2 with hitType 1,
                    // or statusBit 4 with hitType 2. A type 3 hit that does not roll keeps hitType
                    // 3 with statusBit 0.
                    if(World.random(0, 100) < 25) {
                        if(World.random(0, 100) < 50) {
                            statusBit = 2;
                            hitType = 1;
                        } else {
                            statusBit = 4;
                            hitType = 2;
                        }
                    } else {
                        statusBit = 0;
                    }
                } else {
                    statusBit = 0;
                }

                // A status is shown only when isBitSet accepts hitType against params[16]. Its
                // statusBit is then cleared from params[16], and only then is a marker spawned
                // later.
                if(statusBit != 0 && isBitSet(hitType, this.params[16])) {
                    this.params[16] = ~statusBit & this.params[16];
                    showStatus = 1;
                } else {
                    showStatus = 0;
                }

                // A flag 20 hit that leaves params[2] at zero or below becomes hitType 0 half the
                // time. This steers the death action choice and, if a status was shown, gives the
                // marker animation 81.
                if(flags == 20 && this.params[2] <= 0 && World.random(0, 100) < 50) {
                    hitType = 0;
                }
            }

            // An evasive unit with params[15] at zero or above queues units at the level from
            // updateDamageLevel, unless that level is -1. Any other unit has params[17] reset to
            // -1.
            if(this.isEvasive()) {
                if(this.params[15] >= 0) {
                    int level = this.updateDamageLevel();
                    if(level != -1) {
                        this.queueUnits(this.params[15], level);
                    }
                }
            } else {
                this.params[17] = -1;
            }

            int dropPickup;
            if(this.params[2] > 0) {
                // Survivors get params[14] set to 32 and may flinch. The else branch handles units
                // whose hit points reached zero or below.
                this.params[14] = 32;
                boolean react;
                // Flags 17, 1, 22, 23 and 4 cause a flinch only 5% of the time. All other flags
                // always allow one.
                if(flags == 17 || flags == 1 || flags == 22 || flags == 23 || flags == 4) {
                    react = World.random(0, 100) < 5;
                } else {
                    react = true;
                }

                // The listed states, fortified, retreating and evasive units, and units with flag
                // 536870912 never flinch from a surviving hit.
                boolean canFlinch = this.state != 6 && this.state != 49 && this.state != 9 && this.state != 28 && this.state != 10 && this.state != 11 && this.state != 41 && this.state != 42 && this.state != 40 && this.state != 68 && !this.isFortified() && !this.isRetreating() && !this.isEvasive() && !this.hasFlag(536870912);

                if(canFlinch && react) {
                    // The flinch action is chosen in order: isLocked2 gives 28, a type 0 hit gives
                    // 10, flag 19 gives 11, and anything else gives 9.
                    if(this.isLocked2()) {
                        this.setAction(28);
                    } else if(hitType == 0) {
                        this.setAction(10);
                    } else if(flags == 19) {
                        this.setAction(11);
                    } else {
                        this.setAction(9);
                    }

                    if(this.hasTrait(3) && (flags == 23 || flags == 4) && GLLib.frameCounter % 16 == 0) {
                        World.playSound(16);
                    }
                }

                // This sound check runs even when the unit did not flinch, limited to frames where
                // frameCounter is a multiple of 16. A trait 3 unit that flinched reaches sound 16
                // from both checks on the same frame.
                if((flags == 23 || flags == 4) && GLLib.frameCounter % 16 == 0) {
                    World.playSound(16);
                }

                dropPickup = 0;
            } else {
                // World.onUnitKilled runs before the death action is chosen. The branches below
                // pick an action, and only retreating or evasive units and flags 2 or 3 set
                // dropPickup.
                World.onUnitKilled(this, fromPlayer);
                if(this.isLocked2()) {
                    // && binds tighter than ||, so flag 18 always gives action 36, and a type 0
                    // hit gives it half the time. Action 36 also hides the status marker.
                    if(flags == 18 || hitType == 0 && World.random(0, 100) < 50) {
                        this.setAction(36);
                        showStatus = 0;
                    } else if(flags == 1) {
                        this.setAction(34);
                    } else if(flags == 25) {
                        this.setAction(32);
                    } else {
                        this.setAction(31);
                    }

                    dropPickup = 0;
                } else if(this.isRetreating() || this.isEvasive()) {
                    this.setAction(53);
                    dropPickup = 1;
                } else if(flags == 1) {
                    if(World.random(0, 100) < 50) {
                        this.setAction(13);
                    } else {
                        this.setAction(14);
                    }

                    dropPickup = 0;
                } else if(flags != 2 && flags != 3) {
                    if(flags == 19) {
                        if(World.random(0, 100) < 50) {
                            this.setAction(57);
                        } else {
                            this.setAction(58);
                        }
                    } else if(flags != 4 && (flags != 20 || World.random(0, 100) >= 50)) {
                        if(flags == 25) {
                            this.setAction(66);
                        } else if(this.state == 5 && World.random(0, 100) < 50) {
                            this.setAction(12);
                        } else if(hitType == 0 && flags != 20 && World.random(0, 100) < 50) {
                            this.setAction(16);
                            showStatus = 0;
                        } else {
                            this.setAction(15);
                        }
                    } else {
                        this.setAction(62);
                    }

                    dropPickup = 0;
                } else {
                    this.setAction(55);
                    dropPickup = 1;
                }

                // Trait 3 units play sound 30 on every death, whichever action was chosen.
                if(this.hasTrait(3)) {
                    World.playSound(30);
                }
            }

            // Spawn a status marker that arcs from the unit to a nearby spot.
            if(showStatus != 0 && hitType != -1) {
                // Only hit types 0, 1, 2 and 4 can arrive here, because a status is shown only
                // after hitType was set to one of those. Each maps to one of the animations 81 to
                // 84 that runStateMachine flies and then rests.
                int markerAnim = -1;
                switch(hitType) {
                case 0:
                    markerAnim = 81;
                    break;
                case 1:
                    markerAnim = 83;
                    break;
                case 2:
                    markerAnim = 82;
                    break;
                case 4:
                case 5:
                    markerAnim = 84;
                    break;
                default:
                    break;
                }

                int startX = this.posX;
                int startY = this.posY;
                // When loadPath(true) returns a path, the start is shifted by
                // spawnOffset(hitType), converted with GLLib.toFixed into the same units as posX
                // and posY.
                if(this.loadPath(true) != null) {
                    int[] offset = spawnOffset(hitType);
                    startX += GLLib.toFixed(offset[0]);
                    startY += GLLib.toFixed(offset[1]);
                }

                Unit marker = World.spawnUnit(startX, startY, 1, markerAnim);
                marker.forceAnimation(markerAnim, -1);
                // The marker's cooldown2 is set one above this unit's. The kind 1 branch lowers it
                // by 2 when the marker comes to rest.
                marker.cooldown2 = this.cooldown2 + 1;
                marker.addFlags(6144);
                // The end point is moved in steps of 9216 from the unit's own position, not from
                // the shifted start. randomExcluding uses 0 as its third argument on both axes.
                int endX = this.posX + World.randomExcluding(-2, 2, 0) * 9216;
                int endY = this.posY + World.randomExcluding(-1, 1, 0) * 9216;
                // + binds tighter than >>, so midX is the average of startX and endX.
                int midX = startX + endX >> 1;
                // The control point sits 23000 above the higher of the two ends (the smaller Y).
                // For example, with startY 100000 and endY 90784 it lands at 67784, which makes
                // the path arc upward.
                int topY = startY <= endY ? startY : endY;
                // Resetting params[2] to 0 starts the 12-tick curve count in the kind 1 branch of
                // runStateMachine.
                marker.params[2] = 0;
                marker.params[4] = startX;
                marker.params[5] = startY;
                marker.params[6] = midX;
                marker.params[7] = topY - 23000;
                marker.params[8] = endX;
                marker.params[9] = endY;
            }

            // Drop a pickup that flies to a random point on screen; at most two at a time.
            if(dropPickup != 0 && World.random(0, 100) < 100) {
                // The drop only happens when randomExcluding returns something other than -1 and
                // fewer than two pickups are alive.
                int pickupType = World.randomExcluding(0, 5, 3);
                if(pickupType != -1 && effectCount < 2) {
                    ++effectCount;
                    int pickupAnim;
                    switch(pickupType) {
                    case 0:
                        pickupAnim = 342;
                        break;
                    case 1:
                        pickupAnim = 344;
                        break;
                    case 2:
                        pickupAnim = 343;
                        break;
                    case 4:
                    case 5:
                        pickupAnim = 345;
                        break;
                    default:
                        pickupAnim = -1;
                        break;
                    }

                    Unit pickup = World.spawnUnit(this.posX, this.posY, 1, pickupAnim);
                    pickup.forceAnimation(pickupAnim, -1);
                    // params[3] starts at 100 and grows by 10 on each of the 12 flight ticks, so
                    // it reaches 220.
                    pickup.cooldown2 = 100;
                    pickup.params[3] = 100;
                    pickup.addFlags(2052);
                    pickup.params[2] = 0;
                    pickup.params[4] = this.posX;
                    pickup.params[5] = this.posY;
                    // The target is a random screen point, X from 200 to 600 and Y from 120 to
                    // 360, turned into world coordinates. The flight code steps toward it.
                    pickup.params[8] = World.fromScreenX(World.random(200, 600));
                    pickup.params[9] = World.fromScreenY(World.random(120, 360));
                }
            }

            // The hit reaction is set for every hit that passed canSelect and was not stopped by
            // flag 12, whether the unit lived or died: 3 for flag 1, 2 for flag 23, and 0
            // otherwise.
            if(flags == 1) {
                this.setHitReaction(3);
            } else if(flags == 23) {
                this.setHitReaction(2);
            } else {
                this.setHitReaction(0);
            }
        }

    }

    /**
     * True only for kind 35 units in columns 8, 9 or 10. getColumn() can be called up to three
     * times.
     */
    private boolean isSiegeReady() {
        return this.params[0] == 35 && (this.getColumn() == 8 || this.getColumn() == 9 || this.getColumn() == 10);
    }

    /**
     * Runs one tick of per-kind behaviour. params[0] picks the kind, then params[1] (for kind 1)
     * or getColumn() picks the phase. After the switch, a unit with no sprite or a finished sprite
     * is destroyed. Kind 10 always returns early, so it skips that final check.
     */
    private void runStateMachine() {
        switch(this.params[0]) {
        case 1:
            switch(this.params[1]) {
            case 81:
            case 82:
            case 83:
            case 84: {
                // Follow a curve for 12 ticks, then switch to the resting animation.
                if(++this.params[2] <= 12) {
                    GLLib.bezier(World.toScreenX(this.params[4]), World.toScreenY(this.params[5]), World.toScreenX(this.params[6]), World.toScreenY(this.params[7]), World.toScreenX(this.params[8]), World.toScreenY(this.params[9]), this.params[2] * GLLib.bezierScale / 12);
                    this.screenX = GLLib.bezierX;
                    this.screenY = GLLib.bezierY;
                    this.loadScreenPos();
                    break;
                }

                int restAnim;
                switch(this.params[1]) {
                case 81:
                    restAnim = 85;
                    break;
                case 82:
                    restAnim = 87;
                    break;
                case 83:
                    restAnim = 86;
                    break;
                case 84:
                    restAnim = 88;
                    break;
                default:
                    restAnim = -1;
                    break;
                }

                // Each flying marker 81 to 84 switches to its resting animation 85 to 88.
                // cooldown2 drops by 2, and params[2] becomes an 80-tick countdown to destruction.
                this.params[1] = restAnim;
                this.setAnimation(this.params[1], -1);
                this.cooldown2 -= 2;
                this.params[2] = 80;
                break;
            }
            case 85:
            case 86:
            case 87:
            case 88:
                if(--this.params[2] <= 0) {
                    this.destroy();
                }
                break;
            case 342:
            case 343:
            case 344:
            case 345:
                // Pickups step toward the target 12 times. The step is the distance from the fixed
                // start point divided by 12, so it stays the same size on every tick.
                if(++this.params[2] <= 12) {
                    this.params[3] += 10;
                    int step = World.distance(this.params[4], this.params[5], this.params[8], this.params[9]) / 12;
                    this.stepTowards(this.params[8], this.params[9], GLLib.toFixed(step));
                } else {
                    // The landing animation is chosen from a random pair: 342 gives 346 or 347,
                    // 343 or 344 give 348 or 349, and 345 gives 350 or 351. A 24-tick countdown
                    // then starts and the screen shakes.
                    this.params[1] = this.params[1] == 342?World.random(346, 347):(this.params[1] != 343 && this.params[1] != 344?(this.params[1] == 345?World.random(350, 351):-1):World.random(348, 349));
                    this.setAnimation(this.params[1], -1);
                    this.params[2] = 24;
                    World.startShake(2, 4, 16);
                }
                break;
            case 346:
            case 347:
            case 348:
            case 349:
            case 350:
            case 351:
                // The first 8 countdown ticks leave the pickup still. Below 16, each tick moves
                // screenY by the remaining distance to 720 divided by the ticks left. For example,
                // screenY 400 with 15 ticks left moves by 21.
                --this.params[2];
                if(this.params[2] < 16) {
                    if(this.params[2] <= 0) {
                        this.destroy();
                        // Only here does a pickup's end lower effectCount, which frees a slot for
                        // the next drop in updateState.
                        --effectCount;
                        if(effectCount < 0) {
                            effectCount = 0;
                        }
                    } else {
                        this.saveScreenPos();
                        this.screenY += (720 - this.screenY) / this.params[2];
                        this.loadScreenPos();
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 10:
            // While sequence 16 plays, the unit tracks the invisible player, then switches to
            // sequence 21 with a counter of 16.
            if(this.sprite.getSequence() == 16) {
                if(World.player.isInvisible()) {
                    this.posX = World.player.posX + World.player.velX;
                    this.posY = World.player.posY + World.player.velY + 1;
                }

                if(this.sprite.isFinished()) {
                    this.sprite.setSequence(21, -1);
                    this.params[2] = 16;
                }

                return;
            }

            if(this.sprite.getSequence() == 21) {
                // In sequence 21 the unit is destroyed at once if the player is no longer
                // invisible, but the counter check still runs. Because the test reads the value
                // before decrementing, a start of 16 ends on the 18th tick and also releases the
                // player's hold.
                if(World.player.isInvisible()) {
                    this.posX = World.player.posX + World.player.velX;
                    this.posY = World.player.posY + World.player.velY + 1;
                } else {
                    this.destroy();
                }

                if(this.params[2]-- < 0) {
                    this.destroy();
                    World.player.setHeld(false);
                }

                return;
            }

            if(this.sprite.getSequence() == 37) {
                if(this.sprite.isFinished()) {
                    this.sprite.setSequence(38, -1);
                    this.params[2] = 48;
                }

                return;
            }

            if(this.sprite.getSequence() == 38) {
                // Sequence 38 starts at 48, so by the same post-decrement test it ends on the 50th
                // tick. Only then is the player's leader2 cleared if it points here.
                if(this.params[2]-- < 0) {
                    this.destroy();
                    if(World.player.leader2 == this) {
                        World.player.leader2 = null;
                        return;
                    }
                }

                return;
            }

            // Any other sequence lives while its animation runs and the unit overlaps the view.
            // Otherwise it is destroyed and unlinked from the player's leader2.
            if(!this.sprite.isFinished() && World.intersects(this.bounds, World.viewRect)) {
                return;
            }

            this.destroy();
            if(World.player.leader2 == this) {
                World.player.leader2 = null;
            }

            return;
        case 11:
            switch(this.getColumn()) {
            case 1:
                this.updateRect(0);
                World.player.updateRect(1);
                // Only column 1 deals damage: 20 to the player when this unit's attack mask is not
                // empty and overlaps the player's bounds2. The unit is destroyed as soon as it
                // leaves the view.
                if(!World.isEmpty(this.attackMask) && World.intersects(this.attackMask, World.player.bounds2)) {
                    World.player.takeDamage(null, 20, 0);
                }
                break;
            default:
                break;
            }

            if(!World.intersects(this.bounds, World.viewRect)) {
                this.destroy();
            }
            break;
        case 13:
            if(this.getColumn() == 0) {
                this.applyEffect(0, 12, 6);
            }
            break;
        case 28:
            switch(this.getColumn()) {
            case 0:
            case 3: {
                // Column 0 uses the player's current damage after scaleDamage, and column 3 uses a
                // fixed 350. The boost applies only when Perks reports it active and params[11]
                // has bit 4. For example, 350 with a 20 percent boost becomes 420.
                int power = 350;
                if(this.getColumn() == 0) {
                    int baseDamage = World.player.currentDamage();
                    power = World.player.scaleDamage(baseDamage);
                }

                this.applyEffect(Perks.isDamageBoostActive() && hasBit(this.params[11], 4) ? power * (Perks.damageBoostPercent + 100) / 100 : power, 2, this.params[11]);
                break;
            }
            default:
                break;
            }
            break;
        case 35:
            this.tickAnimation();
            switch(this.getColumn()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                int area;
                int power;
                boolean pierce;
                if(this.getColumn() == 0) {
                    int value = World.tableValue(25);
                    // Column 0 applies the perk boost before scaleDamage, while kind 28 applies it
                    // after. Column 3 uses area 3 and power 50 without pierce, and column 2 uses
                    // power 700.
                    int boosted = Perks.isDamageBoostActive() ? value * (Perks.damageBoostPercent + 100) / 100 : value;
                    power = World.player.scaleDamage(boosted);
                    area = 2;
                    pierce = true;
                } else if(this.getColumn() == 1) {
                    int value = World.tableValue(26);
                    power = World.player.scaleDamage(value);
                    area = 2;
                    pierce = true;
                } else if(this.getColumn() == 3) {
                    area = 3;
                    power = 50;
                    pierce = false;
                } else {
                    area = 2;
                    power = 700;
                    pierce = true;
                }

                this.findTargets(power, area, 7, pierce);
                break;
            }
            case 4: {
                this.updateFollow();
                // Any hostile, reachable, not-ignored target within 108 moves the unit into column
                // 5, which leads through column 6 to startBuild with a last argument of 0.
                for(int index = 0; index < World.targetCount; index++) {
                    Unit target = World.targets[index];
                    if(isHostileKind(target.kind) && !this.isIgnored(target) && this.canReach(target, this) && World.distanceBetween(this, target) <= 108) {
                        this.setAnimation(5, 1);
                    }
                }

                int healthLimit = World.tableLimit(25);
                // When the reachable player is below the table limit and within 72, the unit moves
                // toward them. If trigger 1 fires, the player gains item 1, loses a coin, and the
                // unit is destroyed.
                if(this.canReach(this, World.player) && World.player.getHealth() < healthLimit && World.distanceBetween(this, World.player) <= 72) {
                    this.moveAndStop(111, World.player.posX + World.player.velX, World.player.bounds[1] + World.player.velY);
                    if(World.isTriggered(1)) {
                        World.onPickup();
                        World.player.addItem(1);
                        World.player.addCoins(-1);
                        this.destroy();
                    }
                }
                break;
            }
            case 5:
                this.updateFollow();
                if(this.sprite.isFinished()) {
                    this.setAnimation(6, 1);
                    this.cooldown2 += 2;
                }
                break;
            case 6:
                this.updateFollow();
                if(this.sprite.isFinished()) {
                    this.startBuild(this.posX, this.posY, -1, true, true, false, 0);
                    this.destroy();
                }
                break;
            case 7:
                // Column 7 flies an 8-tick curve using the same params[4..9] layout as the
                // markers, then enters column 8. A tile result of 12 adds flag 512 and sets
                // cooldown2 to 70.
                if(++this.params[2] <= 8) {
                    GLLib.bezier(World.toScreenX(this.params[4]), World.toScreenY(this.params[5]), World.toScreenX(this.params[6]), World.toScreenY(this.params[7]), World.toScreenX(this.params[8]), World.toScreenY(this.params[9]), this.params[2] * GLLib.bezierScale / 8);
                    this.screenX = GLLib.bezierX;
                    this.screenY = GLLib.bezierY;
                    this.loadScreenPos();
                    break;
                }

                this.setAnimation(8, 1);
                this.cooldown2--;
                if(this.updateTile() == 12) {
                    this.addFlags(512);
                    this.cooldown2 = 70;
                }

                burstActive = 1;
                break;
            case 8:
                this.updateFollow();
                if(this.sprite.isFinished()) {
                    this.setAnimation(9, 1);
                    burstActive = 1;
                    World.playSound(14);
                }
                break;
            case 9:
                this.updateFollow();
                if(this.sprite.isFinished()) {
                    this.setAnimation(10, 1);
                    burstActive = 1;
                }
                break;
            case 10:
                this.updateFollow();
                if(this.sprite.isFinished()) {
                    this.startBuild(this.posX, this.posY, -1, true, true, false, 1);
                    this.destroy();
                    burstActive = 0;
                }
                break;
            default:
                break;
            }
            break;
        case 49:
            // Only column 67 acts: sound 17 plays on row 12, and 250 damage with flags 17 hits the
            // player whenever the attack mask overlaps the player's bounds2.
            if(this.getColumn() == 67) {
                if(this.getRow() == 12) {
                    World.playSound(17);
                }

                this.updateRect(0);
                if(World.intersects(this.attackMask, World.player.bounds2)) {
                    this.hitUnit(World.player, 250, 17, 0, 0, -1);
                }
            }
            break;
        case 53:
            // The three rectangles are refreshed, and hits happen only when all three are
            // non-empty.
            if(this.getColumn() >= 0 && this.getColumn() <= 14 || this.getColumn() >= 38 && this.getColumn() <= 67) {
                this.updateRect(0);
                this.updateRect(1);
                this.updateRect(2);
                if(!World.isEmpty(this.attackMask) && !World.isEmpty(this.bounds2) && !World.isEmpty(this.extraRect)) {
                    for(int index = 0; index < World.objectCount; index++) {
                        Unit other = World.objects[index];
                        // && binds tighter than ||, so an object goes to the first branch if it is
                        // ignored, friendly, or fails any of the hostile-kind tests. There, only
                        // kind 6 units in state 1 that overlap a rectangle or are within 216 get
                        // their move state reset. Every other object is hit with damageOf(0) and
                        // flags 1, pushed along the vector from this unit to it.
                        if(!isHostileKind(other.kind) && (other.kind != 12 || !other.isActive()) && (other.kind != 39 || !other.isProtected())
                                && (other.kind != 19 || other.params[0] != 14 || other.getColumn() != 2 && other.getColumn() != 12)
                                && other.kind != 11 || this.isIgnored(other) || this.isFriendly(this, other, 0)) {
                            if(other.kind == 6 && other.state == 1 && (World.intersects(this.attackMask, other.bounds) || World.intersects(this.bounds2, other.bounds)
                                    || World.intersects(this.extraRect, other.bounds) || World.distanceBetween(this, other) <= 216)) {
                                other.resetMoveState();
                            }
                        } else {
                            other.updateRect(0);
                            if(World.intersects(this.attackMask, other.attackMask) || World.intersects(this.bounds2, other.attackMask) || World.intersects(this.extraRect, other.attackMask)) {
                                this.hitUnit(other, damageOf(0), 1, other.posX - this.posX, other.posY - this.posY, -1);
                            }
                        }
                    }
                }

                if(World.player.companion != this && this.lastAnim == -1) {
                    // The row is read before forceAnimation and written back with setFrame, so the
                    // frame index carries over into the new animation before the unit is
                    // destroyed.
                    int frame = this.getRow();
                    this.forceAnimation(this.getColumn(), 1);
                    this.sprite.setFrame(frame);
                    this.destroy();
                    break;
                }

                // While the player stays in states 37, 39, 40 or 41, the unit remains the
                // companion. Any other player state unlinks it and ends it the same way.
                if(World.player.companion == this && World.player.state != 39 && World.player.state != 40 && World.player.state != 41 && World.player.state != 37) {
                    World.player.companion = null;
                    int frame = this.getRow();
                    this.forceAnimation(this.getColumn(), 1);
                    this.sprite.setFrame(frame);
                    this.destroy();
                }
            }
            break;
        default:
            break;
        }

        if(this.sprite == null || this.sprite.isFinished()) {
            // A kind 35 unit in column 0 or 1 whose animation ends also takes one coin from the
            // player before it is destroyed.
            if(this.params[0] == 35 && (this.getColumn() == 0 || this.getColumn() == 1)) {
                World.player.addCoins(-1);
            }

            this.destroy();
        }

    }

    /**
     * Always visible unless the area or bounds are restricted. In that case the result is
     * matchesMask at the unit's position.
     */
    private boolean isInView() {
        boolean visible;
        if(!World.isAreaRestricted() && !World.isBoundsRestricted()) {
            visible = true;
        } else {
            visible = matchesMask(this.posX, this.posY);
        }

        return visible;
    }

    private boolean isCooldownReady2() {
        // Ready once params[20] has counted down to zero or below.
        return this.params[20] <= 0;
    }

    private boolean isStructureType() {
        // True for exactly nine state values: 7, 8, 13, 14, 15, 20, 21, 26 and 27.
        return this.state == 7 || this.state == 15 || this.state == 8 || this.state == 14 || this.state == 20 || this.state == 27 || this.state == 21 || this.state == 26 || this.state == 13;
    }

    private int getSelectionSize() {
        // isDead is checked first, so a dead unit gives 288 even if it is also at half health. A
        // half-health unit gives 396, and any other unit gives 0.
        return this.isDead()?288:(this.isHalfHealth()?396:0);
    }
}
