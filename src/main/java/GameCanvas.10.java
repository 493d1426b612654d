import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    short screenWidth = 128;
    short screenHeight = 160;
    Menu menu;
    Vector bullets = new Vector();
    byte[] byteTable = new byte[byteTableSize];
    Image imgHero;
    Image digitFont;
    Image[] imgSprites = new Image[12];
    Image[] frameImages2 = new Image[24];
    Image imgBullet;
    Image bonusImage;
    Image imgFloor;
    public byte cellWidth = 18;
    public byte cellHeight = 18;
    public byte totalRows = 12;
    public byte totalCols = 12;

    // Camera offset in pixels
    static int mapOffsetX;
    static int mapOffsetY;
    protected byte[][] mapBg;
    public byte[][] mapFront;
    public byte[][] collisionMap;
    boolean isBossRegion = false;
    boolean bossMap = false;
    public short playerWorldX;
    public short playerWorldY;
    public short playerHp3 = 100;
    public short enemyAtk = 50;
    byte playerDefense = 0;
    byte initialValue = 10;
    short[] expThresholds = {0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760};
    short[] enemyDef = {0, 50, 62, 80, 98, 121, 145, 174, 205, 235, 268, 305, 350};
    short hpCounter;
    public byte playerFrame = 0;
    public byte playerAnimState = 0;
    public byte playerFacing = 2;
    byte level = 1;
    byte stage = 1;
    int dropCounter = 0;

    public void drawHud(Graphics g, short baseX, short baseY) {
        menu.drawRegion(g, digitFont, 52, 1, 10, 7, 55, 0);
        drawNumber(g, level, 67, 1);
        // The stored hp is clamped to 0 here, not only the displayed value.
        if (playerHp3 <= 0) {
            playerHp3 = 0;
        }
        drawNumber(g, playerHp3, 12, 1);
        menu.drawRegion(g, digitFont, 17, 1, 5, 7, 50, 0);
        drawCounter(g, hpCounter, 22, 1);
        drawNumber(g, enemyAtk, 100, 1);
        menu.drawRegion(g, digitFont, 105, 1, 5, 7, 50, 0);
        drawCounter(g, enemyDef[level], 110, 1);
    }

    public void drawMissiles(Graphics g, int tileRow) {

        if (bullets.isEmpty()) {
            return;
        }
        for (int i = 0; i < bullets.size(); i++) {
            Projectile m = (Projectile) bullets.elementAt(i);
            // A missile is drawn only with the tile row its y falls in, so rows painted later can
            // cover it. Source cell is 11x11 in a 2x2 sheet: direction 1 takes (0,0), 2 takes
            // (11,0), 3 takes (0,11), 4 takes (11,11).
            if (m.y / 18 == tileRow) {
                menu.drawFrame(g, imgBullet, m.x, m.y, 11, 11, (m.direction - 1) % 2 * 11, m.direction / 3 * 11);
            }

        }

    }

    public void updateMissiles() {

        if (bullets.isEmpty()) {
            return;
        }
        for (int i = 0; i < bullets.size(); i++) {
            Projectile m = (Projectile) bullets.elementAt(i);
            if (menu.collides(m.x, m.y, 9, 9, playerWorldX, playerWorldY, 14, 18)) {
                bullets.removeElementAt(i);
                // Damage applies only when the player is not already in state 3 or above, so
                // overlapping hits in the same state cost nothing extra.
                if (playerAnimState < 3) {
                    playerAnimState = 3;
                    playerFrame = 0;
                    if (level > 6) {
                        // Damage is at least 4 whatever the defense: with defense 10 a hit costs
                        // 30 above level 6 and 10 otherwise; with defense 40 it costs 4.
                        playerHp3 -= Math.max(4, 40 - playerDefense);
                    } else {
                        playerHp3 -= Math.max(4, 20 - playerDefense);
                    }
                }

            } else {
                // A missile whose centre lies outside the collision map throws here; the throw is
                // swallowed so the missile falls through to the on-screen range test.
                try {
                    // Value 127 in the collision map stops a missile.
                    if (collisionMap[(m.y + 5) / 18][(m.x + 5) / 18] == 127) {
                        bullets.removeElementAt(i);
                        continue;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                // Missiles move 8 pixels per update only while within -20..200 horizontally and
                // -20..230 vertically of the camera; outside that they are removed. Directions: 1
                // up, 2 down, 3 left, 4 right.
                if (m.x - mapOffsetX >= -20 && m.x - mapOffsetX <= 200 && m.y - mapOffsetY >= -20 && m.y - mapOffsetY <= 230) {
                    if (m.direction == 1) {
                        m.y -= 8;
                    } else if (m.direction == 2) {
                        m.y += 8;
                    } else if (m.direction == 3) {
                        m.x -= 8;
                    } else if (m.direction == 4) {
                        m.x += 8;
                    }

                } else {
                    bullets.removeElementAt(i);
                    System.out.println("outoutout");
                }

            }

        }

    }

    public void drawMap(Graphics g) {

        for (int i = 0; i < totalRows; i++) {
            for (int j = 0; j < totalCols; j++) {
                // The -36 margin keeps tiles up to 36 pixels wide in view while their origin is
                // off screen to the left or top. Type 14 fills 36x36.
                if (mapBg[i][j] != 0 && j * 18 - mapOffsetX > -36 && j * 18 - mapOffsetX < 128 && i * 18 - mapOffsetY > -36 && i * 18 - mapOffsetY < 180) {
                    if (mapBg[i][j] == 1) {
                        g.drawImage(bonusImage, j * 18 - mapOffsetX - 2, i * 18 - mapOffsetY - 2, 0);
                    } else if (mapBg[i][j] == 2) {
                        g.drawImage(imgFloor, j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 3) {
                        g.drawImage(imgSprites[1], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 4) {
                        g.drawImage(imgSprites[2], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 5) {
                        g.drawImage(imgSprites[3], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 6) {
                        menu.drawSprite(g, imgSprites[3], j * 18 - mapOffsetX, i * 18 - mapOffsetY);
                    } else if (mapBg[i][j] == 7) {
                        g.drawImage(imgSprites[4], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 8) {
                        menu.drawSprite(g, imgSprites[4], j * 18 - mapOffsetX, i * 18 - mapOffsetY);
                    } else if (mapBg[i][j] == 9) {
                        g.drawImage(imgSprites[5], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 10) {
                        g.drawImage(imgSprites[6], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 11) {
                        // Type 11 changes drawing every two counts of dropCounter: counts 0 and 1
                        // use drawImage, 2 and 3 use menu.drawSprite.
                        if (dropCounter % 4 == 0 || dropCounter % 4 == 1) {
                            g.drawImage(imgSprites[7], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                        } else {
                            menu.drawSprite(g, imgSprites[7], j * 18 - mapOffsetX, i * 18 - mapOffsetY);
                        }
                    } else if (mapBg[i][j] == 12) {
                        g.drawImage(imgSprites[8], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    } else if (mapBg[i][j] == 13) {
                        menu.drawSprite(g, imgSprites[8], j * 18 - mapOffsetX, i * 18 - mapOffsetY);
                    } else if (mapBg[i][j] == 14) {
                        g.setColor(0x7A6E56);
                        g.fillRect(j * 18 - mapOffsetX, i * 18 - mapOffsetY, 36, 36);
                    } else {
                        // Values 15 and 16 land here and select imgSprites 10 and 11, the last two
                        // of the 12 slots.
                        g.drawImage(imgSprites[mapBg[i][j] - 5], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                    }
                }
            }
        }

        for (int i = 0; i < totalRows; i++) {
            clipToScreen(g);
            for (int j = 0; j < totalCols; j++) {
                // Front tiles are painted one row at a time, interleaved with missiles and actors,
                // so an object in a lower row covers tall tiles from the rows above.
                if (mapFront[i][j] != 0 && j * 18 - mapOffsetX > -36 && j * 18 - mapOffsetX < 128 && i * 18 - mapOffsetY > -18 && i * 18 - mapOffsetY < 180) {
                    try {
                        if (mapFront[i][j] == 1 || mapFront[i][j] == 2) {
                            g.drawImage(frameImages2[mapFront[i][j]], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 3) {
                            menu.drawSprite(g, frameImages2[2], j * 18 - mapOffsetX, i * 18 - mapOffsetY);
                        } else if (mapFront[i][j] == 4) {
                            g.drawImage(frameImages2[3], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 5) {
                            menu.drawSprite(g, frameImages2[3], j * 18 - mapOffsetX, i * 18 - mapOffsetY);
                        } else if (mapFront[i][j] == 6) {
                            g.drawImage(frameImages2[4], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 7) {
                            g.drawImage(frameImages2[5], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 8) {
                            g.drawImage(frameImages2[6], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 9) {
                            menu.drawSprite(g, frameImages2[6], j * 18 - mapOffsetX, i * 18 - mapOffsetY);
                        } else if (mapFront[i][j] == 12) {
                            // Tall front tiles are drawn above their anchor cell: 12 and 15 one
                            // cell up, 14 two cells up and 9 pixels left, 22 and 23 half a cell
                            // up.
                            g.drawImage(frameImages2[9], j * 18 - mapOffsetX, i * 18 - 18 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 14) {
                            g.drawImage(frameImages2[11], j * 18 - 9 - mapOffsetX, i * 18 - 36 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 15) {
                            g.drawImage(frameImages2[12], j * 18 - mapOffsetX, i * 18 - 18 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 22) {
                            g.drawImage(frameImages2[22], j * 18 - mapOffsetX, i * 18 - 9 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 23) {
                            g.drawImage(frameImages2[23], j * 18 - mapOffsetX, i * 18 - 9 - mapOffsetY, 0);
                        } else if (mapFront[i][j] == 16) {
                            g.drawImage(frameImages2[mapFront[i][j] - 3], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                            // The hero image under type 16 is skipped on stage 7 and, on stage 3,
                            // in rows 0 to 4. dropCounter % 3 bobs it up by 0 to 2 pixels.
                            if (stage != 7 && (stage != 3 || i >= 5)) {
                                clipToScreen(g);
                                g.drawImage(imgHero, j * 18 + 4 - mapOffsetX, i * 18 + 22 - dropCounter % 3 - mapOffsetY, 0);
                            }
                        } else if (mapFront[i][j] >= 10 && mapFront[i][j] <= 15) {
                            g.drawImage(frameImages2[mapFront[i][j] - 3], j * 18 - mapOffsetX, i * 18 - mapOffsetY, 0);
                        }
                    } catch (Exception e1) {
                        System.out.println("  mapFront[i][j]: " + mapFront[i][j]);
                    }
                }
            }
            paintRowAboveLimit(g, i);
            drawMissiles(g, i);
            if (isBossRegion) {
                drawPlayer(g, (byte) i);
            }
            if (bossMap) {
                drawProjectiles(g, i);
            }
            // The player is drawn in the row its y position falls into
            if (playerWorldY >= i * 18 && playerWorldY < (i + 1) * 18) {
                paintPlayer(g);
            }
            paintRowBelowLimit(g, i);

        }

    }

    // Scrolls the camera towards keeping the given pixel position at (52, 76) on screen;
    // returns true once the camera has settled.
    public boolean scrollCamera(int row, int col) {

        if (mapOffsetX == col - 52 && mapOffsetY == row - 76) {
            System.out.println("return 1  " + mapOffsetX + "   " + mapOffsetY);

            return true;

        }
        // When the target lies beyond a map edge and the camera already rests on that edge, the
        // camera cannot get closer, so it counts as settled.
        if (col - 52 <= 0 && mapOffsetX == 0
                && (mapOffsetY == 0 && row - 76 <= 0 || mapOffsetY == row - 76 || mapOffsetY == totalRows * cellHeight - screenHeight)) {
            return true;
        }
        if (col - 52 >= totalCols * cellWidth - screenWidth && mapOffsetX == totalCols * cellWidth - screenWidth
                && (mapOffsetY == 0 || mapOffsetY == row - 76
                        || mapOffsetY == totalRows * cellHeight - screenHeight && row - 76 >= totalRows * cellHeight - screenHeight)) {
            return true;
        }
        if (row - 76 <= 0 && mapOffsetY == 0
                && (mapOffsetX == 0 && col - 52 <= 0 || mapOffsetX == col - 52 || mapOffsetX == totalCols * cellWidth - screenWidth)) {
            return true;
        }
        if (row - 76 >= totalRows * cellHeight - screenHeight && mapOffsetY == totalRows * cellHeight - screenHeight
                && (mapOffsetX == 0 || mapOffsetX == col - 52 || mapOffsetX == totalCols * cellWidth - screenWidth)) {
            return true;
        }
        // Vertical done while horizontal is at or past its limit: pin X to the limit and finish.
        if (mapOffsetY < totalRows * 18 - 160 && (mapOffsetX >= totalCols * 18 - 128 || mapOffsetX == col - 52) && mapOffsetY == row - 76) {
            mapOffsetX = (short) (totalCols * 18 - 128);
            return true;
        }

        // The camera moves 4 pixels per call and snaps once within 4 of the target.
        if (mapOffsetX < col - 52 && mapOffsetX < totalCols * 18 - 128) {
            if (col - 52 - mapOffsetX < 4) {
                mapOffsetX = (short) (col - 52);

            } else {
                mapOffsetX += 4;

                if (mapOffsetX >= totalCols * cellWidth - 128) {
                    mapOffsetX = (short) (totalCols * cellWidth - 128);
                }
            }

        } else if (mapOffsetX > col - 52) {
            if (mapOffsetX - (col - 52) < 4) {

                mapOffsetX = (short) (col - 52);

            } else if (mapOffsetX > 4) {
                mapOffsetX -= 4;
            } else {
                mapOffsetX = 0;
            }

            if (mapOffsetX < 4) {
                mapOffsetX = 0;
            }

        }

        // Within 6 pixels the camera jumps straight to the target, so it never oscillates around
        // it.
        if (Math.abs(col - 52 - mapOffsetX) <= 6) {
            mapOffsetX = (short) (col - 52);
        }

        if (mapOffsetY < row - 76 && mapOffsetY < totalRows * 18 - 160) {
            if (row - 76 - mapOffsetY < 4) {
                mapOffsetY = (short) (row - 76);

            } else {
                mapOffsetY += 4;
            }

            if (mapOffsetY >= totalRows * 18 - 160) {
                mapOffsetY = (short) (totalRows * 18 - 160);
            }

        } else if (mapOffsetY >= 4 && mapOffsetY > row - 76) {
            if (mapOffsetY - (row - 76) < 4) {

                mapOffsetY = (short) (row - 76);

            } else {
                mapOffsetY -= 4;
            }

            if (mapOffsetY < 4) {
                mapOffsetY = 0;
            }

        }

        if (Math.abs(row - 76 - mapOffsetY) <= 6) {
            mapOffsetY = (short) (row - 76);
        }

        if (mapOffsetX < 0) {
            mapOffsetX = 0;
        }

        if (mapOffsetY < 0) {
            mapOffsetY = 0;
        }

        return false;

    }

    // Steps the player 4 pixels towards the given cell, horizontally first when
    // horizontalFirst is set; returns true once the cell is reached.
    public boolean moveToCell(byte row, byte col, boolean horizontalFirst, boolean update) {
        if (update) {
            updateScene();
        }
        if (Math.abs(playerWorldX - col * cellWidth) < 4) {
            playerWorldX = (short) (col * cellWidth);
        }
        if (Math.abs(playerWorldY - row * cellHeight) < 4) {
            playerWorldY = (short) (row * cellHeight);
        }
        if (playerWorldX == 18 * col && playerWorldY == row * 18) {
            return true;
        }
        playerAnimState = 1;
        // Walking frames cycle 1..4. Facing uses the missile directions: 1 up, 2 down, 3 left, 4
        // right.
        playerFrame++;
        if (playerFrame > 4) {
            playerFrame = 1;
        }
        if (horizontalFirst) {
            if (playerWorldX < col * 18) {
                playerWorldX += 4;
                playerFacing = 4;
            } else if (playerWorldX > col * 18) {
                playerWorldX -= 4;
                playerFacing = 3;
            }
            // Once the first axis is aligned, the second moves in the same call. True is returned
            // only on the call where that second-axis step arrives, or on a later call when both
            // already match.
            if (playerWorldX == col * 18) {
                if (playerWorldY > row * 18) {
                    playerWorldY -= 4;
                    playerFacing = 1;
                    if (playerWorldY == row * 18) {
                        return true;
                    }
                } else if (playerWorldY < row * 18) {
                    playerWorldY += 4;
                    playerFacing = 2;
                    if (playerWorldY == row * 18) {
                        return true;
                    }
                }
            }
        } else if (playerWorldY < row * 18) {
            playerWorldY += 4;
            playerFacing = 2;
        } else if (playerWorldY > row * 18) {
            playerWorldY -= 4;
            playerFacing = 1;
        } else if (playerWorldY == row * 18) {
            if (playerWorldX > col * 18) {
                playerWorldX -= 4;
                playerFacing = 3;
                if (playerWorldX == col * 18) {
                    return true;
                }
            } else if (playerWorldX < col * 18) {
                playerWorldX += 4;
                playerFacing = 4;
                if (playerWorldX == col * 18) {
                    return true;
                }
            }
        }
        return false;
    }

    public void drawBox(Graphics g, int x, int y, int w, int h, boolean small) {

        clipToScreen(g);

        g.setColor(4469504);
        g.drawRect(x, y, w, h);
        g.setColor(13417352);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(7426071);
        // The inner line at +2 is drawn after the fill because the fill's right and bottom edge
        // lies on that line.
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
        g.setColor(4469504);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);

    }

    public void drawNumber(Graphics g, int value, int x, int y) {
        // Digits are 5x7 glyphs at source x 5*d, drawn right to left from x, up to five digits
        // with no leading zeros; 0 still draws one "0".
        menu.drawRegion(g, digitFont, x, y, 5, 7, 5 * (value % 10), 0);
        if (value / 10 > 0) {
            menu.drawRegion(g, digitFont, x - 5, y, 5, 7, 5 * ((value / 10) % 10), 0);
        }

        if (value / 100 > 0) {
            menu.drawRegion(g, digitFont, x - 10, y, 5, 7, 5 * ((value / 100) % 10), 0);
        }

        if (value / 1000 > 0) {
            menu.drawRegion(g, digitFont, x - 15, y, 5, 7, 5 * ((value / 1000) % 10), 0);
        }

        if (value / 10000 > 0) {
            menu.drawRegion(g, digitFont, x - 20, y, 5, 7, 5 * ((value / 10000) % 10), 0);
        }

    }

    public void drawCounter(Graphics g, int value, int x, int y) {

        // At least two digits, zero padded: 7 shows "07", 123 shows "123". Above 999 only the last
        // three digits appear.
        if (value < 100) {
            menu.drawRegion(g, digitFont, x, y, 5, 7, 5 * ((value / 10) % 10), 0);
            menu.drawRegion(g, digitFont, x + 5, y, 5, 7, 5 * (value % 10), 0);
        } else {
            menu.drawRegion(g, digitFont, x, y, 5, 7, 5 * ((value / 100) % 10), 0);
            menu.drawRegion(g, digitFont, x + 5, y, 5, 7, 5 * ((value / 10) % 10), 0);
            menu.drawRegion(g, digitFont, x + 10, y, 5, 7, 5 * (value % 10), 0);

        }

    }

}
