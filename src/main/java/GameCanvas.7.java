import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas holding the player's shot, the list of projectiles, parallel enemy arrays and the shop
 * menu state.
 */
public class GameCanvas extends Canvas {

    protected byte mode2 = -1;
    GameHost game2;
    CollisionGrid menu;

    byte heroAction = 0;     //0=无，1=购物菜单选择买卖，2=买卖详情，
    byte cursorIndex = 0;    //菜单选中指向
    byte detailMode = 0;    //0=无，1=买物品，2=卖物品

    byte enemyCount = 0;

    /**
     * Parallel per-enemy arrays indexed 0..enemyCount-1.
     */
    short[] enemyX = new short[maxItems];
    short[] enemyY = new short[maxItems];
    byte[] enemyState = new byte[maxItems];
    byte[] dir = new byte[maxItems];
    short[] enemyHealth = new short[maxItems];           // 怪物当前血量
    byte[] enemyTimer = new byte[maxItems];              // 怪物动画计数器

    byte cellSize = 16;

    boolean isPaused = false;

    byte[] flashTimers = new byte[50];
    boolean finished = false;

    private int streamPos;

    Image[] frameImages = new Image[4]; // 方向帧
    Image imgBullet;

    static int cameraX;
    static int cameraY;     // 摄像机坐标

    byte phase = 0;
    byte stepCounter;

    public CollisionBox[] colliders = new CollisionBox[40];
    public byte colliderCount = 0;
    Vector effects = new Vector();
    boolean hitLanded = false;
    boolean bossFight = false;
    byte aimDirection;                       // 飞行方向 1上 2下 3左 4右
    short playerX;                         // X 坐标
    short playerY;                          // Y 坐标
    public short playerX2;
    public short health = 100;
    public short baseAttack = 50;
    int score = 0;
    byte attackBonus = 10;
    /**
     * Score thresholds indexed by the current level. 32760 still fits in a short.
     */
    short[] expTable = {
            0, 300, 800, 1800, 3000, 4550, 7000,
            10000, 13500, 18500, 24000, 32760
    };//经验升级表

    short[] defenseTable = {
            0, 50, 62, 80, 98, 121, 145, 174, 205, 235, 268, 305, 350
    };//升级表

    short baseHp;                            // 角色 基础hp
    public byte animFrame2 = 0;

    int bossBar = 100;                          // 金钱
    public byte actionState = 0;
    public byte facing = 2;                           // 角色朝向：1上 2下 3左 4右
    byte level = 1;

    Vector itemList = new Vector();

    byte itemCount = 18;                     //物品总数18
    /**
     * Sized itemCount+1 so item ids 1–18 index directly and slot 0 stays unused.
     */
    Item[] itemTable = new Item[itemCount + 1];
    byte[] inventorySlots; // 商店出售的物品 id
    byte scrollOffset = 0; // 列表滚动偏移量
    byte selectedItem2; // 当前选中的物品 id
    byte blinkTicks = 0;

    byte comboCount = 0; // 上键状态 1=按下
    byte dashCount = 0; // 下键状态 1=按下
    byte confirmKey = 0; // 确认键状态 1=按下
    byte actionKey = 0; // 行动键状态

    byte cancelKey = 0; // 取消键状态

    byte mapId = 1;
    protected boolean gameLost = false;
    protected boolean isInitialized = false;
    /**
     * These are MIDP constants: FACE_MONOSPACE (32), STYLE_BOLD (1) and SIZE_SMALL (8).
     */
    Font font = Font.getFont(32, 1, 8); // 等宽 粗体 小号
    byte fontHeight = (byte) font.getHeight();

