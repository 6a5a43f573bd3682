/**
 * Movement and attack logic for enemies, chosen each frame by the sprite's kind.
 */
public final class Physics {
    // Vertical offsets per step, scaled by speed, for task 9.
    public static byte[] waveOffsets = {-5, -4, -3, -1, -1, 1, 1, 3, 4, 5};
    // Vertical offsets per step, scaled by speed, for task 10.
    public static byte[] stepOffsets = {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    // Pool of enemy sprites.
    public static Sprite[] projectiles = new Sprite[5];
    // Extra horizontal speed added in tasks 9 and 10.
    static byte speedBonus = 0;
    
    /*
     * Updates an enemy according to its current task. Returns true when the animation
     * advance reported completion, or false otherwise.
     */
    public static final boolean update(Sprite actor) {
        boolean activity = false;
        // sprite types 18 to 20 may start an attack, unless dying
        if (actor.set >= 18 && actor.set <= 20 && actor.kind != 100) {
            // This runs before the switch, so a successful roll sets kind to 0 and this same frame
            // is handled as a stand.
            tryAttack(actor, GameCanvas.player);
        }
        switch (actor.kind) {
        // STAND: enemy holds its position.
        case 0:
            activity = stand(actor);
            break;
        // PURSUE: enemy walks and turns back towards its origin when out of range.
        case 1:
            activity = pursue(actor, true, false, false);
            break;
        // APPROACH: enemy moves directly towards the player.
        case 2:
            activity = approachPlayer(actor);
            break;
        // PATROL: horizontal (3) or vertical (4) patrol around the origin.
        case 3:
            activity = patrol(actor, false);
            break;
        case 4:
            activity = patrol(actor, true);
            break;
        // RANDOM LEAP: enemy leaps randomly towards the player.
        case 5:
            activity = leapRandomly(actor);
            break;
        // PURSUE ignoring hazards and closing in on the player.
        case 6:
            activity = pursue(actor, false, true, true);
            break;
        // STAND and switch the animation once the hold timer reaches the range.
        case 7:
            activity = stand(actor);
            // When the timer equals range, animation 2 switches to 3 and 3 switches back to 2.
            // Animations 0 and 1 go to 2.
            if (actor.holdTimer == actor.range) {
                if (actor.animation == 2) {
                    Sprite.setAnimation(actor, (byte) 3, true, (byte) 1);
                } else if (actor.animation == 3 || actor.animation == 0 || actor.animation == 1) {
                    Sprite.setAnimation(actor, (byte) 2, true, (byte) 1);
                }
                // reset the hold timer
                actor.holdTimer = 0;
            } else {
                actor.holdTimer++;
            }
            break;
        // STRAIGHT MOVE
        case 8:
            // A dirX of 1 or -1 selects the right or left probe of isSafeStep. A blocked step
            // takes the sprite out of play.
            if (isSafeStep(actor.posX, actor.posY, actor.width, actor.height, actor.speed, actor.dirX, true)) {
                actor.prevX = actor.posX;
                // move the sprite forward.
                actor.posX += (actor.dirX * actor.speed);
                actor.prevY = actor.posY;
            } else {
                // mark the sprite as inactive.
                actor.visible = false;
                actor.active = false;
            }
            actor.frameId = Sprite.animations[actor.set][actor.animation][actor.frame];
            // look up the size of the current frame
            actor.width = Sprite.lookupFrame(actor.set, actor.frameId, 2);
            actor.height = Sprite.lookupFrame(actor.set, actor.frameId, 3);
            activity = Sprite.advanceFrame(actor);
            break;
        // WAVE MOVE
        case 9:
            if (isSafeStep(actor.posX, actor.posY, actor.width, actor.height, actor.speed, actor.dirX, false)) {
                actor.prevX = actor.posX;
                // move the sprite forward.
                actor.posX += (actor.dirX * (actor.speed + speedBonus));
                actor.prevY = actor.posY;
                // apply the vertical wave displacement, holding the last entry at the end
                if (actor.step < waveOffsets.length) {
                    actor.posY += (waveOffsets[actor.step] * actor.speed);
                    actor.step++;
                } else {
                    actor.posY += (waveOffsets[actor.step - 1] * actor.speed);
                }
                if (actor.posX < 0 || actor.posX > GameMap.pixelWidth) {
                    actor.visible = false;
                    actor.active = false;
                }
            } else {
                // mark the sprite as inactive.
                actor.visible = false;
                actor.active = false;
            }
            activity = Sprite.advanceFrame(actor);
            break;
        // STEP MOVE
        case 10:
            if (isSafeStep(actor.posX, actor.posY, actor.width, actor.height, actor.speed, actor.dirX, false)) {
                actor.prevX = actor.posX;
                // move the sprite forward.
                actor.posX += (actor.dirX * (actor.speed + speedBonus));
                actor.prevY = actor.posY;
                // apply the vertical step displacement, holding the last entry at the end
                if (actor.step < stepOffsets.length) {
                    actor.posY += (stepOffsets[actor.step] * actor.speed);
                    actor.step++;
                } else {
                    actor.posY += (stepOffsets[actor.step - 1] * actor.speed);
                }
                if (actor.posX < 0 || actor.posX > GameMap.pixelWidth) {
                    actor.visible = false;
                    actor.active = false;
                }
            } else {
                // mark the sprite as inactive.
                actor.visible = false;
                actor.active = false;
            }
            activity = Sprite.advanceFrame(actor);
            break;
        // DEATH
        case 100:
            activity = Sprite.advanceFrame(actor);
            // once the animation is finished, hide the enemy.
            if (activity) {
                actor.visible = false;
            }
            break;
        default:
            activity = stand(actor);
            break;
        }
        // once a locked attack animation finishes, release the lock and resume pursuit.
        if (actor.actionLock == 1 && activity != false) {
            actor.actionLock = 0;
            actor.kind = 1; // pursuit
            if (actor.facing == 1) {
                Sprite.setAnimation(actor, (byte) 0, true, (byte) -1);
            } else if (actor.facing == -1) {
                Sprite.setAnimation(actor, (byte) 1, true, (byte) -1);
            }
        }
        return activity;
    }
    
    /*
     * STAND: only advances the animation.
     */
    private static boolean stand(Sprite actor) {
        return Sprite.advanceFrame(actor);
    }
    
    /*
     * PATROL
     * The enemy moves back and forth, horizontally or vertically, and turns around when it
     * leaves its range around the origin, is blocked, or reaches the map bounds.
     */
    private static boolean patrol(Sprite actor, boolean aerial) {
        if (aerial) {
            // calculate the vertical offset adjustment
            int Y = (actor.posY + ((actor.dirY >> 1) * actor.speed));
            // update the position of the sprite.
            actor.moveTo(actor.posX, Y);
            // The move is already applied when this test runs, and reversing does not undo it. The
            // sprite can therefore end one step past its range or past the 40 pixel vertical
            // margin.
            if (Math.abs(actor.posY - actor.startY) >= actor.range || !isSafeStep(actor.posX, actor.posY, actor.width,
                    actor.height, actor.speed, actor.dirY, true) || Y <= 40 || Y >= (GameMap.pixelHeight
                    - 40)) {
                // reverse the vertical direction and face the player.
                actor.dirY *= -1;
                // A vertical patroller turns to face the player, while the horizontal one faces
                // its direction of travel.
                if (GameCanvas.player.posX < actor.posX) {
                    Sprite.setAnimation(actor, (byte) 1, true, (byte) -1);
                } else {
                    Sprite.setAnimation(actor, (byte) 0, true, (byte) -1);
                }
            }
        } else {
            // calculate the horizontal offset adjustment
            int X = (actor.posX + (actor.dirX * actor.speed));
            // update the position of the sprite.
            actor.moveTo(X, actor.posY);
            if (Math.abs(actor.posX - actor.startX) >= actor.range || !isSafeStep(actor.posX, actor.posY, 
                    actor.width, actor.height, actor.speed, actor.dirX, true) || X <= 0 || (X + 
                    actor.width >= GameMap.pixelWidth)) {
                // reverse the horizontal direction.
                actor.dirX *= -1;
                Sprite.setAnimation(actor, ((actor.dirX == 1) ? (byte) 0 : (byte) 1), true, (byte) -1);
            }
        }
        return Sprite.advanceFrame(actor);
    }
    
    /*
     * PURSUE
     * off:  turn back towards the origin when out of range.
     * fly:  ignore hazard tiles below.
     * stop: take an extra step while more than 40 pixels away from the player.
     */
    private static boolean pursue(Sprite actor, boolean off, boolean fly, boolean stop) {
        if (actor.actionLock == 0) {
            if (isSafeStep(actor.posX, actor.posY, actor.width, actor.height, actor.speed, actor.dirX, false)) {
                // update the position of the sprite.
                actor.moveTo((actor.posX + (actor.dirX * actor.speed)), actor.posY);
            } else {
                 // if there was a collision, switch directions.
                 actor.facing = (actor.dirX *= -1);
                 Sprite.setAnimation(actor, ((actor.facing == 1) ? (byte) 0 : (byte) 1), true, (byte) -1);
            }
            // This runs after the step, so it checks the tiles at the new position. fly skips only
            // the hazard test.
            if (!isFloorClear(actor.posX, actor.posY, actor.width, actor.height) || (!fly && isHazard(actor.posX,
                    actor.posY, actor.width, actor.height))) {
                // step back and switch directions.
                actor.moveTo(actor.prevX, actor.prevY);
                actor.facing = (actor.dirX *= -1);
                if (actor.facing == -1) {
                    Sprite.setAnimation(actor, (byte) 1, true, (byte) -1);
                    actor.moveTo(actor.prevX - 8, actor.prevY);
                } else if (actor.facing == 1) {
                    Sprite.setAnimation(actor, (byte) 0, true, (byte) -1);
                    actor.moveTo(actor.prevX + 8, actor.prevY);
                }
            }
            // out of range: face back towards the origin.
            if (off && Math.abs(actor.posX - actor.startX) >= actor.range) {
                if (actor.posX < actor.startX && actor.facing == -1) {
                    actor.dirX = (byte) 1;
                    actor.facing = (byte) 1;
                    Sprite.setAnimation(actor, (byte) 0, true, (byte) -1);
                }  else if (actor.posX > actor.startX && actor.facing == 1) {
                    actor.dirX = (byte) -1;
                    actor.facing = (byte) -1;
                    Sprite.setAnimation(actor, (byte) 1, true, (byte) -1);
                }
            }
            // at the map edges, face back into the map.
            if (actor.posX <= 0 || actor.posX > GameMap.pixelWidth) {
                if (actor.posX <= 0 && actor.facing == -1) {
                    actor.dirX = (byte) 1;
                    actor.facing = (byte) 1;
                    Sprite.setAnimation(actor, (byte) 0, true, (byte) -1);
                }  else if (actor.posX > GameMap.pixelWidth && actor.facing == 1) {
                    actor.dirX = (byte) -1;
                    actor.facing = (byte) -1;
                    Sprite.setAnimation(actor, (byte) 1, true, (byte) -1);
                }
            }
            // keep moving while the player is more than 40 pixels away.
            if (stop) {
                // The gap is measured between the facing edges of the two sprites. While it
                // exceeds 40 pixels the enemy moves twice per frame.
                if (actor.posX < GameCanvas.player.posX && (GameCanvas.player.posX - (actor.posX + actor.width)) 
                        > 40) {
                    actor.moveTo((actor.posX + (actor.dirX * actor.speed)), actor.posY);
                } else if (actor.posX > GameCanvas.player.posX && (actor.posX - (GameCanvas.player.posX + 
                        GameCanvas.player.width)) > 40) {
                    actor.moveTo((actor.posX + (actor.dirX * actor.speed)), actor.posY);
                }
            }
        }
        return Sprite.advanceFrame(actor);
    }
    
    /* 
     * APPROACH: an enemy that moves directly towards the player.
     */
    private static boolean approachPlayer(Sprite actor) {
        boolean activity;
        short x, y;
        // next horizontal position, one step towards the player.
        if (actor.posX > GameCanvas.player.posX) {
            x = (short) (actor.posX - actor.speed);
        } else if (actor.posX < GameCanvas.player.posX) {
            x = (short) (actor.posX + actor.speed);
        } else {
            x = (short) (actor.posX);
        }
        // next vertical position, one step towards the player.
        int dy = (actor.posY > GameCanvas.player.posY) ? (actor.posY - actor.speed)
                : (actor.posY < GameCanvas.player.posY) ? (actor.posY + actor.speed) : actor.posY;
        y = (short) dy;
        // update the facing when the horizontal direction changes.
        byte dir = actor.dirX;
        // When the enemy is already level with the player horizontally, dirX keeps its last value.
        if (x != actor.posX) {
            actor.dirX = (x < actor.posX) ? (byte) -1 : (byte) 1;
        }
        if (dir != actor.dirX) {
            if (actor.dirX == -1) {
                Sprite.setAnimation(actor, (byte) 1, true, (byte) -1);
            } else if (actor.dirX == 1) {
                Sprite.setAnimation(actor, (byte) 0, true, (byte) -1);
            }
        }
        // check for collisions on the map
        if (isSafeStep(x, actor.posY, actor.width, (short) (byte) (actor.height - 2), actor.speed, actor.dirX, 
                false)) {
            actor.moveTo(x, actor.posY);
        }
        // These are the vertical codes for isSafeStep: -2 probes above and 2 below.
        dir = (byte) ((y < actor.posY) ? -2 : 2);
        // With no vertical change the move does nothing, so the check is skipped.
        if (actor.posY == y || isSafeStep(actor.posX, y, actor.width, (short) (byte) (actor.height - 2), actor.speed,
                (byte) (dir), false)) {
            actor.moveTo(actor.posX, y);
        }
        activity = Sprite.advanceFrame(actor);
        return activity;
    }
    
    /*
     * RANDOM LEAP
     * Leaps by a random offset towards the player's center; any failure is ignored.
     */
    private static boolean leapRandomly(Sprite actor) {
        boolean activity = false;
        try {
            // derive the leap size from the distance to the player.
            if (Math.abs(GameCanvas.player.screenX - actor.posX) >= actor.range) {
                actor.speed = (byte) (GameCanvas.player.screenX - actor.posX);
            }
            // The speed was reset to the player's speed at the end of the previous leap, so this
            // equality holds only when the horizontal rule above did not change it; only then is
            // the vertical distance used.
            if (actor.speed == GameCanvas.player.speed && Math.abs(GameCanvas.player.screenY - actor.posY) 
                    >= actor.range) {
                actor.speed = (byte) (GameCanvas.player.screenY - actor.posY);
            }
            if (actor.speed < 0) {
                actor.speed *= -1;
            }
            // Halving happens only once, so the leap can still exceed twice the player's speed. A
            // speed of 40 against a player speed of 4 becomes 20.
            if (actor.speed > (GameCanvas.player.speed << 1)) {
                actor.speed >>= 1;
            }
            // random offsets below half the leap size, turned towards the player
            int dx = ((Assets.random.nextInt() % Math.max(actor.speed >> 1, 1)));
            int dy = ((Assets.random.nextInt() % Math.max(actor.speed >> 1, 1)));
            if (actor.posX < GameCanvas.player.screenX && dx < 0) {
                dx *= -1;
            } else if (actor.posX > GameCanvas.player.screenX && dx > 0) {
                dx *= -1;
            }
            actor.dirX = (dx < 0) ? (byte) -1 : (byte) 1;
            if (actor.posY < GameCanvas.player.screenY && dy < 0) {
                dy *= -1;
            } else if (actor.posY > GameCanvas.player.screenY && dy > 0) {
                dy *= -1;
            }
            actor.dirY = (dy < 0) ? (byte) -2 : (byte) 2;
            actor.moveTo(actor.posX + dx, actor.posY + dy);
            activity = Sprite.advanceFrame(actor);
            if (activity) {
                if (Math.abs(dx) > Math.abs(dy)) {// horizontal leap
                    Sprite.setAnimation(actor, ((actor.dirX == 1) ? 
                            (byte) 0 : (byte) 1), true, (byte) 1);
                } else {
                    // A dirY of -2 means the leap went up and selects animation 2; otherwise
                    // animation 3 is used.
                    Sprite.setAnimation(actor, ((actor.dirY == -2) ? 
                            (byte) 2 : (byte) 3), true, (byte) 1);
                }
            }
            // This restores the leap size for the next frame. An exception earlier in the try
            // skips this line and leaves the derived speed in place.
            actor.speed = GameCanvas.player.speed;
        } catch (Exception e) {
        }
        return activity;
    }
    
    /*
     * Starts an attack when the cooldown has run out and the roll succeeds; otherwise counts
     * the cooldown down.
     */
    private static void tryAttack(Sprite actor, Sprite target) {
        if (actor.actionLock == 0) {
            // The cooldown only counts down while it is positive. At zero the roll is made every
            // frame until it succeeds.
            if (actor.attackCooldown == 0) {
                if (rollAttack(actor, actor.variant)) {
                    // lock the action to the attack animation
                    actor.actionLock = 1;
                    Sprite.setAnimation(actor, ((actor.facing == 1) ?
                            (byte) 4 : (byte) 5), true, (byte) 1);
                    // stand while attacking
                    actor.kind = 0;
                } else {
                    actor.actionLock = 0;
                }
            } else if (actor.attackCooldown > 0) {
                // tick the cooldown down
                actor.attackCooldown--;
            }
        }
    }
    
    /*
     * Method that decides if an enemy will attack, and sets a new cooldown if so.
     */
    public static final boolean rollAttack(Sprite actor, byte chance) {
        boolean attack = false;
        if (chance == 0) {  // a zero chance never attacks
            return false;
        }
        // The absolute remainder lies in 0..99. A chance of 30 attacks about 30% of the time, and
        // 100 or more always attacks.
        if (Math.abs(Assets.random.nextInt() % 100) < chance) {
            attack = true;
        }
        if (attack) {
            // The remainder lies in -14..14, so the new cooldown is 36 to 64 frames.
            actor.attackCooldown = (byte) (50 + (Assets.random.nextInt() % 15));
        }
        return attack;
    }
    
    /*
     * Checks two points ahead in the given direction against the floor map. Returns false
     * when either tile is of kind 0 or 2, or the lookup fails.
     */
    public static final boolean isSafeStep(int x, int y, short width, short height, byte dx, 
            byte dy, boolean aerial) {
        boolean safe = false;
        try {
            int collX1 = 0;
            int collY1 = 0;
            int collX2 = 0;
            int collY2 = 0;
            // dy is a direction code, not a distance: -2 is up, 2 is down, -1 is left and 1 is
            // right. dx is the look-ahead distance. Any other code leaves both probes at 0,0.
            switch (dy) {
            case -2:// up
                // Vertical probes are inset 2 pixels from each side of the sprite.
                collX1 = (x + 2);
                collY1 = (aerial) ? (y - dx) : (y - height - dx);
                collX2 = (x + width - 2);
                collY2 = (aerial) ? (y - dx) : (y - height - dx);
                break;
            case 2:// down
                collX1 = (x + 2);
                collY1 = (aerial) ? (y + height) : (y + dx - 20);
                collX2 = (x + width - 2);
                collY2 = (aerial) ? (y + height) : (y + dx - 20);
                break;
            case -1:// left
                collX1 = (x - dx);
                collY1 = (y - height);
                collX2 = collX1;
                collY2 = (aerial) ? (y + 2) : ((y - 2));
                break;
            case 1:// right
                collX1 = (x + width + dx);
                collY1 = (y - height);
                collX2 = collX1;
                collY2 = (aerial) ? (y + 2) : ((y - 2));
                break;
            }
            // A lookup that throws, such as an index outside the tile array, is caught below and
            // reported as unsafe.
            byte tile1 = GameMap.tiles[GameMap.cellAt(collX1, collY1)];
            byte tile2 = GameMap.tiles[GameMap.cellAt(collX2, collY2)];
            if (GameMap.tileKind(tile1) == 0 || GameMap.tileKind(tile1) == 2) {
                return false;
            }
            if (GameMap.tileKind(tile2) == 0 || GameMap.tileKind(tile2) == 2) {
                return false;
            }
            // if those locations are clear, return true.
            safe = true;
        } catch (Exception e) {
            
        }
        return safe;
    }
    
    /*
     * Checks the tiles at the left edge and the middle of the sprite: true when neither is
     * of kind 3 and the left tile is not negative.
     */
    public static final boolean isFloorClear(int x, int y, short width, short height) {
        boolean ok = false;
        int collX1 = 0;
        int collY = 0;
        // middle of the sprite
        collX1 = (x + (width >> 1));
        collY = y;
        // There is no catch here, so a failing lookup propagates to the caller. Only the left tile
        // is tested for a negative value.
        byte tile1 = GameMap.tiles[GameMap.cellAt(collX1, collY)];
        byte tile2 = GameMap.tiles[GameMap.cellAt(x, collY)];
        if (GameMap.tileKind(tile1) != 3 && tile2 > -1 && GameMap.tileKind(tile2) != 3) {
            ok = true;
        }
        return ok;
    }
    
    /*
     * Checks the tiles at the left edge and the middle of the sprite: true when either is
     * of kind 2.
     */
    public static final boolean isHazard(int x, int y, short width, short height) {
        boolean ok = false;
        int collX1 = 0;
        int collY = 0;
        // middle of the sprite
        collX1 = (x + (width >> 1));
        collY = y;
        byte tile1 = GameMap.tiles[GameMap.cellAt(collX1, collY)];
        byte tile2 = GameMap.tiles[GameMap.cellAt(x, collY)];
        if (GameMap.tileKind(tile1) == 2 || GameMap.tileKind(tile2) == 2) {
            ok = true;
        }
        return ok;
    }
    
    /*
     * Places a new enemy in the first empty or inactive slot. Returns false when the pool is full.
     */
    public static final boolean spawn(byte set, byte type, byte imgIndex, int x, int y, byte task,
             short width, short height, byte ability, byte speed) {
        boolean activeDuty = false;
        // Slots are scanned from index 0, and only the first empty or inactive one is filled. When
        // all five are active, nothing changes.
        for (int i = 0; i < projectiles.length; i++) {
            if (!activeDuty) {
                if (projectiles[i] == null) {
                    // create a new enemy in the empty slot.
                    projectiles[i] = new Sprite(set, imgIndex, x, y, task, (short) 0, (byte) 1, 
                            width, (short) 0, height, speed);
                    activeDuty = true;
                } else if (!projectiles[i].active) {
                    // reuse the inactive enemy.
                    projectiles[i].init(set, imgIndex, x, y, task, (short) 0, (byte) 1, width, 
                            (short) 0, height, speed);
                    activeDuty = true;
                }
            }
            if (activeDuty) {
                projectiles[i].visible = true;
                // reset the step counter.
                projectiles[i].step = 0;
                projectiles[i].speed = speed;
                Sprite.setAnimation(projectiles[i], (byte) 0, true, (byte) 1);
                break;
            }
        }
        return activeDuty;
    }
}
