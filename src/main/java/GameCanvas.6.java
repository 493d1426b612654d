import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Holds every enemy as parallel arrays indexed by slot, plus the player's stats, and runs one
 * update step for each enemy near the camera.
 */
public class GameCanvas extends Canvas {

    CollisionGrid menu;
    Random random = new Random();

    Vector bullets = new Vector();

    /**
     * As a byte, the count limits the loop below to at most 127 enemies.
     */
    byte enemyCount = 0;

    short[] enemyX = new short[maxItems];
    short[] enemyY = new short[maxItems];
    byte[] entityType = new byte[maxItems];
    byte[] enemyState = new byte[maxItems];
    /**
     * Enemy states used below: 0 idle, 1 walking, 2 knocked back, 3 dead, 4 attacking, 5 fleeing,
     * 9 recovering.
     */
    byte[] dir = new byte[maxItems]; // direction: 1 = up, 2 = down, 3 = left, 4 = right
    short[] enemyHealth = new short[maxItems];
    byte[] enemyTimer = new byte[maxItems];

    byte cellWidth2 = 30;
    byte cellHeight2 = 30;

    byte bigPickupScore = 100;
    byte coinScore = 40;
    byte crystalScore = 80;
    byte gemScore = 120;

    byte mapCols = 10;
    byte bigDamage = 10;

    static int cameraX;
    static int cameraY;
    public short playerX2;
    public short playerY2;
    public short health = 100;
    public short baseAttack = 50;

    byte cellSize = 16;
    byte fadeTimer = 0;
    int score = 0;
    boolean canAttack = true;
    byte defense = 0;
    boolean hasDrop = false;

    /**
     * Experience needed to leave each level, indexed by the current level. The last value, 32760,
     * still fits in a short.
     */
    short[] expTable = { 0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760 };
    short[] defenseTable = { 0, 50, 62, 80, 98, 121, 145, 174, 205, 235, 268, 305, 350 };
    short baseHp;

    public byte animFrame2 = 0;
    public byte actionState = 0;
    public byte facing = 2;
    byte level = 1;
    int dropCounter = 0;

