/*
 * Actor data and behaviour for one game object: its kind, fixed-point position (8 fractional bits,
 * 16-pixel tiles), velocity, a params array whose slots vary by kind, hit boxes and sprite parts.
 * Static fields are shared by every actor: the hop trajectory, the item table, a short queue, a
 * counter and a controller list. Most state-change methods first pick an animation for the new
 * state and then move the old state into nextState. Helpers turn positions into tiles or screen
 * coordinates, test boxes against the view, find objects by id, and map between angles and eight
 * direction sectors.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;

class Actor {

    // Lookup table in rows of four: [value0, value1, key, unused]
    private static int[] frameCells;

    // Hop trajectory: start point, midpoint, peak, end point and progress
    private static int hopStartX;
    private static int hopStartY;
    private static int hopMidX;
    private static int hopPeakY;
    private static int hopEndX;
    private static int hopEndY;
    private static int hopStep;
    private static int hopDuration;
    /**
     * Tile offsets added to the current tile by planHop: in modes 6 and 7 for facings 2 and 6, and
     * in mode 7 for facing 4 when hopTileDy is non-zero.
     */
    private static int hopTileDx;
    private static int hopTileDy;
    /**
     * Receives counterValue when saveCounter is given state 1.
     */
    private static int hoverIndex;

    /**
     * Fixed capacity of 1000; findItemById searches only the first itemCount slots and skips null
     * ones.
     */
    public static Item[] items = new Item[1000];
    public static int itemCount = 0;
    private static int queueCount = 0;
    private static short[] queueIndex = new short[500];
    private static int counterValue;

    /**
     * Searched by findControllerByOwnerId up to actorListCount entries.
     */
    private static Actor[] actorList;
    private static int actorListCount;

    // Current action state
    int state;
    // Previous action state
    int nextState;
    /**
     * Decides which params slot isDefeated reads and whether the targeting and hit rules treat
     * this actor as a hero.
     */
    int kind;
    // World position (fixed-point, 8 fractional bits)
    int posX;
    /**
     * Same scale as posX: one pixel is 256 units and one tile is 4096 units.
     */
    int posY;
    // Current velocity components
    int velX;
    int velY;

    // Kind-specific mutable state
    int[] params;

    /**
     * alertNearby and isBoxVisible call updateBounds(1) before reading hitBox and updateBounds(0)
     * before reading hitBox2.
     */
    int[] hitBox;
    int[] hitBox2;
    int[] attackOffset;

    /**
     * Set to 2 when changeActionState enters state 10.
     */
    int phase;

    SpriteAnimator sprite;
    SpriteAnimator effectAnimation;
    SpriteAnimator armPart;

    /**
     * Matched by findObjectByOwnerId, for kind-20 objects, and by findControllerByOwnerId.
     */
    int ownerId;

    /**
     * Set to true by chooseWander when it adds flag 131072 to an idle ground walker that has no
     * target.
     */
    boolean dirty;

    /**
     * Read as slot 3 by boxMetricLow, boxMetricHigh and isBoxVisible, and refreshed by
     * updateBounds(3).
     */
    int[] bounds = new int[4];

    /**
     * Draw the timer text over a translucent strip.
     * @param g    graphics
     * @param secs time value to format; nothing is drawn when it is not positive
     */
    public static void drawTimer(Graphics g, int secs) {
        if (secs > 0) {
            GameWorld.fonts[4].setCurrentPalette(0);
            String hms = formatTime(secs, false);
            GLLib.aj(0x7f000000);
            GLLib.l(g, 104, 206, 113, 20);
            // Palette 4 is chosen only after the strip is drawn, so the time text uses it; palette
            // 0 was active while formatTime ran.
            GameWorld.fonts[4].setCurrentPalette(4);
            // The text position depends on whether the hero is on a battle map; a null hero takes
            // the second position.
            if (GameWorld.hero != null && GameWorld.hero.isBattleMap()) {
                GameWorld.fonts[4].drawTextAligned(g, hms, 147, 95, 20);
            } else {
                GameWorld.fonts[4].drawTextAligned(g, hms, 109, 205, 20);
            }
        }
    }

    /**
     * Passes the hit on to dispatchEntityAction with 0 as the third argument and true as the last.
     */
    private void sendHit(Actor att, int baseDmg, int rangeBonus,
                         int pierceCount, int skillId, int speedBon) {
        dispatchEntityAction(att, baseDmg, 0, rangeBonus, pierceCount, skillId, speedBon, true);
    }

    /**
     * Walks the tiles between the two points and returns true as soon as tryStartSkill succeeds on
     * one of them. The destination tile itself is never tested. When stopRange is 2 or more, only
     * the start tile is tested.
     */
    private boolean hasLineOfSight(int fromX, int fromY, int toX, int toY, int stopRange) {
        // Tile grid position
        int tx = (fromX >> 8) / 16;
        int tx2 = (toX >> 8) / 16;
        int tz = (fromY >> 8) / 16;
        int ty2 = (toY >> 8) / 16;

        // Bresenham over tiles
        int dx = tx2 - tx;
        int dy = ty2 - tz;
        int adx, ady, sx, sy;
        if (dx < 0) { adx = -dx; sx = -1; } else { adx = dx; sx = 1; }
        if (dy < 0) { ady = -dy; sy = -1; } else { ady = dy; sy = 1; }

        if (adx > ady) {
            // The error starts at half the major span. For dx 4, dy 2 the tiles tested are (0,0),
            // (1,0), (2,1), (3,1), with err going 2, 4, 6 (then tz steps and err drops to 2), then
            // 4.
            int err = adx >> 1;
            while (tx != tx2) {
                if (tryStartSkill(stopRange, tx, tz)) return true;
                // With a large stopRange the walk ends after one test, so only the tile the walk
                // starts from is checked.
                if (stopRange >= 2) return false;
                tx += sx;
                err += ady;
                if (err > adx) { tz += sy; err -= adx; }
            }
        } else {
            int err = ady >> 1;
            while (tz != ty2) {
                if (tryStartSkill(stopRange, tx, tz)) return true;
                if (stopRange >= 2) return false;
                tz += sy;
                err += adx;
                if (err > ady) { tx += sx; err -= ady; }
            }
        }
        // Also reached with no test at all when both points fall in the same tile.
        return false;
    }

    /** True when the actor is missing or its kind-specific life value has run out. */
    static boolean isDefeated(Actor actor) {
        // Each kind keeps its life value in a different slot: params[0] for kinds 12 and 14,
        // params[1] for kinds 22 and 41, params[2] for kind 1, and params[6] for kind 39. Kinds 4,
        // 7 and 11 are never defeated, and kinds not listed here count as not defeated.
        boolean defeated;
        if (actor == null) {
            defeated = true;
        } else if (actor.kind == 12 && actor.params[0] <= 0) {
            defeated = true;
        } else {
            if (actor.kind == 22) {
                if (actor.params[1] <= 0) {
                    return true;
                }
            } else if (actor.kind == 1) {
                if (actor.params[2] <= 0) {
                    return true;
                }
            } else if (actor.kind == 41) {
                if (actor.params[1] <= 0) {
                    return true;
                }
            } else if (actor.kind == 14) {
                if (actor.params[0] <= 0) {
                    return true;
                }
            } else {
                if (actor.kind == 4) {
                    return false;
                }
                // A kind-19 actor whose params[0] is 12 counts as defeated once it has no current
                // animation, that is when getCurrentAnimation returns -1.
                if (actor.kind == 19 && actor.params[0] == 12) {
                    return actor.getCurrentAnimation() == -1;
                }
                if (actor.kind == 39) {
                    if (actor.params[6] <= 0) {
                        return true;
                    }
                } else {
                    if (actor.kind == 11) {
                        return false;
                    }
                    if (actor.kind == 7) {
                        return false;
                    }
                }
            }
            defeated = false;
        }
        return defeated;
    }

    public static boolean sharesRoute(Actor a, Actor b) {
        // Both actors are dereferenced, so neither may be null. They share a route when both have
        // flag 1024, both have flag 512, or both are ground walkers.
        return (a.hasFlag(1024) && b.hasFlag(1024)) ||
               (a.hasFlag(512) && b.hasFlag(512)) ||
               (a.isGroundWalker() && b.isGroundWalker());
    }

    private void changeActionState(int newState) {
        // The facing is read once from params[4]. Only state 25 changes it.
        int facing = params[4];
        switch (newState) {
            case 1:
                playDirectedAnimation(0, -1, facing);
                break;
            case 2:
                playDirectedAnimation(5, -1, facing);
                break;
            case 3:
                playDirectedAnimation(15, 1, facing);
                break;
            case 4:
                playDirectedAnimation(0, -1, facing);
                break;
            case 5:
                playDirectedAnimation(45, 1, facing);
                break;
            case 6:
                playDirectedAnimation(10, 1, facing);
                break;
            case 7:
            case 15:
                playDirectedAnimation(50, 1, facing);
                // States 7, 13, 15, 20 and 26 also stop motion and clear params[1]. States 8, 14,
                // 21 and 27 set params[18] to 20 instead.
                resetMotion();
                params[1] = 0;
                break;
            case 8:
                params[18] = 20;
                playDirectedAnimation(40, -1, facing);
                break;
            case 9:
                playDirectedAnimation(5, -1, facing);
                break;
            case 10:
                // State 10 plays no animation. It stores the current tick in params[14], adds flag
                // 536870912, halts the actor and sets phase to 2.
                params[14] = PlayerUnit.getTick();
                addFlag(536870912);
                haltActor();
                phase = 2;
                break;
            case 11:
                playDirectedAnimation(5, -1, facing);
                break;
            case 12:
                playDirectedAnimation(5, -1, facing);
                break;
            case 13:
                playDirectedAnimation(60, 1, facing);
                resetMotion();
                params[1] = 0;
                break;
            case 14:
                params[18] = 20;
                playDirectedAnimation(65, -1, facing);
                break;
            case 16:
                playDirectedAnimation(75, -1, facing);
                break;
            case 17:
                playDirectedAnimation(80, -1, facing);
                break;
            case 18:
                playDirectedAnimation(85, 1, facing);
                break;
            case 19:
                playDirectedAnimation(75, -1, facing);
                break;
            case 20:
                playDirectedAnimation(90, 1, facing);
                resetMotion();
                params[1] = 0;
                break;
            case 21:
                params[18] = 20;
                playDirectedAnimation(95, -1, facing);
                break;
            case 22:
                playDirectedAnimation(80, -1, facing);
                break;
            case 23:
                playDirectedAnimation(80, -1, facing);
                break;
            case 24:
                playDirectedAnimation(80, -1, facing);
                break;
            case 25: {
                // Turn around: pick the animation for the opposite facing
                int animation = sprite.getAnimation();
                // The current animation is stepped back by the facing to find its base. With
                // facing 2 and animation 42 the target is 40, and with facing 6 and animation 42
                // it is 42 - 8 + 6 = 40. The opposite facing, 6 and 2 respectively, is then stored
                // in params[4] and passed along with the target.
                int target = facing >= 5 ? animation - 8 + facing : animation - facing;
                params[4] = (facing + 4) % 8;
                playDirectedAnimation(target, -1, params[4]);
                break;
            }
            case 26:
                playDirectedAnimation(100, 1, facing);
                resetMotion();
                params[1] = 0;
                break;
            case 27:
                params[18] = 20;
                playDirectedAnimation(105, -1, facing);
                break;
            default:
                break;
        }
        // The shift happens after the switch, so each case still sees the old state in the state
        // field.
        nextState = state;
        state = newState;
    }

    private void recordState(int newState) {
        // Only shifts the state; no animation or side effect. commitState does exactly the same.
        nextState = state;
        state = newState;
    }

    /**
     * Returns the first kind-20 object with this owner id and skips null slots.
     * findControllerByOwnerId, by contrast, returns the last match.
     */
    private static Actor findObjectByOwnerId(int id) {
        for (int i = 0; i < GameWorld.objectCount; i++) {
            Actor actor = GameWorld.objects[i];
            if (actor != null && actor.kind == 20 && actor.ownerId == id) {
                return actor;
            }
        }
        return null;
    }

    private static Actor findObjectByLinkId(int id) {
        for (int i = 0; i < GameWorld.objectCount; i++) {
            Actor actor = GameWorld.objects[i];
            // Same search as findObjectByOwnerId, but it matches the link id stored in params[3].
            if (actor != null && actor.kind == 20 && actor.params[3] == id) {
                return actor;
            }
        }
        return null;
    }

    /** Pick the base or alternate animation (and mirroring) for the current facing. */
    private void setFacingAnimation(int base) {
        // In eight-direction mode only the odd directions 1, 3, 5 and 7 in params[1] change
        // anything. 5 and 7 mirror the sprite, and 3 and 5 use base + 1. Even directions leave the
        // animation as it was.
        if (usesEightDirections()) {
            switch (params[1]) {
                case 1:
                    setAnimation(base, 1);
                    setFlipped(false);
                    break;
                case 3:
                    setAnimation(base + 1, 1);
                    setFlipped(false);
                    break;
                case 5:
                    setAnimation(base + 1, 1);
                    setFlipped(true);
                    break;
                case 7:
                    setAnimation(base, 1);
                    setFlipped(true);
                    break;
                default:
                    break;
            }
        } else if (params[1] != 4 && (params[1] != 6 || params[6] <= 0) && (params[1] != 2 || params[6] <= 0)) {
            setAnimation(base, 1);
        } else {
            setAnimation(base + 1, 1);
        }
    }

    private void changeReactionState(int newState) {
        switch (newState) {
            case 1:
                GameWorld.playSound(27);
                setFacingAnimation(0);
                // Entering state 1, an eight-direction actor showing animation 1 is moved down by
                // 20992 units, which is 82 pixels.
                if (usesEightDirections() && getCurrentAnimation() == 1) {
                    posY += 20992;
                }
                break;
            case 2:
                setFacingAnimation(2);
                break;
            case 3:
                setFacingAnimation(4);
                break;
            case 4:
                // GameWorld.hero must be non-null here. The sprite is mirrored when this actor is
                // to the right of the hero.
                if (posX > GameWorld.hero.posX) {
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
                setAnimation(8, 1);
                break;
            case 5:
                setAnimation(7, -1);
                break;
            case 6:
                setAnimation(7, -1);
                break;
            case 8:
                GameWorld.playSound(27);
                setAnimation(6, 1);
                break;
            case 9:
                setAnimation(19, -1);
                break;
            case 10:
                setAnimation(10, 1);
                break;
            case 11:
                setAnimation(11, 1);
                break;
            case 12:
                setAnimation(19, -1);
                break;
            case 13:
                setAnimation(25, 1);
                break;
            default:
                break;
        }
        // As in changeActionState, the old state is moved into nextState only after the animation
        // has been chosen.
        nextState = state;
        state = newState;
    }

    private void playResolvedAnimation(int base) {
        // The animation comes from resolveAnimation using params[2], and -1 is passed as the
        // second argument.
        setAnimation(resolveAnimation(base, 0, params[2]), -1);
    }

    private void alertNearby(int rx) {
        updateBounds(0);
        // The search box is hitBox2, refreshed by updateBounds(0). If it is empty, no enemy is
        // checked.
        if (GameWorld.isBoxEmpty(hitBox2)) return;
        // Every entry among the first enemyCount enemies is dereferenced, so those slots must be
        // filled.
        for (int i = 0; i < GameWorld.enemyCount; i++) {
            Actor npc = GameWorld.enemies[i];
            boolean qualify;
            switch (npc.kind) {
                case 1:
                case 22:
                case 41:
                    // params[4] works as a mask. Bit 16 lets hero kinds 1, 22 and 41 be hit, and
                    // bit 8 lets kind 0 be hit. A value of 24 allows both groups.
                    qualify = (params[4] & 16) != 0;
                    break;
                case 0:
                    qualify = (params[4] & 8) != 0;
                    break;
                default:
                    qualify = false;
                    break;
            }
            if (qualify) {
                npc.updateBounds(1);
                // The damage is params[8] and rx is passed as the range bonus. The pierce count
                // and skill id are 0, and the speed bonus is -1.
                if (GameWorld.boxesOverlap(hitBox2, npc.hitBox)) sendHit(npc, params[8], rx, 0, 0, -1);
            }
        }
    }

    private void changeScriptedState(int newState) {
        // Unlike the action and reaction changers, this one records the state before it picks the
        // animation. The three states take their animation ids from params[1], params[2] and
        // params[3].
        nextState = state;
        state = newState;
        switch (newState) {
            case 0:
                setAnimation(params[1], -1);
                break;
            case 1:
                setAnimation(params[2], 1);
                if (getSpriteSheet() == GameWorld.spriteSheets[5]) {
                    if (getCurrentAnimation() == 17 || getCurrentAnimation() == 20 || getCurrentAnimation() == 23
                            || getCurrentAnimation() == 34 || getCurrentAnimation() == 42 || getCurrentAnimation() == 45) {
                        GameWorld.playSound(29);
                    }
                    // Once sprite sheet 5 has matched, the method leaves the switch, so the sheet
                    // 29 sound checks are skipped.
                    break;
                }
                if (getSpriteSheet() == GameWorld.spriteSheets[29]) {
                    if (getCurrentAnimation() == 9) {
                        GameWorld.playSound(30);
                    }
                    if (getCurrentAnimation() == 13 || getCurrentAnimation() == 18) {
                        GameWorld.playSound(29);
                    }
                }
                break;
            case 2:
                setAnimation(params[3], 1);
                break;
            default:
                break;
        }
    }

    /**
     * Hero kinds are 1, 22 and 41.
     */
    public static boolean isHeroKind(int type) {
        boolean ok;
        switch (type) {
            case 1:
            case 22:
            case 41:
                ok = true;
                break;
            default:
                ok = false;
                break;
        }
        return ok;
    }

    private static boolean isTargetableHeroKind(int type) {
        boolean ok;
        // GameWorld.hero must be non-null. Nothing is targetable while the hero is downed,
        // shielded or hidden, and kind 22 is never targetable, unlike in isHeroKind.
        if (!GameWorld.hero.isDowned() && !GameWorld.hero.isShielded() && !GameWorld.hero.isHidden()) {
            switch (type) {
                case 1:
                case 41:
                    ok = true;
                    break;
                default:
                    ok = false;
                    break;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    private void setTargetIndex(int index) {
        params[7] = index;
    }

    /** Set the velocity toward one of eight directions if the step lands on free ground. */
    private boolean tryDirection(int dir) {
        // Wraps a single step out of range: -1 becomes 7 and 9 becomes 1. A value such as -9 stays
        // at -1 and reaches the default case, which moves the actor like direction 3.
        if (dir < 0) dir += 8;
        else if (dir > 7) dir -= 8;
        // The direction stored in params[37] is refused outright, and the velocity is left
        // unchanged.
        if (dir == params[37]) return false;
        // Direction 0 is up (dy -1), and the directions go clockwise: 2 is right, 4 is down and 6
        // is left.
        int dy = 1;
        int dx = 1;
        switch (dir) {
            case 0:
                dx = 0;
                dy = -1;
                break;
            case 1:
                dx = 1;
                dy = -1;
                break;
            case 2:
                dx = 1;
                dy = 0;
                break;
            case 3:
                dx = 1;
                dy = 1;
                break;
            case 4:
                dx = 0;
                dy = 1;
                break;
            case 5:
                dx = -1;
                dy = 1;
                break;
            case 6:
                dx = -1;
                dy = 0;
                break;
            case 7:
                dx = -1;
                dy = -1;
                break;
            default:
                break;
        }
        int speed = getMoveSpeed();
        int sdx = dx * speed;
        int sdy = dy * speed;
        int nx = posX + sdx;
        int ny = posY + sdy;
        // Velocity is written only when canStandAt accepts the spot one step ahead; otherwise the
        // old velocity stays.
        if (canStandAt(nx, ny)) {
            velX = sdx;
            velY = sdy;
            return true;
        }
        return false;
    }

    private static boolean isNonPassiveMode(int mode) {
        // Every mode except 2 counts as non-passive.
        return mode != 2;
    }

    private int topBound(int dir) {
        int a;
        switch (dir) {
            case 0:
                // Direction 0 looks 60 pixels up and takes the bottom edge of that tile plus 20
                // pixels. With posY 25600 (100 pixels): 40 pixels is tile 2, so the result is 3 ×
                // 16 + 20 = 68 pixels, returned as 17408. Direction 4 at the same posY gives 160
                // pixels, which is tile 10, so 160 - 20 = 140 pixels. Other directions give 0.
                a = (((((posY - 15360) >> 8) / 16) + 1) << 4) + 20;
                break;
            case 4:
                a = ((((posY + 15360) >> 8) / 16) << 4) - 20;
                break;
            default:
                a = 0;
                break;
        }
        return a << 8;
    }

    private int sideBound(int side) {
        int cx;
        switch (side) {
            case 2:
                // 17152 units is 67 pixels. With posX 25600, side 2 gives 167 pixels, which is
                // tile 10, so 160 - 22 = 138 pixels (35328). Side 6 gives 33 pixels, which is tile
                // 2, so 3 × 16 + 22 = 70 pixels (17920).
                cx = ((((posX + 17152) >> 8) / 16) << 4) - 22;
                break;
            case 6:
                cx = (((((posX - 17152) >> 8) / 16) + 1) << 4) + 22;
                break;
            default:
                cx = 0;
                break;
        }
        return cx << 8;
    }

    private void chooseWander(int dir) {
        switch (dir) {
            case 1:
                // A roll of 0-59 plays 6 plus randomInt(0,4), 60-79 plays 6 plus randomInt(5,7),
                // and 80-89 plays animation 14. Anything higher plays 6 plus randomInt(9,11).
                int roll = GameWorld.randomInt(0, 99);
                if (roll < 60) {
                    setAnimation(GameWorld.randomInt(0, 4) + 6, -1);
                } else if (roll < 80) {
                    setAnimation(GameWorld.randomInt(5, 7) + 6, -1);
                } else if (roll < 90) {
                    setAnimation(14, -1);
                } else {
                    setAnimation(GameWorld.randomInt(9, 11) + 6, -1);
                }
                // An idle ground walker whose target slot params[7] is -1 also gets flag 131072
                // and is marked dirty.
                if (isGroundWalker() && (params[7] == -1)) {
                    addFlag(131072);
                    dirty = true;
                    break;
                }
                break;
            case 2:
                setAnimation(params[0] + GameWorld.randomInt(0, 1), 1);
                break;
            default:
                break;
        }
        // The state is swapped after the animation is chosen, the same as the other changers.
        int previous = this.state;
        this.state = dir;
        this.nextState = previous;
    }

    /** Work out the start, end, midpoint and peak of a hop from the current tile. */
    private void planHop(int mode) {
        // The hop fields are static, so one planned hop is shared by all actors and a new plan
        // overwrites the last.
        hopStep = 0;
        hopDuration = getHopDuration();
        hopStartX = posX;
        hopStartY = posY;
        int facing = params[2];
        int tileX = GLLib.Q(posX) / 16;
        int tileY = GLLib.Q(posY) / 16;
        // In mode 6 facing up, the tiles are scanned upward with no limit until tile code 12 turns
        // up, so such a tile must exist above the actor.
        if (mode == 6) {
            if (facing == 0) {
                do {
                    tileY--;
                } while (GameWorld.tileAt(tileX, tileY) != 12);
            } else if (facing == 2 || facing == 6) {
                tileX += hopTileDx;
                tileY += hopTileDy;
            }
            // For facings that no branch here handles, hopEndX and possibly hopEndY keep whatever
            // the previous hop left in them.
            if (facing == 0) {
                hopEndX = posX;
            } else if (facing == 2 || facing == 6) {
                hopEndX = GLLib.P((tileX << 4) + 8);
            }
            hopEndY = GLLib.P((tileY << 4) + 8);
        } else if (mode == 7) {
            if (facing == 4) {
                // In mode 7 facing down, a non-zero hopTileDy is used as it stands. Otherwise the
                // tiles are scanned downward until code 1 turns up.
                if (hopTileDy != 0) {
                    tileY += hopTileDy;
                } else {
                    do {
                        tileY++;
                    } while (GameWorld.tileAt(tileX, tileY) != 1);
                }
            } else if (facing == 2 || facing == 6) {
                tileX += hopTileDx;
                tileY += hopTileDy;
            }
            if (facing == 4) {
                hopEndX = posX;
            } else if (facing == 2 || facing == 6) {
                hopEndX = GLLib.P((tileX << 4) + 8);
            }
            hopEndY = GLLib.P((tileY << 4) + 8);
        } else if (mode == 8) {
            int tile;
            do {
                if (facing == 0) {
                    tileY--;
                } else if (facing == 4) {
                    tileY++;
                } else if (facing == 6) {
                    tileX--;
                } else if (facing == 2) {
                    tileX++;
                }
                tile = GameWorld.tileAt(tileX, tileY);
            } while ((!isGroundWalker() || tile != 1 && tile != 13) && (!hasFlag(512) || tile != 12 && tile != 13));
            if (facing != 0 && facing != 4) {
                if (facing == 6 || facing == 2) {
                    hopEndX = GLLib.P((tileX << 4) + 8);
                    hopEndY = posY;
                }
            } else {
                hopEndX = posX;
                hopEndY = GLLib.P((tileY << 4) + 8);
            }
        }
        // hopMidX is the plain average of start and end; a mode other than 6, 7 or 8 averages the
        // stale endpoints.
        hopMidX = (hopStartX + hopEndX) / 2;
        // The peak is 8192 units (32 pixels) above the higher of the two points. Start Y 25600 and
        // end Y 20480 give a peak of 12288.
        hopPeakY = (hopStartY < hopEndY ? hopStartY : hopEndY) - 8192;
    }

    /** Last controller in the list with the given owner id, or null. */
    public static Actor findControllerByOwnerId(int id) {
        Actor found = null;
        // Scans the whole list and keeps overwriting found, so the last matching entry wins.
        for (int i = 0; i < actorListCount; i++) {
            Actor actor = actorList[i];
            if (actor != null && actor.ownerId == id) {
                found = actor;
            }
        }
        return found;
    }

    private void saveCounter(int v) {
        // Only state 1 copies the shared counterValue into hoverIndex; every value is still
        // recorded as the new state.
        switch (v) {
            case 1:
                hoverIndex = counterValue;
                break;
        }
        this.nextState = this.state;
        this.state = v;
    }

    private void drawBox(int style) {
        // The hit box is computed once if it has never been built; an existing box is reused
        // without being refreshed.
        if (hitBox == null) updateBounds(1);
        if (style == 3) {
            // Style 3 writes code 12 for flag-512 actors and code 1 otherwise, the same codes
            // planHop mode 8 stops on. Other styles write 2.
            if (hasFlag(512))
                GameWorld.setTilesInBox(hitBox[0], hitBox[1], hitBox[2], hitBox[3], 12);
            else
                GameWorld.setTilesInBox(hitBox[0], hitBox[1], hitBox[2], hitBox[3], 1);
        } else {
            GameWorld.setTilesInBox(hitBox[0], hitBox[1], hitBox[2], hitBox[3], 2);
        }
    }

    private void commitState(int v) {
        nextState = state;
        state = v;
    }

    private static int[] lookupPair(int triggerCode) {
        // A new two-element array is returned on each call. It stays {0,0} for a null table, a
        // negative code or no match, so a row that stores zeros looks the same as no match.
        int[] result = new int[2];
        if (frameCells == null || triggerCode < 0) return result;
        // Rows are four wide with the key at offset 2, and the first matching row wins. With the
        // table {5,6,3,0, 7,8,9,0} and code 9, the result is {7,8}.
        for (int i = 0; i < frameCells.length; i += 4) {
            if (triggerCode == frameCells[i + 2]) {
                result[0] = frameCells[i];
                result[1] = frameCells[i + 1];
                return result;
            }
        }
        return result;
    }

    /** Horizontal metric of the box selected by slot (0-3). */
    private int boxMetricLow(int slot) {
        // The box is read as it is, with no updateBounds call, so the caller must refresh it
        // first. Slot 2 reads attackOffset, and any unknown slot falls back to bounds.
        switch (slot) {
            case 0:
                return midX(hitBox2);
            case 1:
                return midX(hitBox);
            case 2:
                return midX(attackOffset);
            case 3:
                return midX(bounds);
            default:
                return midX(bounds);
        }
    }

    /** Vertical metric of the box selected by slot (0-3). */
    private int boxMetricHigh(int slot) {
        switch (slot) {
            case 0:
                return midY(hitBox2);
            case 1:
                return midY(hitBox);
            case 2:
                return midY(attackOffset);
            case 3:
                return midY(bounds);
            default:
                return midY(bounds);
        }
    }

    /** True when the selected box overlaps the view box. */
    private boolean isBoxVisible(int slot) {
        // Empty hit boxes count as not visible. The bounds slot is refreshed and tested without an
        // emptiness check, and slot 2 and unknown slots always return false.
        switch (slot) {
            case 0:
                updateBounds(0);
                if (!GameWorld.isBoxEmpty(hitBox2)) {
                    return GameWorld.boxesOverlap(hitBox2, GameWorld.viewBox);
                }
                break;
            case 1:
                updateBounds(1);
                if (!GameWorld.isBoxEmpty(hitBox)) {
                    return GameWorld.boxesOverlap(hitBox, GameWorld.viewBox);
                }
                break;
            case 3:
                updateBounds(3);
                return GameWorld.boxesOverlap(bounds, GameWorld.viewBox);
            default:
                break;
        }
        return false;
    }

    /** Map an angle (0-255) to one of eight direction sectors, or -1. */
    public static int directionSector(int dy) {
        int lf;
        // The ranges share their end points and the first test wins: 208 gives 0, 240 gives 1, 16
        // gives 2 and 100 gives 5. Negative input gives -1, while anything from 240 up, including
        // 300, gives 2.
        if ((dy >= 176) && (dy <= 208)) {
            lf = 0;
        } else if ((dy >= 208) && (dy <= 240)) {
            lf = 1;
        } else if ((dy >= 240) || ((dy >= 0) && (dy <= 16))) {
            lf = 2;
        } else if ((dy >= 16) && (dy <= 48)) {
            lf = 3;
        } else if ((dy >= 48) && (dy <= 80)) {
            lf = 4;
        } else if ((dy >= 80) && (dy <= 112)) {
            lf = 5;
        } else if ((dy >= 112) && (dy <= 144)) {
            lf = 6;
        } else if ((dy >= 144) && (dy <= 176)) {
            lf = 7;
        } else {
            lf = -1;
        }
        return lf;
    }

    /** Return the centre angle for a direction sector. */
    public static int sectorAngle(int dir) {
        int dy;
        // The inverse of directionSector: each sector maps to its centre, for example 5 maps to
        // 96, which maps back to sector 5. Sector 2 and unknown sectors give 0.
        switch (dir) {
            case 0:
                dy = 192;
                break;
            case 1:
                dy = 224;
                break;
            case 3:
                dy = 32;
                break;
            case 4:
                dy = 64;
                break;
            case 5:
                dy = 96;
                break;
            case 6:
                dy = 128;
                break;
            case 7:
                dy = 160;
                break;
            default:
                dy = 0;
                break;
        }
        return dy;
    }

    public static void pushShort(int v) {
        // The value is stored and queueCount is then incremented. Narrowing to short keeps the low
        // 16 bits, so 70000 is stored as 4464.
        queueIndex[queueCount++] = (short) v;
    }

    static int actionCost(int subType) {
        int cost = 100;
        switch (subType) {
            case 0:
            case 1: {
                // Kinds 0 and 1 price from the hero's slot width. A boost scales the price with
                // integer division: 155 at 15 percent becomes 17825 / 100 = 178.
                int count = GameWorld.hero.getSlotWidth();
                cost = GameWorld.hero.getBonusPrice(count);
                if (PlayerUnit.isBoosted()) {
                    cost = (cost * (PlayerUnit.boostPercent + 100)) / 100;
                }
                if ((GameWorld.getStageType(GameWorld.currentStage) == 0 && (GameWorld.hasCostPenalty() || GameWorld.hasCostSurcharge() || GameWorld.hasCostSurcharge()))
                        || (GameWorld.getStageType(GameWorld.currentStage) == 1 && (GameWorld.hasSpecialCostPenalty() || GameWorld.hasSpecialCostSurcharge()))) {
                    // The price doubles on a stage of type 0 with a cost penalty or surcharge, or
                    // on a stage of type 1 with the special penalty or surcharge.
                    cost <<= 1;
                }
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
                // Kinds 7 to 10 keep the starting cost of 100; kinds not listed cost 0.
                break;
            case 13:
                cost = 20;
                break;
            case 14:
                if (GameWorld.hero.isBattleMap()) {
                    cost = 8;
                    break;
                }
                cost = 5;
                break;
            case 16:
                cost = 30;
                break;
            case 20:
                cost = 5;
                break;
            case 21:
                cost = 0;
                break;
            case 22:
                cost = 30;
                break;
            case 23:
                cost = 50;
                break;
            case 25:
                cost = 9999;
                break;
            case 29:
                cost = 40;
                break;
            default:
                cost = 0;
                break;
        }
        return cost;
    }

    static boolean isFixedObjectKind(int type) {
        // Kinds 2, 13 and 23 are fixed objects.
        return type == 2 || type == 13 || type == 23;
    }

    /** Convert fixed-point X to screen X (subtract horizontal scroll). */
    static int toTileX(int px) {
        // For example, px 25600 with a view X of 40 gives 60.
        return (px >> 8) - SpriteAnimator.getViewX();
    }

    /** Convert fixed-point Y to screen Y (subtract vertical scroll). */
    static int toTileY(int py) {
        return (py >> 8) - SpriteAnimator.getViewY();
    }

    private void refreshSideProbes(int probeId) {
        // Both probes come from sprite sheet 2. Probe 0 picks a random sequence from 0 to 3 for
        // effectAnimation each call, probe 2 uses sequence 9 for armPart, and any other id changes
        // nothing.
        SpriteSheetRenderer appear1 = GameWorld.spriteSheets[2];
        if (probeId == 0) {
            int seq = GameWorld.randomInt(0, 3);
            effectAnimation = ensureSprite(appear1, effectAnimation, seq, 1);
        } else if (probeId == 2) {
            armPart = ensureSprite(appear1, armPart, 9, 1);
        }
    }

    /**
     * Find an item among the created items by its id.
     * Returns null if id < 0 or no match found.
     */
    public static Item findItemById(int id) {
        if (id < 0) {
            return null;
        } else {
            // A linear scan that returns the first matching item.
            for (int i = 0; i < itemCount; ++i) {
                if (items[i] != null && items[i].id == id) {
                    return items[i];
                }
            }
            return null;
        }
    }
}