    /**
     * Tests the player's single shot, whose position is playerX/playerY while hitLanded is true.
     * It returns true on the first enemy or collider hit and clears hitLanded. Enemies are checked
     * before colliders, so an enemy hit takes precedence.
     */
    public boolean hitTarget() {

        // 向上（上方向）
        if (aimDirection == 1) {
            for (byte i = 0; i < enemyCount; i++) {
                // Up and down shots skip enemies in states 3, 2 and 9. Left and right shots skip
                // only states 3 and 2.
                if (enemyState[i] == 3 || enemyState[i] == 2 || (enemyState[i] == 9))
                    continue;

                // A cheap 54-pixel distance check runs before the exact rectangle test.
                if (Math.abs(playerX - enemyX[i]) <= 54 && Math.abs(playerY - enemyY[i]) <= 54) {
                    if (menu.intersects(playerX + 2, playerY + 11, 8, 1, enemyX[i] + 1, enemyY[i] + 10, 14, 8)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        hitLanded = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
            // 向下（下方向）
        else if (aimDirection == 2) {
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyState[i] == 3 || enemyState[i] == 2 || (enemyState[i] == 9))
                    continue;

                if (Math.abs(playerX - enemyX[i]) <= 54 && Math.abs(playerY - enemyY[i]) <= 54) {
                    if (menu.intersects(playerX + 2, playerY + 20, 8, 1, enemyX[i] + 1, enemyY[i] + 10, 14, 8)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        hitLanded = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
            // 向左（左方向）
        else if (aimDirection == 3) {
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyState[i] == 3 || enemyState[i] == 2)
                    continue;

                if (Math.abs(playerX - enemyX[i]) <= 54 && Math.abs(playerY - enemyY[i]) <= 54) {
                    if (menu.intersects(playerX + 1, playerY + 7, 1, 1, enemyX[i] + 1, enemyY[i], 14, 16)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        hitLanded = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
            // 向右（右方向）
        else if (aimDirection == 4) {
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyState[i] == 3 || enemyState[i] == 2)
                    continue;

                if (Math.abs(playerX - enemyX[i]) <= 54 && Math.abs(playerY - enemyY[i]) <= 54) {
                    if (menu.intersects(playerX + 22, playerY + 7, 1, 1, enemyX[i] + 1, enemyY[i], 14, 16)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        hitLanded = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
        for (byte i = 0; i < colliderCount; i++) {
            // Only colliders within 30 pixels on both axes are tested. Up and down share one probe
            // rectangle.
            if (Math.abs(colliders[i].x - playerX) <= 30 && Math.abs(colliders[i].y - playerY) <= 30) {
                // 向上或向下
                if (aimDirection == 1 || aimDirection == 2) {
                    if (menu.intersects(playerX + 2, playerY + 11, 8, 1, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        hitLanded = false;
                        return true;
                    }
                }
                // 向左（左方向）
                else if (aimDirection == 3) {
                    if (menu.intersects(playerX + 1, playerY + 7, 1, 1, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        hitLanded = false;
                        return true;
                    }
                }
                // 向右（右方向）
                else if (aimDirection == 4) {
                    if (menu.intersects(playerX + 22, playerY + 7, 1, 1, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        hitLanded = false;
                        return true;
                    }
                }
            }
        }
        return false; // 未命中
    }

    /**
     * Collision is tested at the current position before the off-screen check and before the move.
     * A shot therefore hits where it stands and then advances 7 pixels per call. Only one branch
     * runs per call, so an airborne player shot pauses updateItems.
     */
    public void updateProjectile() {
        if (hitLanded) {
            if (hitTarget())
                return;

            // 子弹飞出可见区域（略超过屏幕）则回收
            if (playerX - cameraX < -20 || playerX - cameraX > 128 || playerY - cameraY < -20 || playerY - cameraY > 128) {
                hitLanded = false;
                return;
            }

            // 沿方向飞行
            if (aimDirection == 1) playerY -= 7;
            else if (aimDirection == 2) playerY += 7;
            else if (aimDirection == 3) playerX -= 7;
            else if (aimDirection == 4) playerX += 7;

        } else if (bossFight) {
            updateItems();
        }
    }

    /**
     * 更新投射物：生成、碰撞与移动
     */
    public void updateItems() {
        // Any exception ends this tick's update and is only printed. Projectiles keep their state
        // for the next call.
        try {
            if (effects.isEmpty())
                bossFight = false;
            else {
                if (animFrame2 == 6 && actionState == 8) {
                    // Spawns a pair of shots taken from the element at index 1, so effects must
                    // hold at least two entries here; with fewer, elementAt throws and the catch
                    // below abandons the rest of this tick.
                    Projectile bosses = (Projectile) effects.elementAt(1);
                    if (facing == 1) {
                        effects.addElement(new Projectile(bosses.posX - 17, bosses.posY + 3, (byte) 1, true));
                        effects.addElement(new Projectile(bosses.posX + 17, bosses.posY + 3, (byte) 1, true));
                    } else if (facing == 2) {
                        effects.addElement(new Projectile(bosses.posX - 17, bosses.posY - 7, (byte) 2, true));
                        effects.addElement(new Projectile(bosses.posX + 17, bosses.posY - 7, (byte) 2, true));
                    } else if (facing == 3) {
                        effects.addElement(new Projectile(bosses.posX + 5, bosses.posY - 15, (byte) 3, true));
                        effects.addElement(new Projectile(bosses.posX + 5, bosses.posY + 13, (byte) 3, true));
                    } else if (facing == 4) {
                        effects.addElement(new Projectile(bosses.posX - 4, bosses.posY - 15, (byte) 4, true));
                        effects.addElement(new Projectile(bosses.posX - 4, bosses.posY + 13, (byte) 4, true));
                    }
                }
                for (int i = 0; i < effects.size(); i++) {
                    Projectile items = (Projectile) effects.elementAt(i);
                    if (items.posX - cameraX < -20 || items.posX - cameraX > 128 || items.posY - cameraY < -20 || items.posY - cameraY > 128) {
                        items.active = false;
                        // Removing at i shifts the next element into slot i, and the loop then
                        // moves past it, so that element is not visited until the next call. The
                        // same applies at the other two removals.
                        effects.removeElementAt(i);
                    } else if (items.active) {
                        // 检查投射物是否命中敌人
                        byte j = 0;
                        // Each projectile stops at the first enemy it hits. It deals
                        // 50/100/120/150 by level band, and an enemy already in state 9 is not hit
                        // again.
                        for (; j < enemyCount; j++) {
                            if (enemyState[j] == 3 || enemyState[j] == 2 || (enemyState[j] == 9))
                                continue;
                            if (menu.intersects(items.posX + 5, items.posY + 5, 1, 1, enemyX[j] + 1, enemyY[j], 14, 16)) {
                                enemyState[j] = 9;
                                enemyTimer[j] = 0;
                                if (level >= 1 && level <= 2) enemyHealth[j] -= 50;
                                else if (level >= 3 && level <= 6) enemyHealth[j] -= 100;
                                else if (level >= 7 && level <= 10) enemyHealth[j] -= 120;
                                else if (level >= 11 && level <= 12) enemyHealth[j] -= 150;
                                items.active = false;
                                effects.removeElementAt(i);
                                break;
                            }
                        }
                        // Projectiles that survive both enemy and collider checks move 6 pixels
                        // per call in their direction.
                        if (items.active) {
                            for (j = 0; j < colliderCount; j++) {
                                if (Math.abs(colliders[j].x - items.posX) <= 30 && Math.abs(colliders[j].y - items.posY) <= 30) {
                                    if (menu.intersects(items.posX + 5, items.posY + 5, 1, 1, colliders[j].x, colliders[j].y, colliders[j].width, colliders[j].height)) {
                                        items.active = false;
                                        effects.removeElementAt(i);
                                        break;
                                    }
                                }
                            }
                            if (!items.active)
                                continue;
                            if (items.direction == 1)
                                items.posY -= 6;
                            else if (items.direction == 2)
                                items.posY += 6;
                            else if (items.direction == 3)
                                items.posX -= 6;
                            else if (items.direction == 4)
                                items.posX += 6;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 按行渲染投射物
     */
    public void drawProjectiles(Graphics graphics, int row) {
        clipToScreen(graphics);
        if (!effects.isEmpty()) {
            for (int i = 0; i < effects.size(); i++) {
                Projectile items = (Projectile) effects.elementAt(i);
                // Projectiles are drawn row by row (18-pixel bands of posY) so they interleave
                // with the row-ordered map drawing. For example, posY 40 belongs to row 2.
                int itemRow = items.posY / 18;
                if (itemRow == row && items.active)
                    menu.drawClip(graphics,imgBullet, items.posX, items.posY, 11, 11, ((items.direction - 1) % 2) * 11, (items.direction / 3) * 11);
            }
        }
    }

    /**
     * 按行绘制当前方向的图像
     */

    public void drawPlayer(Graphics graphics, byte row) {
        // The same 18-pixel row banding as the projectiles applies here.
        int playerRow = playerY / 18;
        if (playerRow == row) {
            clipToScreen(graphics);
            // aimDirection must be 1–4, because it indexes frameImages from 0.
            graphics.drawImage(frameImages[aimDirection - 1], playerX - cameraX, playerY - cameraY, 0);
        }
    }


    /**
     * 选择菜单
     */
    public void handleMenuInput() {

        // Cancel is checked before everything else and leaves the menu by resetting phase.
        if (cancelKey == 1) {
            phase = 0;
            return;
        }
        if (heroAction == 1) {
            if (comboCount == 1 || dashCount == 1) {
                // Up or down toggles between buy and sell: 1 becomes 2, 2 becomes 1, and 0 becomes
                // 1.
                detailMode = (byte) ((detailMode % 2) + 1);
                return;
            }

            if (confirmKey == 1 || actionKey == 1) {
                // The early return keeps the same key press from also acting inside the detail
                // list.
                heroAction = 2;
                return;
            }
        }
        if (heroAction == 2) {
            if (detailMode == 1) {
                if (comboCount == 1) {
                    // Up on the top row scrolls the window instead of moving the cursor. The
                    // cursor stays within 1..4.
                    if (cursorIndex == 1 && scrollOffset > 0) scrollOffset--;
                    else cursorIndex--;
                    if (cursorIndex < 1)
                        cursorIndex = 1;
                } else if (dashCount == 1) {
                    // Down on row 4 scrolls only while more entries remain below the four visible
                    // rows.
                    if (cursorIndex == 4 && scrollOffset + 4 < inventorySlots.length)
                        scrollOffset++;
                    else cursorIndex++;
                    if (cursorIndex > Math.min(inventorySlots.length, 4))
                        cursorIndex = (byte) Math.min(inventorySlots.length, 4);
                }
                // The list position is cursorIndex+scrollOffset-1. For example, cursor 3 with
                // offset 2 selects inventorySlots[4]. inventorySlots must not be empty, because
                // the cursor would then clamp to 0 and the index would become -1.
                selectedItem2 = inventorySlots[cursorIndex + scrollOffset - 1];

                // selectedItem2 of 0 means nothing is selected. The purchase costs
                // buyBase*priceScale of money (bossBar).
                if (confirmKey == 1 && selectedItem2 > 0 && bossBar >= Item.buyBase[selectedItem2] * Item.priceScale) {
                    bossBar -= Item.buyBase[selectedItem2] * Item.priceScale;
                    itemTable[selectedItem2].count++;
                    refreshItemList();
                }
            } else if (detailMode == 2) {
                if (comboCount == 1) {
                    if (cursorIndex == 1 && scrollOffset > 0) scrollOffset--;
                    else cursorIndex--;
                    if (cursorIndex < 1)
                        cursorIndex = 1;
                } else if (dashCount == 1) {
                    // An empty sell list ignores the down key.
                    if (itemList.size() == 0)
                        return;
                    if (cursorIndex == 4 && scrollOffset + 4 < itemList.size())
                        scrollOffset++;
                    else cursorIndex++;
                    if (cursorIndex > Math.min(itemList.size(), 4))
                        cursorIndex = (byte) Math.min(itemList.size(), 4);
                }
                // A cursor past the end of the list leaves nothing selected (0).
                if (cursorIndex + scrollOffset <= itemList.size())
                    selectedItem2 = ((Item) itemList.elementAt(cursorIndex + scrollOffset - 1)).itemId;
                else selectedItem2 = 0;
                if (confirmKey == 1 && selectedItem2 > 0) {
                    // Selling pays buyBase without priceScale, while buying costs
                    // buyBase*priceScale.
                    bossBar += Item.buyBase[selectedItem2];
                    itemTable[selectedItem2].count--;
                    refreshItemList();
                    // Selling can shrink itemList. The scroll offset and cursor are pulled back so
                    // cursorIndex+scrollOffset still points inside the list.
                    if (cursorIndex + scrollOffset > itemList.size())
                        if (scrollOffset > 0)
                            scrollOffset--;
                    if (itemList.size() < 4 + scrollOffset)
                        if (scrollOffset > 0)
                            scrollOffset--;

                    if (cursorIndex > itemList.size()) {
                        if (cursorIndex > 1) {
                            cursorIndex--;
                        }
                    }
                }
            }

        }
    }


    public void playMusic()//播放音乐
    {
        // Any mode2 other than 1 plays the same track whatever mapId is.
        if (mode2 != 1 ) {
            game2.music.file = "tou.mid";
        } else if (mapId == 5) {
            game2.music.file = "mojiao.mid";
        } else if (mapId == 7) {
            game2.music.file = "home.mid";
        } else game2.music.file = "normol.mid";
        game2.music.control(3);
        game2.music.control(0);
    }


    public void drawShop(Graphics graphics) {

        if (heroAction == 1) {

            drawBox(graphics, 36, 103, 58, 50, false);
            if (detailMode == 1) drawOutlinedText(graphics, "买东西", 43, 111, 0x271F1F, 0xFAEC06);
            else drawOutlinedText(graphics, "买东西", 43, 111, 0x271F1F, 0xFFFFFF);
            if (detailMode == 2) drawOutlinedText(graphics, "卖东西", 43, 132, 0x271F1F, 0xFAEC06);
            else drawOutlinedText(graphics, "卖东西", 43, 132, 0x271F1F, 0xFFFFFF);
        } else if (heroAction == 2) {
            int x0=0, y0=0;
            drawBox(graphics, 0, 0, 127, 159, false);
            clipToScreen(graphics);
            drawOutlinedText(graphics, "返回", 128 - font.stringWidth("返回") - 2, 160 - fontHeight - 2, 0, 0xF7FBD6);
            if (detailMode == 1) {
                graphics.setColor(16777215);
                graphics.drawString("现有：", x0 + 10, y0 + 100, graphics.TOP | graphics.LEFT);

                graphics.drawString("金钱：", x0 + 10, y0 + 117, graphics.TOP | graphics.LEFT);
                // Ids outside 1..itemCount are not read from itemTable.
                if (selectedItem2 > 0 && selectedItem2 <= itemCount) drawNumber(graphics, itemTable[selectedItem2].count, x0 + 59, y0 + 103);
                drawNumber(graphics, bossBar, x0 + 59, y0 + 120);//59，120
                if (selectedItem2 > 0 && selectedItem2 <= itemCount) if (bossBar >= itemTable[selectedItem2].price * Item.priceScale)
                    drawOutlinedText(graphics, "买入", x0 + 2, y0 + 160 - fontHeight - 2, 0, 16251862);

                // Row 1 is always drawn, so inventorySlots needs at least scrollOffset+1 entries.
                // Rows 2–4 are drawn only when their index exists. Rows are 23 pixels apart.
                if (cursorIndex == 1) {
                    menu.drawText(graphics, "" + Item.stock[inventorySlots[0 + scrollOffset]], x0 + 10, y0 + 6, 0xF7F404);//黄色字
                } else menu.drawText(graphics, "" + Item.stock[inventorySlots[0 + scrollOffset]], x0 + 10, y0 + 6, 0xE7E7E7);//灰色字

                drawNumber(graphics, Item.buyBase[inventorySlots[0 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 9);
                if (scrollOffset+1 < inventorySlots.length) {
                    if (cursorIndex == 2) menu.drawText(graphics, "" + Item.stock[inventorySlots[1 + scrollOffset]], x0 + 10, y0 + 29, 0xF7F404);//黄色字
                    else
                        menu.drawText(graphics, "" + Item.stock[inventorySlots[1 + scrollOffset]], x0 + 10, y0 + 29, 0xE7E7E7);//灰色字
                 drawNumber(graphics, Item.buyBase[inventorySlots[1 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 32);
                }
                if (scrollOffset+2 < inventorySlots.length) {
                    if (cursorIndex == 3) menu.drawText(graphics, "" + Item.stock[inventorySlots[2 + scrollOffset]], x0 + 10, y0 + 52, 0xF7F404);//黄色字
                    else
                        menu.drawText(graphics, "" + Item.stock[inventorySlots[2 + scrollOffset]], x0 + 10, y0 + 52, 0xE7E7E7);//灰色字
                    drawNumber(graphics, Item.buyBase[inventorySlots[2 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 55);
                }
                if (scrollOffset+3 < inventorySlots.length) {
                    if (cursorIndex == 4) menu.drawText(graphics, "" + Item.stock[inventorySlots[3 + scrollOffset]], x0 + 10, y0 + 75, 0xF7F404);//黄色字
                    else
                        menu.drawText(graphics, "" + Item.stock[inventorySlots[3 + scrollOffset]], x0 + 10, y0 + 75, 0xE7E7E7);//灰色字
                    drawNumber(graphics, Item.buyBase[inventorySlots[3 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 78);
                }

                /////////////////////////////////////////////////////////特殊状态
                clipToScreen(graphics);
                graphics.setColor(0x00FF00);
                // 根据物品 id 显示效果
                if (selectedItem2 >= 1 && selectedItem2 <= 6) {
                    graphics.drawString("攻 + " + Item.effectValue[selectedItem2], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                } else if (selectedItem2 == 7 || selectedItem2 == 9) {
                    graphics.drawString("HP + " + Item.effectValue[selectedItem2], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                } else if (selectedItem2 == 8 || selectedItem2 == 10) {
                    graphics.drawString("MP + " + Item.effectValue[selectedItem2], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                } else if (selectedItem2 >= 11 && selectedItem2 <= 18) {
                    graphics.drawString("防 + " + Item.effectValue[selectedItem2], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                }
            } else if (detailMode == 2) {
                graphics.setColor(16777215);
                graphics.drawString("现有：", x0 + 10, y0 + 100, graphics.TOP | graphics.LEFT);
                graphics.drawString("金钱：", x0 + 10, y0 + 117, graphics.TOP | graphics.LEFT);
                if (selectedItem2 > 0 && selectedItem2 <= itemCount) drawNumber(graphics, itemTable[selectedItem2].count, x0 + 59, y0 + 103);
                drawNumber(graphics, bossBar, x0 + 59, y0 + 120);
                if (selectedItem2 > 0)
                    drawOutlinedText(graphics, "卖出", x0 + 2, y0 + 160-fontHeight-2, 0, 16251862);
                if (!itemList.isEmpty()) {
                    for (int i = 0; i < Math.min(itemList.size(), 4); i++) {
                        // A row that fails to draw is printed and skipped, so the rest of the list
                        // still draws.
                        try {
                            if ((i + 1) == cursorIndex)
                                menu.drawText(graphics, "" + ((Item) itemList.elementAt(i + scrollOffset)).name, x0 + 10, y0 + 6 + i * 23, 0xF7F404);//黄色字
                            else
                                menu.drawText(graphics, "" + ((Item) itemList.elementAt(i + scrollOffset)).name, x0 + 10, y0 + 6 + i * 23, 0xE7E7E7);//灰色字
                            drawNumber(graphics, ((Item) itemList.elementAt(i + scrollOffset)).price, x0 + 100, y0 + 9 + i * 23);
                        } catch (Exception ex) {
                            System.out.println(" " + (i + scrollOffset) + "  " + itemList.size());
                        }

                    }
                }
            }
        } 
    }//商店菜单


    public void onEnemyDefeated() {
        // The checked enemy is always the one at enemyCount-2, so enemyCount must be at least 2.
        // This only fires while no player shot is in flight (hitLanded false).
        if (((mapId == 1 && enemyHealth[enemyCount - 2] <= 790) ||
                (mapId == 6 && enemyHealth[enemyCount - 2] <= 100)) && !hitLanded) {
            finished = false;
            hitLanded = false;
            score += 150;
            if (level < 12) {
                // expTable[level] is the score needed to leave the current level. For example,
                // level 1 needs 300. Only one level is gained per call, even if score passes
                // several thresholds.
                if (score >= expTable[level]) {
                    if (level < expTable.length) level++;
                    updateState();
                    // Health is refilled from baseHp after updateState has run.
                    health = baseHp;
                    // defenseTable has 13 entries, so level 12 still indexes inside it.
                    baseAttack = defenseTable[level];
                }
            }
            if (mapId == 1) {
                flashTimers[2] = (byte) 90;
            } else if (mapId == 6) {
                flashTimers[5] = (byte) 90;
            }
            phase = 3;
            stepCounter = 0;
            actionState = 0;
            enemyState[enemyCount - 2] = 0;
            // Turns the player and the enemy to face each other. A player left of the enemy faces
            // right (4) and the enemy faces left (3).
            if (playerX2 < enemyX[enemyCount - 2]) {
                facing = 4;
                dir[enemyCount - 2] = 3;
            } else {
                facing = 3;
                dir[enemyCount - 2] = 4;
            }

        }
    }

}
