/*
 * Draws the actors listed in a static index table over GameCore.actors, and subtracts amounts from
 * an actor's params[1] with reactions chosen by a kind code. drawActive walks the first
 * activeCount entries of activeIndexes and passes each visible actor's frame, offset and mirror
 * bits to MapSoundRenderer.drawFrame. moveFlagged does nothing unless isFreeToMove holds;
 * otherwise it reduces params[1], sets an attack timer, vibrates and plays a sound slot.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
    private static int activeCount = 0;
    private static short[] activeIndexes = new short[500];
    int state;
    int posX;
    int posY;
    int flags;
    int[] params;
    private int phase;
    int timer;
    MapSoundRenderer animator;

    /**
     * Skips actors whose timer is outside -10..20 or that have no animator; actors with flag 1024
     * are drawn only on the overlay pass and all others only outside it.
     */
    public static void drawActive(int viewX, int viewY, int viewLayer, boolean immediate) {
        for (int i = 0; i < activeCount; i++) {
            Actor actor = GameCore.actors[activeIndexes[i]];
            if (actor.timer >= -10 && actor.timer <= 20 && actor.animator != null
                    && (GameCore.isOverlayPass() && actor.hasFlag(1024) || !GameCore.isOverlayPass() && !actor.hasFlag(1024))) {
                SpriteRenderer map = actor.animator.getMap();
                int layerIndex = actor.getLayerIndex();
                int partDx = map.getPartDx(layerIndex, 0);
                int partDy = map.getPartDy(layerIndex, 0);
                // Actor bits 1 and 2 flip the part offset, and the part's own bits flip it again,
                // so dx 5 with both bit 1 flags set stays 5.
                if (actor.hasFlag(1)) {
                    partDx = -partDx;
                }
                if (actor.hasFlag(2)) {
                    partDy = -partDy;
                }
                map.setPhase(actor.phase);
                // Positions are shifted right by 8 when drawn, so posX 2560 lands at pixel 10 plus
                // partDx.
                int partFlags = actor.getLayer().getPartFlags(layerIndex, 0);
                if (hasFlag(partFlags, 1)) {
                    partDx = -partDx;
                }
                if (hasFlag(partFlags, 2)) {
                    partDy = -partDy;
                }
                // Only the two mirror bits are passed on to the renderer.
                MapSoundRenderer.drawFrame(0, actor.animator.getMap(), actor.animator.getFrameId(), partDx + (actor.posX >> 8), (actor.posY >> 8) + partDy, (partFlags ^ actor.flags) & 3, immediate);
            }
        }
    }

    private void moveFlagged(int amount, int kind, boolean quiet) {
        if (this.isFreeToMove()) {
            if (kind == 12) {
                this.checkAutoAction();
                // Kind 12 ignores the given amount and uses Timer2.nextAmount instead, returning
                // early if that is zero or less.
                amount = Timer2.nextAmount();
                if (amount <= 0) {
                    return;
                }
            }
            this.params[1] -= amount;
            if (this.params[1] > 0) {
                this.params[12] = 32;
                // These kinds only trigger the reaction with a 5% chance.
                boolean react = (kind != 17 && kind != 1 && kind != 22 && kind != 23 && kind != 4) || GameCore.randomRange(0, 100) < 5;
                if (this.state != 6 && this.isHealthZero() && !this.isSiegeType() && !this.hasFlag(536870912) && react) {
                    this.setAttackTimer(6);
                }
                if (this.checkReachable(3) && (kind == 23 || kind == 4)) {
                    // Vibration here fires only when GLLib.wV is a multiple of 16.
                    if (GLLib.wV % 16 == 0) {
                        GameCore.vibrate(16);
                    }
                }
            }
            else {
                // At zero or below, onActorKilled runs first; the timer is 26 or 20 for
                // isHealthOne, and 13, 15 or 7 otherwise, picked by kind 1, kind 24 or any other
                // kind.
                GameCore.onActorKilled(this, quiet);
                if (this.isHealthOne()) {
                    if (kind == 1) {
                        this.setAttackTimer(26);
                    }
                    else {
                        this.setAttackTimer(20);
                    }
                }
                else if (this.isHealthZero() || this.isHealthTwo()) {
                    if (kind == 1) {
                        this.setAttackTimer(13);
                    }
                    else if (kind == 24) {
                        this.setAttackTimer(15);
                    }
                    else {
                        this.setAttackTimer(7);
                    }
                }
                if (this.checkReachable(3)) {
                    GameCore.vibrate(30);
                }
            }
            // The sound slot is played whether or not params[1] stayed positive.
            if (kind == 1) {
                this.playSlot(3);
            }
            else {
                this.playSlot(0);
            }
        }
    }
}
