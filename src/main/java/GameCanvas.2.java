import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas {

    // 基础字段声明
    short screenWidth = 128;
    short screenHeight = 160;
    /**
     * One entry per save slot, set to 1 when that slot has a record. paint uses it to pick the
     * overwrite label when saving and to show the confirm label when loading only on a used slot.
     */
    byte[] scratchBytes = new byte[3];
    protected byte sceneCode = 0;
    protected byte subState = 0;
    GameHost game2;
    CollisionGrid menu;
    byte saveSlot = 0;
    byte heroAction = 0;
    byte enemyCount = 0;
    short[] enemyX = new short[maxItems];
    short[] enemyY = new short[maxItems];
    byte[] entityType = new byte[maxItems];
    byte[] enemyState = new byte[maxItems];
    byte[] dir = new byte[maxItems];
    short[] enemyHealth = new short[maxItems];
    byte cellSize = 16;
    byte[] flags = new byte[50];
    boolean finished = false;
    boolean hasDrop = false;
    byte selectedItem = 0;
    byte pendingState = 0;
    private short[] resourceSizes;
    Image imgMonternet;
    Image cacheImage;
    Image arrowImage;
    Image imgXinreli;
    Image footerImage;
    Image helpImage;
    Image digitFont;
    Image glowImage;
    byte phase = 0;
    byte stepCounter;
    byte energy = 0;
    short[] bonusX = new short[2];
    short[] bonusY = new short[2];
    byte[] extraData;
    public short playerX2;
    public short playerY2;
    public short health = 100;
    public short baseAttack = 50;
    int score = 0;
    boolean canAttack = true;
    byte attackBonus = 10;
    byte defenseBonus = 0;
    /**
     * The top value 32760 stays under the short limit of 32767.
     */
    short[] expTable = new short[]{0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760};
    public byte animFrame2 = 0;
    int bossBar = 100;
    public byte facing = 2;
    byte level = 1;
    byte bonusState = 0;
    byte helmetSlot = 0;
    byte armorSlot = 0;
    byte actionType;
    Item[] itemTable = new Item[itemCount + 1];
    byte downHeld = 0;
    byte attackFlag = 0;
    byte actionFlag = 0;
    byte keyDown = 0;
    byte blinkTicks = 0;
    byte okHeld = 0;
    byte burnTicks = 0;
    byte digit7Held = 0;
    byte digit9Held = 0;
    byte comboCount = 0;
    byte dashCount = 0;
    byte downPressed = 0;
    byte climbState = 0;
    byte confirmKey = 0;
    byte actionKey = 0;
    byte cancelKey = 0;
    byte digit0Latched = 0;
    byte castTicks = 0;
    byte castReady = 1;
    byte cycle = 0;
    byte ammo = 0;
    byte arrowCount = 0;
    byte bombCount = 0;
    byte shieldState = 0;
    byte reloadTicks = 0;
    byte mapId = 1;
    /**
     * Cached first byte of each slot's record, filled by loadSaveSlots.
     */
    byte[] keyBuffer = new byte[3];
    byte animFrame = 0;
    protected boolean gameLost = false;
    protected boolean keyHeld = false;
    protected boolean needsRedraw = true;
    protected boolean blockInput = false;
    protected boolean exitRequested = false;
    /**
     * Face 32 is monospace, style 1 is bold and size 8 is small. This must stay above fontHeight,
     * which reads it during construction.
     */
    Font font = Font.getFont(32, 1, 8);
    byte fontHeight = (byte) this.font.getHeight();
    boolean debugFlag = false;

    /**
     * Phase 99 hands the whole frame to game2. Otherwise subState 3 keeps the previous frame,
     * subStates 2 and 3 skip scene drawing, and any non-zero subState adds the loading overlay on
     * top.
     */
    public void paint(Graphics g) {
        if (this.phase == 99) {
            this.game2.draw(g);
            return;
        }
        g.setFont(this.font);
        if (this.subState != 3) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.subState != 2 && this.subState != 3) {
            if (this.sceneCode == -3) {
                // Anchor 20 is TOP | LEFT. The upper 55 rows appear only after frame 10; before
                // that only the second clip below reveals part of the image.
                g.setClip(0, (this.screenHeight - this.imgMonternet.getHeight()) / 2, this.screenWidth, 55);
                if (this.animFrame > 10) {
                    g.drawImage(this.imgMonternet, (this.screenWidth - this.imgMonternet.getWidth()) / 2, (this.screenHeight - this.imgMonternet.getHeight()) / 2, 20);
                }
                // The reveal grows 10 pixels wide per frame below the first 55 rows. For example,
                // frame 5 shows a 50-pixel strip.
                g.setClip((this.screenWidth - this.imgMonternet.getWidth()) / 2, ((this.screenHeight - this.imgMonternet.getHeight()) / 2) + 55, this.animFrame * 10, 40);
                g.drawImage(this.imgMonternet, (this.screenWidth - this.imgMonternet.getWidth()) / 2, (this.screenHeight - this.imgMonternet.getHeight()) / 2, 20);
            } else if (this.sceneCode == -2) {
                g.drawImage(this.cacheImage, (this.screenWidth - this.cacheImage.getWidth()) / 2, (this.screenHeight - this.cacheImage.getHeight()) / 2, 20);
            } else if (this.sceneCode == -1) {
                g.setColor(14474460);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
                g.drawImage(this.footerImage, (this.screenWidth - this.footerImage.getWidth()) / 2, this.screenHeight - 20, 20);
                int offsetY = 0;
                int yy = 0;
                // Slides down 14 pixels per frame: frame 0 starts at y -22 and frame 4 reaches 34.
                // From frame 5 on it rests at 31.
                if (this.animFrame < 5) {
                    yy = 34 - ((4 - this.animFrame) * 14);
                } else {
                    yy = 31;
                }
                g.drawImage(this.imgXinreli, (this.screenWidth - this.imgXinreli.getWidth()) / 2, yy, 20);
                int x1 = ((this.screenWidth - this.imgXinreli.getWidth()) / 2) + 54;
                int y1 = 34;
                // The 8×9 clip is a window on a sprite sheet. Shifting the draw position by -8 or
                // by multiples of -9 selects another cell. Frame 9 uses a taller clip one pixel
                // higher.
                if (this.animFrame == 6) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.arrowImage, x1, y1, 20);
                } else if (this.animFrame == 7) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.arrowImage, x1 - 8, y1, 20);
                } else if (this.animFrame == 8) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.arrowImage, x1, y1 - 9, 20);
                } else if (this.animFrame == 9) {
                    g.setClip(x1, y1 - 1, 8, 11);
                    g.drawImage(this.arrowImage, x1, (y1 - 1) - 18, 20);
                } else if (this.animFrame == 10) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.arrowImage, x1 - 8, y1 - 9, 20);
                } else if (this.animFrame == 11) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.arrowImage, x1 - 8, y1 - 18, 20);
                } else if (this.animFrame > 11) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.arrowImage, x1 - 8, y1 - 27, 20);
                }
            } else if (this.sceneCode == 0) {
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                String text = "\u8f7d\u5165\u4e2d";
                int fontX = (this.screenWidth - this.font.stringWidth(text)) / 2;
                int fontY = (this.screenHeight - 15) / 2;
                drawOutlinedText(g, text, fontX, fontY, 38655, 15198183);
                int barWidth = 90;
                int barHeight = 2;
                int barX = fontX - 23;
                int barY = fontY + 40;
                // Width grows in steps because of integer division. For example, frame 24 gives
                // 24*100/48 = 50, then 50*90/100 = 45 pixels, and frame 48 gives the full 90. Past
                // 48 the bar is not drawn.
                if (this.animFrame <= 48) {
                    CollisionBox progressBar = new CollisionBox(barX, barY, ((this.animFrame * 100) / 48) * barWidth / 100, barHeight);
                    g.setColor(15194045);
                    g.drawRoundRect(progressBar.x - 6, progressBar.y - 7, barWidth + 12, 16, 8, 8);
                    g.setColor(2168914);
                    g.fillRoundRect(progressBar.x - 4, progressBar.y - 5, progressBar.width + 8, progressBar.height + 10, 8, 8);
                    g.setColor(3615099);
                    g.fillRoundRect(progressBar.x - 3, progressBar.y - 4, progressBar.width + 6, progressBar.height + 8, 8, 8);
                    g.setColor(6507982);
                    g.fillRoundRect(progressBar.x - 2, progressBar.y - 3, progressBar.width + 4, progressBar.height + 6, 8, 8);
                    g.setColor(8086007);
                    g.fillRect(progressBar.x - 1, progressBar.y - 2, progressBar.width + 2, progressBar.height + 4);
                    g.setColor(16777215);
                    g.fillRect(progressBar.x, progressBar.y, progressBar.width, progressBar.height);
                }
            } else if (this.sceneCode == 3) {
                drawFrame(g);
                g.drawImage(this.helpImage, 12, 14, 20);
                g.setClip(110, 59, 16, 16);
                drawMenu(g, 90, 87);
            } else if (this.sceneCode == 8 || this.sceneCode == 9) {
                drawFrame(g);
                g.setColor(16777215);
                if (this.subState == 0) {
                    drawTextLines(g, 10, 28);
                }
                if (this.sceneCode == 8) {
                    drawOutlinedText(g, "\u6e38\u620f\u5e2e\u52a9", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u5e2e\u52a9")) / 2, 2, 0, 16251862);
                } else {
                    drawOutlinedText(g, "\u5173\u4e8e\u6211\u4eec", (this.screenWidth - this.font.stringWidth("\u5173\u4e8e\u6211\u4eec")) / 2, 2, 0, 16251862);
                }
                drawOutlinedText(g, "\u8fd4\u56de", (128 - this.font.stringWidth("\u8fd4\u56de")) - 2, (160 - this.fontHeight) - 2, 0, 16251862);
            } else if (this.sceneCode == 11) {
                drawFrame(g);
                drawOutlinedText(g, "\u58f0\u97f3\u8bbe\u7f6e", (this.screenWidth - this.font.stringWidth("\u58f0\u97f3\u8bbe\u7f6e")) / 2, 2, 0, 16251862);
                if (this.pendingState == 0) {
                    this.menu.draw(g);
                    g.setColor(16185608);
                    g.fillRect(38, 58, 22, 22);
                    this.menu.drawOption(g, "\u5f00", 38 + 2, 58 + 2, 11021071);
                    this.menu.drawOption(g, "\u5173", 70, 90, 9538681);
                } else {
                    this.menu.draw(g);
                    g.setColor(16185608);
                    g.fillRect(68, 88, 22, 22);
                    this.menu.drawOption(g, "\u5f00", 40, 60, 9538681);
                    this.menu.drawOption(g, "\u5173", 68 + 2, 88 + 2, 11021071);
                }
                drawOutlinedText(g, "\u786e\u5b9a", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                drawOutlinedText(g, "\u8fd4\u56de", (128 - this.font.stringWidth("\u8fd4\u56de")) - 2, (160 - this.fontHeight) - 2, 0, 16251862);
            } else if (this.sceneCode == 7) {
                drawFrame(g);
                drawOutlinedText(g, "\u4fdd\u5b58\u8fdb\u5ea6", (this.screenWidth - this.font.stringWidth("\u4fdd\u5b58\u8fdb\u5ea6")) / 2, 2, 0, 16251862);
                if (this.selectedItem == 0) {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 11021071);
                } else {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 9538681);
                }
                if (this.selectedItem == 1) {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 11021071);
                } else {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 9538681);
                }
                if (this.selectedItem == 2) {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 11021071);
                } else {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 9538681);
                }
                drawOutlinedText(g, "\u8fd4\u56de", (128 - this.font.stringWidth("\u8fd4\u56de")) - 2, (160 - this.fontHeight) - 2, 0, 16251862);
                if (this.exitRequested) {
                    if (this.scratchBytes[this.selectedItem] == 1) {
                        drawOutlinedText(g, "\u8986\u76d6", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                    } else {
                        drawOutlinedText(g, "\u786e\u5b9a", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                    }
                }
            } else if (this.sceneCode == 10) {
                drawFrame(g);
                drawOutlinedText(g, "\u8bfb\u53d6\u8fdb\u5ea6", (this.screenWidth - this.font.stringWidth("\u8bfb\u53d6\u8fdb\u5ea6")) / 2, 2, 0, 16251862);
                if (this.selectedItem == 0) {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 11021071);
                } else {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 9538681);
                }
                if (this.selectedItem == 1) {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 11021071);
                } else {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 9538681);
                }
                if (this.selectedItem == 2) {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 11021071);
                } else {
                    this.menu.drawOption(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 9538681);
                }
                drawOutlinedText(g, "\u8fd4\u56de", (128 - this.font.stringWidth("\u8fd4\u56de")) - 2, (160 - this.fontHeight) - 2, 0, 16251862);
                if (this.scratchBytes[this.selectedItem] == 1) {
                    drawOutlinedText(g, "\u786e\u5b9a", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                }
            } else if (this.sceneCode == 1) {
                // Game logic advances from paint while this scene shows, except in phases 1 and 3.
                if (this.phase != 1 && this.phase != 3) {
                    updateState();
                }
                // A failing map draw is only logged, so the HUD and overlays are still painted.
                try {
                    drawMap(g);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                drawHud(g, (short) 0, (short) 102);
                drawOverlay(g);
                if (this.phase == 1) {
                    paintDialog(g);
                } else if (this.phase == 2) {
                    paintScreen(g);
                } else if (this.phase == 4 || this.phase == 5) {
                    drawShop(g);
                }
                if (this.hasDrop) {
                    drawMessage(g);
                }
                if (this.gameLost) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawOutlinedText(g, "\u6e38\u620f\u5931\u8d25", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u5931\u8d25")) / 2, (this.screenHeight - 15) / 2, 0, 16251862);
                }
            }
        }
        if (this.subState != 0) {
            drawLoadingOverlay(g);
        }
        // Drawn near the end so the pause text sits over every scene.
        if (this.blockInput) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            drawOutlinedText(g, "\u6e38\u620f\u6682\u505c\uff01", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u6682\u505c\uff01")) / 2, (this.screenHeight - 15) / 2, 38655, 15198183);
            drawOutlinedText(g, "\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed\uff01", (this.screenWidth - this.font.stringWidth("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed\uff01")) / 2, ((this.screenHeight - 15) / 2) + 20, 38655, 15198183);
        }
        if (this.debugFlag) {
        }
    }

    /**
     * Soft keys -6 and -7 and the centre key -5 are matched by raw code before game-action
     * mapping. Game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE. Each sets a held
     * flag, cleared in keyReleased, and a one-shot flag, cleared only by resetKeys.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == -6) {
            this.confirmKey = (byte) 1;

        } else if (keyCode == -5) {
            this.actionKey = (byte) 1;
            this.okHeld = (byte) 1;
        } else if (keyCode == -7) {
            this.cancelKey = (byte) 1;
        } else {
            switch (getGameAction(keyCode)) {
                case 1:
                    this.actionFlag = (byte) 1;
                    this.comboCount = (byte) 1;
                    break;
                case 2:
                    this.downHeld = (byte) 1;
                    this.downPressed = (byte) 1;
                    break;
                case 5:
                    this.attackFlag = (byte) 1;
                    this.climbState = (byte) 1;
                    break;
                case 6:
                    this.keyDown = (byte) 1;
                    this.dashCount = (byte) 1;
                    break;
                case 8:
                    this.okHeld = (byte) 1;
                    this.actionKey = (byte) 1;
                    break;
            }
            // Positive codes are the character codes of '*' and '0' to '9'. They are checked after
            // the game action, so one key can set flags in both switches.
            if (keyCode > 0) {
                switch (keyCode) {
                    case 42:
                        this.reloadTicks = (byte) 1;
                        return;
                    case 48:
                        this.digit0Latched = (byte) 1;

                        this.burnTicks = (byte) 1;
                        return;
                    case 49:
                        this.arrowCount = (byte) 1;
                        this.castReady = (byte) 1;
                        return;
                    case 51:
                        this.bombCount = (byte) 1;
                        this.castTicks = (byte) 1;
                        return;
                    case 55:
                        this.ammo = (byte) 1;
                        this.digit7Held = (byte) 1;
                        return;
                    case 57:
                        this.cycle = (byte) 1;
                        this.digit9Held = (byte) 1;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Only held flags are cleared here; the soft keys have none. Releasing '1' also clears the up
     * and left flags, and releasing '3' clears the up and right flags.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == -5) {
            this.okHeld = (byte) 0;
        } else {
            switch (getGameAction(keyCode)) {
                case 1:
                    this.actionFlag = (byte) 0;
                    break;
                case 2:
                    this.downHeld = (byte) 0;
                    break;
                case 5:
                    this.attackFlag = (byte) 0;
                    break;
                case 6:
                    this.keyDown = (byte) 0;
                    break;
                case 8:
                    this.okHeld = (byte) 0;
                    break;
            }
        }
        if (keyCode > 0) {
            switch (keyCode) {
                case 48:
                    this.burnTicks = (byte) 0;
                    return;
                case 49:
                    this.arrowCount = (byte) 0;
                    this.actionFlag = (byte) 0;
                    this.downHeld = (byte) 0;
                    return;
                case 51:
                    this.bombCount = (byte) 0;
                    this.actionFlag = (byte) 0;
                    this.attackFlag = (byte) 0;
                    return;
                case 55:
                    this.digit7Held = (byte) 0;
                    return;
                case 57:
                    this.digit9Held = (byte) 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Clears one-shot flags only. Held flags survive, so a key still down keeps acting.
     */
    public void resetKeys() {
        this.comboCount = (byte) 0;
        this.dashCount = (byte) 0;
        this.downPressed = (byte) 0;
        this.climbState = (byte) 0;
        this.confirmKey = (byte) 0;
        this.actionKey = (byte) 0;
        this.cancelKey = (byte) 0;
        this.digit0Latched = (byte) 0;
        this.ammo = (byte) 0;
        this.cycle = (byte) 0;
        this.castReady = (byte) 0;
        this.castTicks = (byte) 0;
        this.shieldState = (byte) 0;
        this.reloadTicks = (byte) 0;
    }

    /**
     * Also clears held flags, so a key released while the canvas is hidden does not stay held.
     */
    public void showNotify() {
        this.needsRedraw = true;
        resetKeys();
        this.actionFlag = (byte) 0;
        this.keyDown = (byte) 0;
        this.downHeld = (byte) 0;
        this.attackFlag = (byte) 0;
        this.okHeld = (byte) 0;
        if (this.phase != 99) {
            this.game2.music.control(0);
        }
    }

    /**
     * Pauses only when the scene is not 0 and subState is 0.
     */
    public void hideNotify() {
        if (this.phase != 99) {
            this.game2.music.control(2);
            this.game2.music.control(3);
            if (!(this.sceneCode == 0 || this.subState != 0)) {
                pause();
            }
        }
    }

    /**
     * Sets blockInput, which makes paint show the pause message; nothing here clears it.
     */
    public void pause() {
        if (this.phase != 99) {
            this.game2.music.control(2);
            this.blockInput = true;
        }
    }

    /**
     * Marks each of the three slots as used or empty in scratchBytes and caches the first byte of
     * its record in keyBuffer. An exception stops the loop, so later slots keep their previous
     * values.
     */
    public void loadSaveSlots() {
        try {
            for (byte slot = 0; slot < 3; slot++) {
                // The true flag creates an empty store when none exists, so a fresh device reports
                // every slot as empty instead of failing.
                RecordStore record = RecordStore.openRecordStore("file" + slot, true);
                RecordEnumeration enumRecords = record.enumerateRecords(null, null, true);
                if (enumRecords.hasPreviousElement()) {
                    this.scratchBytes[slot] = (byte) 1;
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record.getRecord(enumRecords.previousRecordId())));
                    dis.reset();
                    this.keyBuffer[slot] = (byte) dis.read();
                    enumRecords.destroy();
                    record.closeRecordStore();
                } else {
                    this.scratchBytes[slot] = (byte) 0;
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            System.gc();
        }
    }

    /**
     * Restores the chosen slot. The reads below must stay in the exact order and widths the save
     * writer used, because the record carries no field tags. Any exception, including a short
     * record, returns false, but fields read before the failure keep their new values.
     */
    public boolean loadGame() {
        try {
            RecordStore record;
            if (this.saveSlot == 0) {
                record = RecordStore.openRecordStore("file0", true);
            } else if (this.saveSlot == 1) {
                record = RecordStore.openRecordStore("file1", true);
            } else {
                record = RecordStore.openRecordStore("file2", true);
            }
            RecordEnumeration enumRecords = record.enumerateRecords(null, null, true);
            // Only one record per store is read: the first one that previousRecordId yields. An
            // empty store returns false.
            if (!enumRecords.hasPreviousElement()) {
                return false;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record.getRecord(enumRecords.previousRecordId())));
            // reset goes back to the stream's mark, which for a fresh stream is position 0, so
            // reading starts at the first byte.
            dis.reset();
            // This first byte is the same one loadSaveSlots caches in keyBuffer for the slot list.
            this.mapId = (byte) dis.read();
            this.level = (byte) dis.read();
            this.playerX2 = dis.readShort();
            this.playerY2 = dis.readShort();
            this.health = dis.readShort();
            this.baseAttack = dis.readShort();
            this.score = dis.readInt();
            this.bossBar = dis.readInt();
            this.bonusState = (byte) dis.read();
            this.helmetSlot = (byte) dis.read();
            this.armorSlot = (byte) dis.read();
            this.actionType = (byte) dis.read();
            this.facing = (byte) dis.read();
            // extraData must already be allocated. Its length decides how many bytes are consumed
            // here, so resizing it shifts every later field.
            dis.read(this.extraData);
            this.phase = (byte) 0;
            // The stored count must not exceed maxItems. A larger value throws inside the loop and
            // the load returns false.
            this.enemyCount = (byte) dis.read();
            for (int i = 0; i < this.enemyCount; i++) {
                this.enemyX[i] = dis.readShort();
                this.enemyY[i] = dis.readShort();
                this.entityType[i] = (byte) dis.read();
                this.dir[i] = (byte) dis.read();
                this.enemyState[i] = (byte) dis.read();
                this.enemyHealth[i] = dis.readShort();
            }
            // Item slots 1 to 18 are read and index 0 is never touched, so itemTable needs
            // non-null entries at those indices.
            for (byte i2 = 1; i2 <= 18; i2 = (byte) (i2 + 1)) {
                this.itemTable[i2].count = (byte) dis.read();
            }
            // Runs once the counts are restored, before the remaining fields are read.
            refreshItemList();
            this.finished = dis.readBoolean();
            this.energy = (byte) dis.read();
            for (byte i3 = 0; i3 < 2; i3 = (byte) (i3 + 1)) {
                this.bonusX[i3] = dis.readShort();
                this.bonusY[i3] = dis.readShort();
            }
            // Fills up to 50 bytes, the size of flags.
            dis.read(this.flags);
            this.canAttack = true;
            enumRecords.destroy();
            record.closeRecordStore();
            // Recomputes derived state only after every field is in place.
            updateState();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