    /**
     * One tick of enemy logic. It also changes the player's health, score, level and action state
     * when enemies hit or die.
     */
    public void updateEnemies() {
        // Action state 7 freezes every enemy for this update.
        if (actionState == 7)
            return;
        // The player cannot attack while in action state 3, the state a melee hit puts it in
        // below.
        canAttack = (actionState == 3) ? false : true;
        for (byte i = 0; i < enemyCount; i++) {
            if (enemyState[i] == 3)
                continue;
            // Enemies more than 40 px outside the 150 by 190 view around the camera are skipped
            // whole, so they neither move nor die until they come back near the screen.
            if ((enemyX[i] - cameraX) < -40 || (enemyX[i] - cameraX) > 150 || (enemyY[i] - cameraY) < -40
                    || (enemyY[i] - cameraY) > 190)
                continue;
            // Types 17, 18 and 20 fight in melee, and types 19 and 21 shoot. Any other type is not
            // updated here.
            if (entityType[i] == 17 || entityType[i] == 18 || entityType[i] == 20) {
                // A kill is counted once: state 3 is set right after scoring, and dead enemies are
                // skipped at the top of the loop. Knocked-back (2) and recovering (9) enemies are
                // not scored until they leave those states.
                if (enemyHealth[i] <= 0 && enemyState[i] != 2 && enemyState[i] != 9) {
                    // Type 17 scores 30, type 18 scores 100, and type 20 scores 80.
                    if (entityType[i] == 17)
                        score += cellHeight2;
                    else if (entityType[i] == 18)
                        score += bigPickupScore;
                    else if (entityType[i] == 20)
                        score += crystalScore;
                    // Only one level is gained per kill, even if the score passes several
                    // thresholds. For example, level 1 needs a score of at least 300. Level stops
                    // at 12, so expTable is read at indices 1 to 11 and defenseTable at up to 12.
                    if (level < 12 && score >= expTable[level]) {
                        hasDrop = true;
                        fadeTimer = 1;
                        if (level < expTable.length)
                            level++;
                        updateState();
                        // Health is refilled from baseHp only after updateState() has run for the
                        // new level.
                        health = baseHp;
                        // The attack value is taken from defenseTable, so level 2 gives an attack
                        // of 62.
                        baseAttack = defenseTable[level];
                    }
                    enemyState[i] = 3;
                    chooseDrop(entityType[i]);
                } else if (enemyState[i] == 2) {
                    // The enemy is turned to face the player and pushed 4 px along the player's
                    // facing. The shift happens only when moveEntity returns false.
                    if (facing == 1)
                        dir[i] = 2;
                    else if (facing == 2)
                        dir[i] = 1;
                    else if (facing == 3)
                        dir[i] = 4;
                    else if (facing == 4)
                        dir[i] = 3;
                    if (facing == 1) {
                        if (!moveEntity(i, facing, (byte) (0), (byte) (4)))
                            enemyY[i] -= 4;
                    } else if (facing == 2) {
                        if (!moveEntity(i, facing, (byte) (0), (byte) (4)))
                            enemyY[i] += 4;
                    } else if (facing == 3) {
                        if (!moveEntity(i, facing, (byte) (4), (byte) (0)))
                            enemyX[i] -= 4;
                    } else if (facing == 4) {
                        if (!moveEntity(i, facing, (byte) (4), (byte) (0)))
                            enemyX[i] += 4;
                    }
                } else if (enemyState[i] == 9) {
                    // The timer is not reset on entering state 9, so recovery lasts until the
                    // carried-over timer passes 4.
                    enemyTimer[i]++;
                    if (enemyTimer[i] > 4)
                        enemyState[i] = 0;
                } else {
                    // start a melee attack when the player is right in front
                    if (dir[i] == 1) {
                        if (playerY2 < enemyY[i] && menu.intersects(enemyX[i], enemyY[i] - 5 - 3, 18, 18,
                                playerX2 + 4, playerY2, 10, 18))
                            enemyState[i] = 4;
                    } else if (dir[i] == 2) {
                        if (playerY2 > enemyY[i]
                                && menu.intersects(enemyX[i], enemyY[i], 18, 22, playerX2 + 4, playerY2, 10, 18))
                            enemyState[i] = 4;
                    } else if (dir[i] == 3) {
                        if (playerX2 < enemyX[i] && menu.intersects(enemyX[i] - 5 - 3, enemyY[i], 18, 18, playerX2,
                                playerY2 + 6, 18, 6))
                            enemyState[i] = 4;
                    } else if (dir[i] == 4) {
                        if (playerX2 > enemyX[i]
                                && menu.intersects(enemyX[i], enemyY[i], 26, 18, playerX2, playerY2 + 6, 18, 6))
                            enemyState[i] = 4;
                    }

                    if (enemyState[i] == 0) {
                        enemyTimer[i]++;
                        // An idle enemy waits more than 10 ticks, then has a one in four chance
                        // each tick to start walking.
                        if (enemyTimer[i] > 10 && Math.abs(random.nextInt()) % 4 == 0) {
                            enemyTimer[i] = 1;
                            enemyState[i] = 1;
                        }
                    } else if (enemyState[i] == 1) {
                        // keep walking while the player is in sight ahead, else stop now and then
                        if ((dir[i] == 1 && menu.intersects(enemyX[i] - 18, enemyY[i] - cellWidth2, 54, cellWidth2,
                                playerX2 + 4, playerY2, 10, 18))
                                || (dir[i] == 2 && menu.intersects(enemyX[i] - 18, enemyY[i] + 18, 54, cellWidth2,
                                        playerX2 + 4, playerY2, 10, 18))
                                || (dir[i] == 3 && menu.intersects(enemyX[i] - cellWidth2, enemyY[i] - 18,
                                        cellWidth2, 54, playerX2, playerY2 + 4, 18, 10))
                                || (dir[i] == 4 && menu.intersects(enemyX[i] + 18, enemyY[i] - 18, cellWidth2, 54,
                                        playerX2, playerY2 + 4, 18, 10))
                                || Math.abs(random.nextInt()) % 10 != 0) {
                            if (dir[i] == 1) {
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] -= 3;
                            } else if (dir[i] == 2) {
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] += 3;
                            } else if (dir[i] == 3) {
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] -= 3;
                            } else if (dir[i] == 4) {
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] += 3;
                            }
                            // The walking timer cycles through 1 to 4.
                            enemyTimer[i]++;
                            if (enemyTimer[i] > 4)
                                enemyTimer[i] = 1;
                        } else {
                            // On stopping, the enemy also picks a new random direction from 1 to
                            // 4.
                            enemyTimer[i] = 0;
                            enemyState[i] = 0;
                            dir[i] = (byte) (Math.abs(random.nextInt()) % 4 + 1);
                        }
                    } else if (enemyState[i] == 4) {
                        enemyTimer[i]++;

                        if (dir[i] == 1) {
                            if (playerY2 < enemyY[i] && menu.intersects(enemyX[i], enemyY[i] - 5 - 3, 18, 18,
                                    playerX2 + 4, playerY2, 10, 18)) {
                                // In contact, the timer cycles through 1 to 6. Out of reach, it
                                // cycles through 1 to 4 while the enemy steps 3 px closer.
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                // A hit lands once every 6 ticks of contact, and only while the
                                // player is in action state 3 or lower. Setting state 3 also
                                // clears canAttack on the next update.
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    animFrame2 = 0;
                                    actionState = 3;

                                    // Damage never drops below 4. Type 17 deals max(4, 10 -
                                    // defense), type 18 deals max(4, 10 - defense), and type 20
                                    // deals max(4, 16 - defense).
                                    if (entityType[i] == 17)
                                        health -= Math.max(4, mapCols - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, bigDamage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, cellSize - defense);
                                }
                            } else {
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] -= 3;

                                // After stepping, the enemy keeps walking if the player is still
                                // in its sight strip, and otherwise falls back to idle.
                                if (menu.intersects(enemyX[i] - 18, enemyY[i] - cellWidth2, 54, cellWidth2,
                                        playerX2 + 4, playerY2, 10, 18)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        } else if (dir[i] == 2) {
                            if (playerY2 > enemyY[i]
                                    && menu.intersects(enemyX[i], enemyY[i], 18, 26, playerX2 + 4, playerY2, 10, 18)) {
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    animFrame2 = 0;
                                    actionState = 3;
                                    if (entityType[i] == 17)
                                        health -= Math.max(4, mapCols - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, bigDamage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, cellSize - defense);
                                }
                            } else {
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] += 3;

                                if (menu.intersects(enemyX[i] - 18, enemyY[i] + 18, 54, cellWidth2, playerX2 + 4,
                                        playerY2, 10, 18)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        } else if (dir[i] == 3) {
                            if (playerX2 < enemyX[i] && menu.intersects(enemyX[i] - 5 - 3, enemyY[i], 18, 18,
                                    playerX2, playerY2 + 6, 18, 6)) {
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    animFrame2 = 0;
                                    actionState = 3;
                                    if (entityType[i] == 17)
                                        health -= Math.max(4, mapCols - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, bigDamage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, cellSize - defense);
                                }
                            } else {
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] -= 3;

                                if (menu.intersects(enemyX[i] - cellWidth2, enemyY[i] - 18, cellWidth2, 54, playerX2,
                                        playerY2 + 4, 18, 10)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        } else if (dir[i] == 4) {
                            if (playerX2 > enemyX[i]
                                    && menu.intersects(enemyX[i], enemyY[i], 26, 18, playerX2, playerY2 + 6, 18, 6)) {
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    animFrame2 = 0;
                                    actionState = 3;
                                    if (entityType[i] == 17)
                                        health -= Math.max(4, mapCols - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, bigDamage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, cellSize - defense);
                                }
                            } else {
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] += 3;

                                if (menu.intersects(enemyX[i] + 18, enemyY[i] - 18, cellWidth2, 54, playerX2,
                                        playerY2 + 4, 18, 10)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        }
                    }
                }
            } else if (entityType[i] == 19 || entityType[i] == 21) {
                if (enemyHealth[i] <= 0 && enemyState[i] != 2 && enemyState[i] != 9) {
                    // Type 19 scores 40 and type 21 scores 120.
                    if (entityType[i] == 19)
                        score += coinScore;
                    else if (entityType[i] == 21)
                        score += gemScore;
                    if (level < 12 && score >= expTable[level]) {
                        hasDrop = true;
                        fadeTimer = 1;
                        if (level < expTable.length)
                            level++;
                        updateState();
                        health = baseHp;
                        baseAttack = defenseTable[level];
                    }
                    enemyState[i] = 3;
                    chooseDrop(entityType[i]);
                } else if (enemyState[i] == 2) {
                    if (facing == 1)
                        dir[i] = 2;
                    else if (facing == 2)
                        dir[i] = 1;
                    else if (facing == 3)
                        dir[i] = 4;
                    else if (facing == 4)
                        dir[i] = 3;
                    if (facing == 1) {
                        if (!moveEntity(i, facing, (byte) (0), (byte) (4)))
                            enemyY[i] -= 4;
                    } else if (facing == 2) {
                        if (!moveEntity(i, facing, (byte) (0), (byte) (4)))
                            enemyY[i] += 4;
                    } else if (facing == 3) {
                        if (!moveEntity(i, facing, (byte) (4), (byte) (0)))
                            enemyX[i] -= 4;
                    } else if (facing == 4) {
                        if (!moveEntity(i, facing, (byte) (4), (byte) (0)))
                            enemyX[i] += 4;
                    }
                } else if (enemyState[i] == 9) {
                    enemyTimer[i]++;
                    if (enemyTimer[i] > 4)
                        enemyState[i] = 0;
                } else {
                    // player in line facing this enemy: shoot, or back off first if the player faces it up close
                    if (Math.abs(enemyY[i] - playerY2) < 10) {
                        if (playerX2 < enemyX[i] && dir[i] == 3) {
                            // A player facing this enemy within 40 px makes it turn away and flee
                            // (state 5) instead of shooting. An enemy already shooting or fleeing
                            // is left alone.
                            if (facing == 4 && (enemyX[i] - playerX2) < 40 && enemyState[i] != 5
                                    && enemyState[i] != 4) {
                                // The timer is not reset on entering the flee, so its length
                                // depends on the carried-over timer: one left at 3 flees for two
                                // updates before the timer passes 4.
                                enemyState[i] = 5;
                                dir[i] = 4;
                            } else if (enemyState[i] != 4) {
                                enemyState[i] = 4;
                                enemyTimer[i] = 0;
                            }
                        } else if (playerX2 > enemyX[i] && dir[i] == 4) {
                            if (facing == 3 && (playerX2 - enemyX[i]) < 40 && enemyState[i] != 5
                                    && enemyState[i] != 4) {
                                dir[i] = 3;
                                enemyState[i] = 5;
                            } else if (enemyState[i] != 4) {
                                enemyTimer[i] = 0;
                                enemyState[i] = 4;
                            }
                        }
                    } else if (Math.abs(enemyX[i] - playerX2) < 10) {
                        if (playerY2 < enemyY[i] && dir[i] == 1) {
                            if (facing == 2 && (enemyY[i] - playerY2) < 40 && enemyState[i] != 5
                                    && enemyState[i] != 4) {
                                enemyState[i] = 5;
                                dir[i] = 2;
                            } else if (enemyState[i] != 4) {
                                enemyTimer[i] = 0;
                                enemyState[i] = 4;
                            }
                        } else if (playerY2 > enemyY[i] && dir[i] == 2) {
                            if (facing == 1 && (playerY2 - enemyY[i]) < 40 && enemyState[i] != 5
                                    && enemyState[i] != 4) {
                                enemyState[i] = 5;
                                dir[i] = 1;
                            } else if (enemyState[i] != 4) {
                                enemyTimer[i] = 0;
                                enemyState[i] = 4;
                            }
                        }
                    }

                    if (enemyState[i] == 0) {
                        enemyTimer[i]++;
                        if (enemyTimer[i] > 10 && Math.abs(random.nextInt()) % 4 == 0) {
                            enemyTimer[i] = 1;
                            enemyState[i] = 1;
                        }
                    } else if (enemyState[i] == 1) {
                        // Unlike melee enemies, ranged ones ignore the player while walking and
                        // stop with a one in ten chance each tick.
                        if (Math.abs(random.nextInt()) % 10 == 0) {
                            enemyTimer[i] = 0;
                            enemyState[i] = 0;
                            dir[i] = (byte) (Math.abs(random.nextInt()) % 4 + 1);
                        } else {
                            if (dir[i] == 1) {
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] -= 3;
                            } else if (dir[i] == 2) {
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] += 3;
                            } else if (dir[i] == 3) {
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] -= 3;
                            } else if (dir[i] == 4) {
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] += 3;
                            }
                            enemyTimer[i]++;
                            if (enemyTimer[i] > 4)
                                enemyTimer[i] = 1;
                        }
                    } else if (enemyState[i] == 4) {
                        enemyTimer[i]++;

                        // The timer is reset to 0 when shooting starts, so the projectile is
                        // spawned on the fourth update. On the fifth, the enemy goes idle with a
                        // timer of 1.
                        if (enemyTimer[i] == 4) {
                            if (dir[i] == 1)
                                bullets.addElement(new Projectile(enemyX[i] + 4, enemyY[i], (byte) 1, true));
                            else if (dir[i] == 2)
                                bullets.addElement(new Projectile(enemyX[i] + 4, enemyY[i], (byte) 2, true));
                            else if (dir[i] == 3)
                                bullets.addElement(new Projectile(enemyX[i], enemyY[i], (byte) 3, true));
                            else if (dir[i] == 4)
                                bullets.addElement(new Projectile(enemyX[i] + 2, enemyY[i], (byte) 4, true));
                        }

                        if (enemyTimer[i] > 4) {
                            enemyTimer[i] = 1;
                            enemyState[i] = 0;
                        }

                    } else if (enemyState[i] == 5) {
                        if (dir[i] == 1) {
                            if (!moveEntity(i, dir[i], (byte) (0), (byte) (3))) {
                                enemyY[i] -= 3;
                            } else {
                                // A blocked flee turns back and shoots only when dropCounter is a
                                // multiple of 3. dropCounter is not changed in this method, so the
                                // outcome is the same for every blocked enemy in this pass.
                                if ((dropCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 2;
                                    enemyTimer[i] = 0;
                                }
                            }
                        } else if (dir[i] == 2) {
                            if (!moveEntity(i, dir[i], (byte) (0), (byte) (3))) {
                                enemyY[i] += 3;
                            } else {
                                if ((dropCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 1;
                                    enemyTimer[i] = 0;
                                }
                            }
                        } else if (dir[i] == 3) {
                            if (!moveEntity(i, dir[i], (byte) (3), (byte) (0))) {
                                enemyX[i] -= 3;
                            } else {
                                if ((dropCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 4;
                                    enemyTimer[i] = 0;
                                }
                            }
                        } else if (dir[i] == 4) {
                            if (!moveEntity(i, dir[i], (byte) (3), (byte) (0))) {
                                enemyX[i] += 3;
                            } else {
                                if ((dropCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 3;
                                    enemyTimer[i] = 0;
                                }
                            }
                        }

                        // This increment also runs on the tick a blocked flee switches to
                        // shooting, so the shot starts from a timer of 1 and fires three updates
                        // later, not four. The reversal below is skipped on that tick because the
                        // timer is only 1.
                        enemyTimer[i]++;
                        // When the flee ends, the enemy goes idle facing back the way it came,
                        // toward the player.
                        if (enemyTimer[i] > 4) {
                            enemyTimer[i] = 0;
                            enemyState[i] = 0;
                            if (dir[i] == 1)
                                dir[i] = 2;
                            else if (dir[i] == 2)
                                dir[i] = 1;
                            else if (dir[i] == 3)
                                dir[i] = 4;
                            else if (dir[i] == 4)
                                dir[i] = 3;
                        }
                    }
                }
            }
        }
    }
}
