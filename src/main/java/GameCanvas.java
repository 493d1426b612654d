import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
   short screenWidth = 128;
   short screenHeight = 160;
   byte[] scratchBytes = new byte[3];
   protected byte sceneCode = (byte)0;
   protected byte mode2 = (byte)-1;
   protected byte subState = (byte)0;
   protected byte overlayOffset = (byte)0;
   protected byte fadeStyle = (byte)0;
   Game game;
   GameThread gameThread;
   Display display;
   CollisionGrid menu;
   Random random = new Random();
   byte saveSlot = (byte)0;
   byte heroAction = (byte)0;
   byte cursorIndex = (byte)0;
   byte battleTurn = (byte)0;
   byte detailMode = (byte)0;
   Vector queue = new Vector();
   byte enemyCount = (byte)0;
   byte maxItems = (byte)20;
   short[] enemyX = new short[maxItems];
   short[] enemyY = new short[maxItems];
   byte[] entityType = new byte[maxItems];
   byte[] enemyState = new byte[maxItems];
   byte[] dir = new byte[maxItems];
   short[] enemyHealth = new short[maxItems];
   byte[] enemyTimer = new byte[maxItems];
   byte cellWidth2 = (byte)30;
   byte cellHeight2 = (byte)30;
   byte bigPickupScore = (byte)100;
   byte coinScore = (byte)40;
   byte crystalScore = (byte)80;
   byte gemScore = (byte)120;
   byte guardHp = (byte)80;
   short bigItemValue = (short)1000;
   byte dialogY = (byte)120;
   short dialogX = (short)200;
   short stepLimit = 300;
   byte mapCols = (byte)10;
   byte bigDamage = (byte)10;
   byte cellSize = (byte)16;
   byte cursorX;
   byte cursorY;
   boolean isPaused;
   byte fadeTimer;
   short offsetX;
   short offsetY;
   String message;
   byte[] flags = new byte[50];
   boolean finished;
   boolean hasDrop;
   byte gameMode;
   String[] menuItems = {"\u65b0\u7684\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u8bfb\u53d6\u8fdb\u5ea6",
         "\u4fdd\u5b58\u8fdb\u5ea6", "\u5e2e\u52a9", "\u5173\u4e8e\u6211\u4eec", "\u9000\u51fa",
         "\u7ee7\u7eed\u6e38\u620f"};
   byte mode;
   byte musicVolume = (byte)1;
   byte selectedItem;
   byte pendingState;
   String[] lines = new String[70];
   int charCursor;
   byte lineCount;
   byte scrollTop;
   byte linesPerPage = (byte)7;
   byte pageCount;
   private DataInputStream resourceStream;
   private String resourceName = "";
   private String[] resourceNames;
   private int[] resourceOffsets;
   private short[] resourceSizes;
   private int streamPos;
   Image imgMonternet;
   Image cacheImage;
   Image imgFlash;
   Image imgXinreli;
   Image footerImage;
   Image helpImage;
   Image imgPanel;
   Image heroImage;
   Image shadowImage;
   Image digitFont;
   Image imgAttacked;
   Image effectSheet;
   Image imgAttack34;
   Image[] frameImages = new Image[4];
   Image[] imgSprites = new Image[12];
   Image[] frameImages2 = new Image[24];
   Image imgSprite47;
   Image imgWDaoguang;
   Image effectImage;
   Image imgBullet;
   Image glowImage;
   Image imgGrass;
   Image imgFloor;
   boolean loaded;
   public byte cellWidth = (byte)18;
   public byte cellHeight = (byte)18;
   public byte rows = (byte)12;
   public byte cols = (byte)12;
   DataInputStream mapReader;
   static int cameraX;
   static int cameraY;
   byte phase;
   DialogBox dialog;
   byte stepCounter;
   boolean dayMode;
   byte energy;
   short[] bonusX = new short[2];
   short[] bonusY = new short[2];
   protected byte[][] baseMap;
   protected short[] mapTiles;
   protected short[] blockTiles;
   public byte[][] tileMap;
   public byte[][] collisionMap;
   public CollisionBox[] colliders = new CollisionBox[40];
   public byte colliderCount;
   boolean running = true;
   byte maxColumns = (byte)3;
   byte[] extraData;
   String[] itemNames;
   byte[] itemIcons;
   byte[] dropChances;
   Vector effects = new Vector();
   boolean hitLanded;
   boolean bossFight;
   byte aimDirection;
   short playerX;
   short playerY;
   public short playerX2;
   public short playerY2;
   short camX;
   short camY;
   public short health = (short)100;
   public short baseAttack = (short)50;
   int score;
   boolean canAttack = true;
   byte defense;
   byte attack;
   byte attackBonus = (byte)10;
   byte defenseBonus;
   byte rewardIndex;
   /**
    * These tables are indexed by level, and entry 0 is unused. expTable has 12 entries while the
    * others have 13, and 32760 sits just under the short limit.
    */
   short[] expTable = {0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760};
   short[] attackTable = {0, 100, 128, 160, 194, 233, 281, 340, 414, 502, 592, 694, 815};
   short[] defenseTable = {0, 50, 62, 80, 98, 121, 145, 174, 205, 235, 268, 305, 350};
   byte[] speedTable = {0, 1, 1, 1, 2, 2, 2, 4, 4, 5, 6, 8, 10};
   byte[] dodgeTable = {0, 7, 8, 10, 12, 14, 17, 20, 23, 26, 30, 34, 38};
   short baseHp;
   public byte animFrame2;
   static String emptyText = "";
   int bossBar = 100;
   public byte actionState;
   public byte facing = (byte)2;
   byte level = (byte)1;
   byte bonusState;
   byte helmetSlot;
   byte armorSlot;
   byte actionType;
   Vector itemList = new Vector();
   byte itemCount = (byte)18;
   Item[] itemTable = new Item[itemCount + 1];
   byte[] inventorySlots;
   byte scrollOffset;
   byte selectedItem2;
   String helpText = "    2\u30014\u30016\u30018\u952e\u884c\u8d70\uff0c0\u952e\u8fdb\u5165\u8d2d\u4e70\u7279\u6b8a\u9053\u5177\u9875\u9762,5\u952e\u653b\u51fb\uff0c7\u952e\u65bd\u653e\u9b54\u6cd5\uff0c\u5de6\u529f\u80fd\u952e\u8c03\u7528\u6e38\u620f\u83dc\u5355\uff1b\u53f3\u529f\u80fd\u952e\u6682\u505c\uff1b\n\n\u6cd5\u5bb6\u4e91\u201c\u5112\u4ee5\u6587\u4e71\u6cd5\uff0c\u4fa0\u4ee5\u6b66\u72af\u7981\u201d\u3002\u8bd7\u4ed9\u674e\u767d\u8bd7\u66f0\u201c\u5341\u6b65\u6740\u4e00\u4eba\uff0c\u5343\u91cc\u4e0d\u7559\u884c\u3002\u4e8b\u4e86\u62c2\u8863\u53bb\uff0c\u6df1\u85cf\u8eab\u4e0e\u540d\u201d\u3002\u53c8\u66f0\u201c\u4fa0\u4e4b\u5927\u8005\uff0c\u4e3a\u56fd\u4e3a\u6c11\uff1b\u4fa0\u4e4b\u5c0f\u8005\uff0c\u8def\u89c1\u4e0d\u5e73\uff0c\u62d4\u5200\u76f8\u52a9\u201d\u3002\n\u4fa0\uff01\u4fa0\u5ba2\uff01\u4fa0\u5ba2\u884c\uff01\n\u4ed6\u4eec\u662f\u523a\u5ba2\uff0c\u8fd8\u662f\u4fa0\u5ba2\uff1f\u662f\u82f1\u96c4\u6291\u6216\u56fd\u8d3c\uff1f\n\u4eba\u5728\u6c5f\u6e56\uff0c\u8eab\u4e0d\u7531\u5df1\uff01\u662f\u662f\u975e\u975e\u8c01\u4eba\u8bc4\u8bf4\uff01\n\u94db\uff01\n\u5217\u4e3a\u770b\u5b98\uff0c\u6545\u4e8b\u5f00\u573a\u4e86\uff01";
   String aboutTitle = "\u5173\u4e8e";
   byte downHeld;
   byte attackFlag;
   byte actionFlag;
   byte keyDown;
   byte blinkTicks;
   byte okHeld;
   byte poisoned;
   byte burnTicks;
   byte digit7Held;
   byte digit9Held;
   byte comboCount;
   byte dashCount;
   byte downPressed;
   byte climbState;
   byte confirmKey;
   byte actionKey;
   byte cancelKey;
   byte digit0Latched;
   byte castTicks;
   byte castReady = (byte)1;
   byte cycle;
   byte ammo;
   byte arrowCount;
   byte bombCount;
   byte shieldState;
   byte reloadTicks;
   byte mapId = (byte)1;
   byte[] keyBuffer = new byte[3];
   int dropCounter;
   byte animFrame;
   protected boolean gameLost;
   protected boolean fighting;
   protected boolean keyHeld;
   protected boolean isInitialized;
   protected boolean needsRedraw = true;
   protected boolean blockInput;
   protected boolean exitRequested;
   Font font;
   byte fontHeight;
   boolean debugFlag;

   /**
    * The item table is filled from index 1, so slot 0 stays null.
    */
   public GameCanvas(Game game, Display display) {
      // Monospace face, bold style, small size.
      this.font = Font.getFont(32, 1, 8);
      this.fontHeight = (byte)this.font.getHeight();
      this.debugFlag = false;
      this.setFullScreenMode(true);
      this.game = game;
      this.display = display;
      this.dialog = new DialogBox(this);
      this.loadMainImages();

      for(int index = 1; index <= this.itemCount; ++index) {
         this.itemTable[index] = new Item((byte)index);
      }

      this.extraData = new byte[this.maxColumns];
      this.itemNames = new String[]{"亢龙有悔", "回光之术", "万剑决"};
      this.itemIcons = new byte[]{(byte)10, (byte)18, (byte)25};
      this.gameThread = new GameThread(this, game);
      this.menu = new CollisionGrid(this);
      // The thread is started last, after every field it may read has been assigned.
      this.gameThread.start();
   }

   public void showCanvas() {
      this.display.setCurrent(this);
   }

   public void loadMainImages() {
      this.imgXinreli = this.loadImageFromPath("xinreli", "/ll");
      this.footerImage = this.loadImageFromPath("simlife", "/ll");
      this.imgFlash = this.loadImageFromPath("flash", "/ll");
      this.imgMonternet = this.loadImageFromPath("monternet", "/ll");
      this.cacheImage = this.loadImageFromPath("mbox", "/ll");
   }

   public Image loadImage(String name) {
      return this.loadImageFromPath(name, "/ll");
   }

   public Image loadLargeImage(String name) {
      return this.loadImageFromPath(name, "/lll");
   }

   /**
    * The pack name gets ".bin" and the entry name gets ".png". A missing entry gives null data,
    * and the resulting exception is caught here too. Any failure returns null, so callers must
    * accept a null image.
    */
   Image loadImageFromPath(String name, String pack) {
      try {
         this.selectResourceFile(new StringBuffer().append(pack).append(".bin").toString());
         byte[] data = this.readResource(new StringBuffer().append(name).append(".png").toString());
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("load image ").append(name).append(" error").toString());
         return null;
      }
   }

   /**
    * Reads the pack's index only when the pack name changes, so repeated loads from one pack reuse
    * the index and the open stream. resourceName is set before the header is read, so after a
    * failed read a later call with the same name does not try again.
    */
   public void selectResourceFile(String fileName) {
      if(!this.resourceName.equals(fileName)) {
         try {
            this.closeResourceStream(true);
            this.resourceName = fileName;
            // The 1x1 image only supplies a Class for getResourceAsStream. The pack path is
            // absolute, so which class supplies it does not matter.
            Image probe = Image.createImage(1, 1);
            this.resourceStream = new DataInputStream(probe.getClass().getResourceAsStream(this.resourceName));
            // Header: data start offset, entry count, then name, relative offset and size of each entry
            short dataStart = this.resourceStream.readShort();
            this.resourceNames = new String[this.resourceStream.readShort()];
            this.resourceOffsets = new int[this.resourceNames.length];
            this.resourceSizes = new short[this.resourceNames.length];

            for(int index = 0; index < this.resourceNames.length; ++index) {
               this.resourceNames[index] = this.resourceStream.readUTF();
               // Stored offsets are absolute: with dataStart 200, an entry recorded at 50 starts
               // at byte 250 of the pack.
               this.resourceOffsets[index] = this.resourceStream.readInt() + dataStart;
               this.resourceSizes[index] = this.resourceStream.readShort();
            }

            // This assumes the header takes exactly dataStart bytes. readResource computes every
            // skip from streamPos, so any other header length puts later reads at the wrong bytes.
            this.streamPos = dataStart;
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Finds the entry by exact name in a linear search and returns null when it is absent. The
    * stream only moves forward, so loading entries in ascending offset order avoids reopening the
    * pack.
    */
   public byte[] readResource(String name) {
      int index = 0;

      while(true) {
         if(index < this.resourceNames.length) {
            if(!name.equals(this.resourceNames[index])) {
               ++index;
               continue;
            }
         } else {
            return null;
         }

         // Reopen the pack when the entry lies behind the current stream position
         if(this.resourceStream == null || this.streamPos > this.resourceOffsets[index]) {
            this.closeResourceStream(false);
            Image probe = Image.createImage(1, 1);

            try {
               this.resourceStream = new DataInputStream(probe.getClass().getResourceAsStream(this.resourceName));
               this.resourceStream.skipBytes(this.resourceOffsets[index]);
            } catch (Exception e) {
               ;
            }
         } else if(this.streamPos <= this.resourceOffsets[index]) {
            try {
               this.resourceStream.skip(this.resourceOffsets[index] - this.streamPos);
            } catch (Exception e) {
               ;
            }
         }

         // Sizes are stored as signed shorts, so one entry can describe at most 32767 bytes.
         byte[] data = new byte[this.resourceSizes[index]];

         try {
            this.resourceStream.readFully(data);
         } catch (Exception e) {
            ;
         }

         // Records the position just after this entry: offset 250 with size 100 gives 350, so a
         // following entry at 400 needs a skip of 50.
         this.streamPos = this.resourceOffsets[index] + this.resourceSizes[index];
         return data;
      }
   }

   /**
    * With reset true the index is dropped and the next selectResourceFile reads the header again.
    * With false the index is kept, so readResource can reopen the same pack and reuse its offsets.
    */
   void closeResourceStream(boolean reset) {
      if(this.resourceName != null) {
         if(reset) {
            this.resourceName = "";
            this.resourceNames = null;
            this.resourceOffsets = null;
            this.resourceSizes = null;
         }

         try {
            this.resourceStream.close();
            this.resourceStream = null;
         } catch (Exception e) {
            ;
         }

         System.gc();
      }
   }

   /**
    * Only stages 1, 10, 18, 30 and 40 load anything; other values only release the boot images.
    * Those images are released first whenever cacheImage is still held.
    */
   public void loadImagesForStage(int stage) {
      if(this.cacheImage != null) {
         this.releaseMainImages();
      }

      if(stage == 1) {
         this.helpImage = loadImage2("/logo.png");

         // Stage 1 fills frameImages2 slots 1 to 13, 22 and 23, and stage 10 adds 17 to 21. Slots
         // 0 and 14 to 16 are not loaded here.
         for(byte index = 1; index <= 13; ++index) {
            this.frameImages2[index] = loadImage2(new StringBuffer().append("/front/").append(index).append(".png").toString());
         }

         this.frameImages2[22] = loadImage2("/front/22.png");
         this.frameImages2[23] = loadImage2("/front/23.png");

         for(byte index = 1; index <= 10; ++index) {
            this.imgSprites[index] = loadImage2(new StringBuffer().append("/").append(index).append(".png").toString());
         }
      } else if(stage == 10) {
         for(byte index = 0; index <= 3; ++index) {
            this.frameImages[index] = loadImage2(new StringBuffer().append("/dragon").append(index + 1).append(".png").toString());
         }

         for(byte index = 17; index <= 21; ++index) {
            this.frameImages2[index] = loadImage2(new StringBuffer().append("/front/").append(index).append(".png").toString());
         }
      } else if(stage == 18) {
         this.glowImage = loadImage2("/npcmagic.png");
         this.effectSheet = loadImage2("/fengAttack12.png");
         this.imgAttack34 = loadImage2("/fengAttack34.png");
         this.imgGrass = loadImage2("/grass.png");
         this.imgFloor = loadImage2("/floor.png");
         this.heroImage = loadImage2("/arraw.png");
      } else if(stage == 30) {
         this.menu.load();
      } else if(stage == 40) {
         this.digitFont = loadImage2("/number.png");
         this.shadowImage = loadImage2("/shadow.png");
         this.imgWDaoguang = loadImage2("/wdaoguang.png");
         this.effectImage = loadImage2("/hdaoguang.png");
         this.imgSprite47 = loadImage2("/47.png");
         this.imgAttacked = loadImage2("/attacked.png");
         this.imgBullet = loadImage2("/bullet.png");
      }
   }

   public Image loadResImage(String name) {
      return this.loadImageFromPath(name, "/res");
   }

   public Image loadFrontImage(String name) {
      return this.loadImageFromPath(name, "/front");
   }

   public void releaseMainImages() {
      this.imgMonternet = null;
      this.cacheImage = null;
      this.imgFlash = null;
      this.imgXinreli = null;
      this.footerImage = null;
      System.gc();
   }

   public void decrementTick() {
      if(this.scrollTop > 0) {
         --this.scrollTop;
      }

   }

   /**
    * There is no upper bound here; drawTextLines clamps scrollTop when it draws.
    */
   public void incrementTick() {
      ++this.scrollTop;
   }

   public void drawTextLines(Graphics g, int x, int y) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      String text = "";
      if(this.scrollTop * this.linesPerPage > this.lineCount) {
         this.scrollTop = (byte)(this.lineCount / this.linesPerPage);
      }

      // The bound is <= because lineCount is the index of the last line. Rows are spaced
      // fontHeight + 4 pixels apart, and anchor 20 is TOP | LEFT.
      for(int line = this.scrollTop * this.linesPerPage; line < (this.scrollTop + 1) * this.linesPerPage && line <= this.lineCount; ++line) {
         g.drawString(this.lines[line], x, y + (line - this.scrollTop * this.linesPerPage) * (this.fontHeight + 4), 20);
      }

   }

   /**
    * Greedy wrap, one character at a time. lineCount is the index of the line being filled, not a
    * count. The character that pushes a line past width - 10 stays on that line, so a line can end
    * slightly wider than the limit. The text must fit in the 70 slots of lines.
    */
   public void wrapText(String text, int width) {
      this.linesPerPage = (byte)7;

      for(int index = 0; index < this.lines.length; ++index) {
         this.lines[index] = "";
      }

      this.charCursor = 0;
      this.lineCount = 0;

      while(this.charCursor < text.length()) {
         if(text.charAt(this.charCursor) == '\n') {
            ++this.lineCount;
         } else {
            this.lines[this.lineCount] = new StringBuffer().append(this.lines[this.lineCount]).append(text.charAt(this.charCursor)).toString();
            if(this.font.stringWidth(this.lines[this.lineCount]) > width - 10) {
               ++this.lineCount;
               // A newline right after a width break is consumed so that it does not add an empty
               // line.
               if(this.charCursor + 1 < text.length() && text.charAt(this.charCursor + 1) == '\n') {
                  ++this.charCursor;
               }
            }
         }

         ++this.charCursor;
      }

      this.scrollTop = (byte)0;
      // Rounds up, so lineCount 10 with 7 lines per page gives 2 pages.
      if(this.lineCount % this.linesPerPage != 0) {
         this.pageCount = (byte)(this.lineCount / this.linesPerPage + 1);
      } else {
         this.pageCount = (byte)(this.lineCount / this.linesPerPage);
      }

   }

   /**
    * Splits the screen into 8-pixel columns, which is 16 columns at width 128. State 3 grows a
    * black bar of overlayOffset pixels in each column, and state 1 draws 8 - overlayOffset, so
    * overlayOffset is expected to stay within 0 to 8.
    */
   void drawLoadingOverlay(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      if(this.subState == 3) {
         for(byte column = 0; column < this.screenWidth / 8; ++column) {
            g.fillRect(column * 8, 0, (int)this.overlayOffset, (int)this.screenHeight);
         }
      } else if(this.subState == 2) {
         g.fillRect(0, 0, (int)this.screenWidth, (int)this.screenHeight);
         String text = "载入中";
         // Outline 0x0096FF and text 0xE7E7E7, placed at y 72 on a 160-pixel screen.
         this.drawOutlinedText(g, text, (this.screenWidth - this.font.stringWidth(text)) / 2, (this.screenHeight - 15) / 2, 38655, 15198183);
      } else if(this.subState == 1) {
         for(byte column = 0; column < this.screenWidth / 8; ++column) {
            g.fillRect(column * 8, 0, 8 - this.overlayOffset, (int)this.screenHeight);
         }
      }

   }

   /**
    * The four one-pixel shifted copies form the outline. The text colour is drawn last so it sits
    * on top of them.
    */
   public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
      // 999 centres the text horizontally
      if(x == 999) {
         x = (this.screenWidth - this.font.stringWidth(text)) / 2;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, 20);
      g.drawString(text, x + 1, y, 20);
      g.drawString(text, x, y - 1, 20);
      g.drawString(text, x, y + 1, 20);
      g.setColor(textColor);
      g.drawString(text, x, y, 20);
   }

   public void drawText(Graphics g, String text, int x, int y) {
      // Black outline with white (0xFFFFFF) text.
      this.drawOutlinedText(g, text, x, y, 0, 16777215);
   }

   public void resetFlags() {
      this.gameLost = false;
      this.fighting = false;
      this.blockInput = false;
   }

   /**
    * Collision cells are 18 pixels. The exit tile is sampled at a point inside the player box
    * chosen per exit, and a transition also needs the matching facing value. The probe index is
    * not range-checked, so the player position must keep it inside collisionMap.
    */
   public void updateStage() {
      if(this.mapId == 1) {
         if(this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 42) {
            // A blocked exit shows a dialogue, turns the player around, clears actionState and
            // returns before any map change.
            if(this.facing == 1 && this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 42) {
               // This exit stays closed until flags[2] exceeds 90.
               if(this.flags[2] <= 90) {
                  this.facing = 2;
                  this.actionState = 0;
                  this.dialog.scriptId = 2;
                  this.dayMode = true;
                  this.phase = 1;
                  this.dialog.loadScript(this.dialog.scriptId);
                  this.dialog.show();
                  return;
               }

               // Every transition sets mode2 1 and subState 3, which starts the column overlay,
               // then places the player at the arrival point. For example, (270, 234) is column
               // 15, row 13 of the target map.
               this.mode2 = 1;
               this.subState = 3;
               this.exitRequested = false;
               this.playerX2 = 270;
               this.playerY2 = 234;
               this.mapId = 2;
            }
         } else if(this.facing == 2 && this.collisionMap[this.playerY2 / 18][(this.playerX2 + 8) / 18] == 46) {
            // This exit opens only when flags[3] is exactly 92.
            if(this.flags[3] != 92) {
               this.facing = 1;
               this.actionState = 0;
               this.dialog.scriptId = 4;
               this.dayMode = false;
               this.phase = 1;
               this.dialog.loadScript(this.dialog.scriptId);
               this.dialog.show();
               return;
            }

            // Clearing finished here leaves both exits of map 6 open until something sets it
            // again.
            this.finished = false;
            this.mode2 = 1;
            this.subState = 3;
            this.exitRequested = false;
            this.playerX2 = 18;
            this.playerY2 = 0;
            this.mapId = 6;
         }
      } else if(this.mapId == 2) {
         if(this.collisionMap[this.playerY2 / 18][(this.playerX2 + 8) / 18] == 41) {
            if(this.facing == 2) {
               this.mode2 = 1;
               this.subState = 3;
               this.exitRequested = false;
               this.playerX2 = 450;
               this.playerY2 = 0;
               this.mapId = 1;
            }
         } else if(this.collisionMap[(this.playerY2 + 8) / 18][(this.playerX2 + 12) / 18] == 43 && this.facing == 3 && this.collisionMap[(this.playerY2 + 8) / 18][(this.playerX2 + 12) / 18] == 43) {
            this.mode2 = 1;
            this.subState = 3;
            this.exitRequested = false;
            this.playerX2 = 342;
            this.playerY2 = 162;
            this.mapId = 3;
         }
      } else if(this.mapId == 3) {
         if(this.collisionMap[(this.playerY2 + 8) / 18][(this.playerX2 + 12) / 18] == 44) {
            if(this.facing == 3 && this.collisionMap[(this.playerY2 + 8) / 18][(this.playerX2 + 12) / 18] == 44) {
               // This exit stays closed while flags[3] is zero.
               if(this.flags[3] == 0) {
                  this.facing = 4;
                  this.actionState = 0;
                  this.dialog.scriptId = 8;
                  this.dayMode = false;
                  this.phase = 1;
                  this.dialog.loadScript(this.dialog.scriptId);
                  this.dialog.show();
                  return;
               }

               this.mode2 = 1;
               this.subState = 3;
               this.exitRequested = false;
               this.playerX2 = 270;
               this.playerY2 = 54;
               this.mapId = 4;
            }
         } else if(this.collisionMap[(this.playerY2 + 8) / 18][this.playerX2 / 18] == 42 && this.facing == 4) {
            this.mode2 = 1;
            this.subState = 3;
            this.exitRequested = false;
            this.playerX2 = 0;
            this.playerY2 = 90;
            this.mapId = 2;
         }
      } else if(this.mapId == 4) {
         if(this.collisionMap[this.playerY2 / 18][(this.playerX2 + 8) / 18] == 45) {
            if(this.facing == 2) {
               this.mode2 = 1;
               this.subState = 3;
               this.exitRequested = false;
               this.playerX2 = 36;
               this.playerY2 = 0;
               this.mapId = 5;
            }
         } else if(this.collisionMap[(this.playerY2 + 8) / 18][this.playerX2 / 18] == 43 && this.facing == 4) {
            this.mode2 = 1;
            this.subState = 3;
            this.exitRequested = false;
            this.playerX2 = 0;
            this.playerY2 = 216;
            this.mapId = 3;
         }
      } else if(this.mapId == 5) {
         if(this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 44 && this.facing == 1 && this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 44) {
            this.mode2 = 1;
            this.subState = 3;
            this.exitRequested = false;
            this.playerX2 = 90;
            this.playerY2 = 270;
            this.mapId = 4;
         }
      } else if(this.mapId == 6) {
         if(this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 41) {
            if(this.facing == 1 && this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 41) {
               // While finished is true, both exits of map 6 are blocked by the same dialogue
               // script.
               if(this.finished) {
                  this.facing = 2;
                  this.actionState = 0;
                  this.dialog.scriptId = 2;
                  this.dayMode = true;
                  this.phase = 1;
                  this.dialog.loadScript(this.dialog.scriptId);
                  this.dialog.show();
                  return;
               }

               this.mode2 = 1;
               this.subState = 3;
               this.exitRequested = false;
               this.playerX2 = 450;
               this.playerY2 = 162;
               this.mapId = 1;
            }
         } else if(this.collisionMap[this.playerY2 / 18][(this.playerX2 + 8) / 18] == 47 && this.facing == 2) {
            if(this.finished) {
               this.facing = 1;
               this.actionState = 0;
               this.dialog.scriptId = 2;
               this.dayMode = true;
               this.phase = 1;
               this.dialog.loadScript(this.dialog.scriptId);
               this.dialog.show();
               return;
            }

            this.mode2 = 1;
            this.subState = 3;
            this.exitRequested = false;
            this.playerX2 = 180;
            this.playerY2 = 0;
            this.mapId = 7;
         }
      } else if(this.mapId == 7) {
         if(this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 46 && this.facing == 1 && this.collisionMap[(this.playerY2 + 12) / 18][(this.playerX2 + 8) / 18] == 46) {
            this.mode2 = 1;
            this.subState = 3;
            this.exitRequested = false;
            this.playerX2 = 162;
            this.playerY2 = 342;
            this.mapId = 6;
         }
      }

   }

}
