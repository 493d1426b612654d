import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas {
    Game game2;
    CollisionGrid menu;

    Random random = new Random();

    /**
     * Parallel arrays indexed by the id passed to moveEntity.
     */
    short[] enemyX = new short[maxItems];
    short[] enemyY = new short[maxItems];
    byte[] dir = new byte[maxItems];

    boolean isPaused = false;
    byte fadeTimer = 0;

    String message;

    boolean hasDrop = false;

    byte mode = 0;

    byte pageCount = 0;
    public byte rows = 12;
    public byte cols = 12;
    /**
     * Tile size in pixels. Cells are looked up as collisionMap[y / grid][x / grid], and a 12 by 12
     * map spans 216 pixels.
     */
    static final byte grid = 18;

    public byte[][] collisionMap;

    /**
     * colliderCount must stay at or below this length of 40.
     */
    public CollisionBox[] colliders = new CollisionBox[40];
    public byte colliderCount = 0;

    byte[] dropChances;

    boolean hitLanded = false;
    boolean bossFight = false;

    public short playerX2;
    public short playerY2;

    byte attackBonus = 10;

    /**
     * Entries must fit a short, whose maximum is 32767.
     */
    short[] expTable = {0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760};

    Vector itemList = new Vector();
    byte itemCount = 18;

    /**
     * One extra slot so items are indexed from 1 to itemCount.
     */
    Item[] itemTable = new Item[itemCount + 1];
    byte selectedItem2;

    byte downHeld = 0;
    /**
     * Direction values for moveEntity. Any other value is never blocked.
     */
    static final byte left = 3;
    static final byte right = 4;
    static final byte up = 1;
    static final byte down = 2;

    byte attackFlag = 0;
    byte actionFlag = 0;
    byte keyDown = 0;
    byte blinkTicks = 0;

    byte comboCount = 0;
    byte dashCount = 0;
    byte downPressed = 0;

    byte climbState = 0;

    byte[] keyBuffer = new byte[3];
    int dropCounter = 0;

    public void chooseDrop(byte level) {
        // nextInt can be negative, so the remainder runs from -2 to 2. It is zero about one call
        // in three. Those calls return before message is cleared, leaving the previous message in
        // place.
        if (random.nextInt() % 3 == 0)
            return;

        // From here on, no drop results for a level other than 17, 19, 20 or 21, or when a
        // randomInt roll fails. In those cases message stays null.
        message = null;

        if (level == 17) {
            // This method never changes dropCounter. Its remainder picks the item slot.
            if (dropCounter % 4 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (dropCounter % 4 == 1 && menu.randomInt(2) == 0) {
                message = "疗伤药水";
                itemTable[9].count++;
            } else if (dropCounter % 4 == 2) {
                message = "鹿皮帽";
                itemTable[11].count++;
            } else if (dropCounter % 4 == 3) {
                message = "布衣";
                itemTable[15].count++;
            }
        } else if (level == 19) {
            if (dropCounter % 4 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (dropCounter % 4 == 1 && menu.randomInt(2) == 0) {
                message = "还灵药水";
                itemTable[10].count++;
            } else if (dropCounter % 4 == 2) {
                message = "寒铁盔";
                itemTable[12].count++;
            } else if (dropCounter % 4 == 3) {
                message = "布衣";
                itemTable[15].count++;
            }
        } else if (level == 20) {
            // Levels 20 and 21 cycle through five slots instead of four.
            if (dropCounter % 5 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (dropCounter % 5 == 1 && menu.randomInt(1) == 0) {
                message = "回天妙药";
                itemTable[7].count++;
            } else if (dropCounter % 5 == 2) {
                message = "寒铁盔";
                itemTable[12].count++;
            } else if (dropCounter % 5 == 3) {
                message = "布衣";
                itemTable[15].count++;
            } else if (dropCounter % 5 == 4) {
                message = "武士服";
                itemTable[16].count++;
            }
        } else if (level == 21) {
            if (dropCounter % 5 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (dropCounter % 5 == 1 && menu.randomInt(1) == 0) {
                message = "生灵药水";
                itemTable[8].count++;
            } else if (dropCounter % 5 == 2) {
                message = "紫晶宝剑";
                itemTable[2].count++;
            } else if (dropCounter % 5 == 3) {
                message = "布衣";
                itemTable[15].count++;
            } else if (dropCounter % 5 == 4) {
                message = "武士服";
                itemTable[16].count++;
            }
        }

        // Only a real drop sets hasDrop, restarts fadeTimer and rebuilds the item list.
        if (message != null) {
            hasDrop = true;
            fadeTimer = 0;
            refreshItemList();
        }
    }

    public void refreshItemList() {
        itemList.removeAllElements();
        // Index 0 of itemTable is skipped. Entries 1 to itemCount must all be non-null or this
        // throws. The list keeps table order and holds only items with a positive count.
        for (int i = 1; i <= itemCount; i++)
            if (itemTable[i].count > 0)
                itemList.addElement(itemTable[i]);
    }

    // Returns true when the move is stopped by the map edge or a nearby collider;
    // on a collision the player is also nudged sideways around the collider's corner.
    public boolean moveHero(byte dx, byte dy) {
        // dx and dy are only tested here. The position changes only by edge clamping, snapping and
        // nudging, never by dx or dy themselves. The tested footprint is 14 by 8 pixels at
        // (playerX2 + 1, playerY2 + 10). The first flag group that is set picks the direction, so
        // the branch order is a precedence. With no flag set, nothing is blocked.
        try {
            if (downPressed == 1 || downHeld == 1) {
                // Left edge: x is clamped at 0 instead of going negative.
                if (playerX2 - dx <= 0) {
                    playerX2 = 0;
                    return true;
                }
                // Only colliders whose corner lies within 30 pixels of the player on both axes are
                // tested. The first overlapping one decides the result and ends the loop.
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX2) <= 30 && Math.abs(colliders[i].y - playerY2) <= 30
                            && menu.rectsOverlap(playerX2 + 1 - dx, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snapping happens only if the footprint would be clear at the snapped
                        // spot. Example: a collider at x 36 with width 18 gives playerX2 53, so
                        // the footprint starts at 54, just right of the collider.
                        if (!menu.rectsOverlap(colliders[i].x + (colliders[i].width) - 1 + 1, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerX2 = (short) (colliders[i].x + (colliders[i].width) - 1);
                        // Slide 3 pixels down around the corner when the footprint top is below
                        // the collider top and the cells under the collider are not 127. The
                        // shifted footprint must also be clear.
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && playerY2 + 10 - colliders[i].y > 0
                                && playerY2 / grid < rows
                                && !menu.rectsOverlap(playerX2 + 1, playerY2 + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY2 += 3;
                        // The mirror case: slide 3 pixels up when the footprint top is at or above
                        // the collider top and the cells above it are not 127.
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && playerY2 - 3 > 0
                                && !menu.rectsOverlap(playerX2 + 1, playerY2 + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && playerY2 + 10 - colliders[i].y <= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid + 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY2 -= 3;
                        return true;
                    }
                return false;
            } else if (climbState == 1 || attackFlag == 1) {
                // Right edge clamp. With 12 columns of 18 pixels, any target x of 198 or more
                // clamps playerX2 to 12 * 18 - 18 = 198.
                if ((playerX2 + dx) / grid >= cols - 1) {
                    playerX2 = (short) (cols * grid - grid);
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX2) <= 30
                            && Math.abs(colliders[i].y - playerY2) <= 30
                            && menu.rectsOverlap(playerX2 + 1 + dx, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snap so the footprint's right edge (x + 1 + 14) meets the collider's
                        // left edge. For a collider at x 36, playerX2 becomes 21 and the footprint
                        // spans 22 to 36.
                        if (!menu.rectsOverlap(colliders[i].x - 14 - 1 + 1, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerX2 = (short) (colliders[i].x - 14 - 1);
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && playerY2 + 10 - colliders[i].y > 0
                                && playerY2 / grid < rows
                                && !menu.rectsOverlap(playerX2 + 1, playerY2 + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY2 += 3;
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && playerY2 - 3 > 0
                                && !menu.rectsOverlap(playerX2 + 1, playerY2 + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && playerY2 + 10 - colliders[i].y <= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid - 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY2 -= 3;
                        return true;
                    }
                return false;
            } else if (comboCount == 1 || actionFlag == 1) {
                // Top edge: y is clamped at 0 instead of going negative.
                if (playerY2 - dy <= 0) {
                    playerY2 = 0;
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX2) <= 30
                            && Math.abs(colliders[i].y - playerY2) <= 30
                            && menu.rectsOverlap(playerX2 + 1, playerY2 + 10 - dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snap so the footprint top meets the collider's bottom edge. For y 54 and
                        // height 18, playerY2 becomes 62 and the footprint starts at 72.
                        if (!menu.rectsOverlap(playerX2 + 1, colliders[i].y + (colliders[i].height) - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerY2 = (short) (colliders[i].y + (colliders[i].height) - 10);
                        // Nudge 3 pixels left when the footprint starts less than 3 pixels right
                        // of the collider's left edge. The cells left of the collider must not be
                        // 127, and the shifted footprint must be clear.
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && playerX2 + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && playerX2 - 3 >= 0
                                && !menu.rectsOverlap(playerX2 + 1 - 3, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX2 -= 3;
                        // Otherwise nudge 3 pixels right, under the same cell and clearance rules
                        // on the collider's right side.
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && playerX2 + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && (playerX2 + 3) / grid <= cols - 1
                                && !menu.rectsOverlap(playerX2 + 1 + 3, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX2 += 3;
                        return true;
                    }
                return false;
            } else if (dashCount == 1 || keyDown == 1) {
                // Bottom edge clamp, same numbers as the right edge: rows * grid - grid = 198 with
                // 12 rows.
                if ((playerY2 + dy) / grid >= rows - 1) {
                    playerY2 = (short) (rows * grid - grid);
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX2) <= 30
                            && Math.abs(colliders[i].y - playerY2) <= 30
                            && menu.rectsOverlap(playerX2 + 1, playerY2 + 10 + dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snap so the footprint bottom (y + 10 + 8) meets the collider top. For a
                        // collider at y 54, playerY2 becomes 36 and the footprint spans 46 to 54.
                        if (!menu.rectsOverlap(playerX2 + 1, colliders[i].y - 8 - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerY2 = (short) (colliders[i].y - 8 - 10);
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && playerX2 + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid - 1] != (byte) 127
                                && playerX2 - 3 >= 0
                                && !menu.rectsOverlap(playerX2 + 1 - 3, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX2 -= 3;
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && playerX2 + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid + 1] != (byte) 127
                                && (playerX2 + 3) / grid <= cols - 1
                                && !menu.rectsOverlap(playerX2 + 1 + 3, playerY2 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX2 += 3;
                        return true;
                    }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception in the tests is reported as blocked, so the move is refused. This
            // covers a cell index one past the map edge when a collider sits in the first or last
            // row or column, a null collisionMap, or colliderCount above colliders.length.
            return true;
        }
    }

    // Same as moveHero, for the entity at index id moving in the given direction.
    public boolean moveEntity(byte id, byte direction, byte dx, byte dy) {
        // Same footprint, offsets, clamps and nudges as moveHero, applied to enemyX[id] and
        // enemyY[id]. An id outside the arrays throws and is caught as blocked.
        try {
            if (direction == left) {
                if (enemyX[id] - dx <= 0) {
                    enemyX[id] = 0;
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - enemyX[id]) <= 30
                            && Math.abs(colliders[i].y - enemyY[id]) <= 30
                            && menu.rectsOverlap(enemyX[id] + 1 - dx, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.rectsOverlap(colliders[i].x + (colliders[i].width) - 1 + 1, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyX[id] = (short) (colliders[i].x + (colliders[i].width) - 1);
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] + 10 - colliders[i].y > 0
                                && enemyY[id] / grid < rows
                                && !menu.rectsOverlap(enemyX[id] + 1, enemyY[id] + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            enemyY[id] += 3;
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] - 3 > 0
                                && !menu.rectsOverlap(enemyX[id] + 1, enemyY[id] + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && enemyY[id] + 10 - colliders[i].y <= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid + 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                )
                            enemyY[id] -= 3;
                        return true;
                    }
                return false;
            } else if (direction == right) {
                if ((enemyX[id] + dx) / grid >= cols - 1) {
                    enemyX[id] = (short) (cols * grid - grid);
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - enemyX[id]) <= 30
                            && Math.abs(colliders[i].y - enemyY[id]) <= 30
                            && menu.rectsOverlap(enemyX[id] + 1 + dx, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.rectsOverlap(colliders[i].x - 14 - 1 + 1, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyX[id] = (short) (colliders[i].x - 14 - 1);
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] + 10 - colliders[i].y > 0
                                && enemyY[id] / grid < rows
                                && !menu.rectsOverlap(enemyX[id] + 1, enemyY[id] + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            enemyY[id] += 3;
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] - 3 > 0
                                && !menu.rectsOverlap(enemyX[id] + 1, enemyY[id] + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && enemyY[id] + 10 - colliders[i].y <= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid - 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                )
                            enemyY[id] -= 3;
                        return true;
                    }
                return false;
            } else if (direction == up) {
                if (enemyY[id] - dy <= 0) {
                    enemyY[id] = 0;
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - enemyX[id]) <= 30
                            && Math.abs(colliders[i].y - enemyY[id]) <= 30
                            && menu.rectsOverlap(enemyX[id] + 1, enemyY[id] + 10 - dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.rectsOverlap(enemyX[id] + 1, colliders[i].y + (colliders[i].height) - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyY[id] = (short) (colliders[i].y + (colliders[i].height) - 10);
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] - 3 >= 0
                                && !menu.rectsOverlap(enemyX[id] + 1 - 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            enemyX[id] -= 3;
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && (enemyX[id] + 3) / grid <= cols - 1
                                && !menu.rectsOverlap(enemyX[id] + 1 + 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            enemyX[id] += 3;
                        return true;
                    }
                return false;
            } else if (direction == down) {
                if ((enemyY[id] + dy) / grid >= rows - 1) {
                    enemyY[id] = (short) (rows * grid - grid);
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - enemyX[id]) <= 30
                            && Math.abs(colliders[i].y - enemyY[id]) <= 30
                            && menu.rectsOverlap(enemyX[id] + 1, enemyY[id] + 10 + dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.rectsOverlap(enemyX[id] + 1, colliders[i].y - 8 - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyY[id] = (short) (colliders[i].y - 8 - 10);
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] - 3 >= 0
                                && !menu.rectsOverlap(enemyX[id] + 1 - 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            enemyX[id] -= 3;
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid + 1] != (byte) 127
                                && (enemyX[id] + 3) / grid <= cols - 1
                                && !menu.rectsOverlap(enemyX[id] + 1 + 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            enemyX[id] += 3;
                        return true;
                    }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Exceptions count as blocked here too.
            return true;
        }
    }

    byte phase = 0;

    // Runs one frame of logic for the current phase.
    public void update() {
        // Only phase 0 runs the game world. Projectile updates run only while hitLanded is set,
        // and item updates only while bossFight is set. Phases 4 and 5 share one handler, 99
        // exits, and any other value does nothing this frame.
        if (phase == 0) {
            updateGame();
            updateEnemies();
            updateMissiles();
            if (hitLanded) {
                updateProjectile();
            }
            if (bossFight) {
                updateItems();
            }
        } else if (phase == 1) {
            tick();
        } else if (phase == 2) {
            updateMenu();
        } else if (phase == 3) {
            updateStory();
        } else if (phase == 4 || phase == 5) {
            handleMenuInput();
        } else if (phase == 99) {
            game2.exitGame();
        }
    }
}
