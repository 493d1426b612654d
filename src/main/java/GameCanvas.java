/*
 * Runs a small tile-based action role-playing game on a 128 by 160 MIDP canvas, with all game
 * state kept in fields of one class. Key events set one-shot "pressed" and continuous "held" byte
 * flags, update() reads them and dispatches on phase to world logic, dialog, menus, scripted story
 * steps or the shop, and paint() dispatches on sceneCode and wipeStage to splash screens, menus or
 * the map view. loadMap fills three byte layers from a map resource, turns solid cells into
 * colliders and turns tile codes 17 to 21 into parallel enemy arrays, which movement, hit tests
 * and drawing then share by index. Images come from packed .bin resources found through a header
 * index or from single PNG resources. saveGame and loadGame move one fixed field sequence to and
 * from one of three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Positions are world pixels on an 18-pixel grid: dividing a position by 18 gives its map row or
 * column, and subtracting cameraX or cameraY gives its screen position. Directions and facings use
 * 1 up, 2 down, 3 left and 4 right, the same values as the static constants up, down, left and
 * right further down. The constructor hands this canvas to DialogBox, CollisionGrid and
 * GameThread, so those objects keep a reference to it.
 */
public class GameCanvas extends Canvas {
   short screenWidth = 128;
   short screenHeight = 160;
   /**
    * One entry per save slot: 1 when loadSaveSlots found a record in that slot's store, 0
    * otherwise. The save screen picks between its two left labels with it, and the load screen
    * shows its confirm label only for a slot marked 1.
    */
   byte[] slotUsed = new byte[3];
   /**
    * Selects what paint() draws: -3, -2 and -1 are image splash screens, 0 the loading bar, 1 the
    * map view, 3 the title menu, 7 the save screen, 8 and 9 the two scrolling text pages, 10 the
    * load screen and 11 sound settings. Any other value leaves only the white fill and the
    * overlays.
    */
   protected byte sceneCode = 0;
   /**
    * Scene requested for after a wipe, -1 until something sets it. Map transitions set it to 1 and
    * the paths back to the title set 3. updateGame returns at once while it is 1, and playMusic
    * chooses its track from it.
    */
   protected byte nextScene = -1;
   /**
    * Wipe state read by paint() and drawLoadingOverlay: 0 means no overlay, 3 closing columns
    * drawn over the previous frame, 2 a full black screen with the loading text, and 1 opening
    * columns. The transitions written in this class all start it at 3.
    */
   protected byte wipeStage = 0;
   /**
    * Width in pixels of each black bar in the column wipe; 8 fills a whole 8-pixel column.
    */
   protected byte wipeWidth = 0;
   protected byte fadeStyle = 0;
   Game game;
   GameThread gameThread;
   Display display;
   CollisionGrid menu;
   Random random = new Random();
   byte saveSlot = 0;
   byte menuStep = 0;
   byte cursorIndex = 0;
   byte menuRow = 0;
   byte menuTab = 0;
   Vector queue = new Vector();
   byte enemyCount = 0;
   byte maxEnemies = 20;
   /**
    * Parallel per-entity arrays indexed 0 to enemyCount - 1, all sized maxEnemies (20). entityType
    * holds the map code 17 to 21, dir holds a direction 1 to 4, and enemyState uses 0 idle, 1
    * walking, 2 struck by the player's melee, 3 dead and skipped, 4 attacking, 5 retreating and 9
    * flinching from a projectile.
    */
   short[] enemyX = new short[maxEnemies];
   short[] enemyY = new short[maxEnemies];
   byte[] entityType = new byte[maxEnemies];
   byte[] enemyState = new byte[maxEnemies];
   byte[] dir = new byte[maxEnemies];
   short[] enemyHealth = new short[maxEnemies];
   /**
    * Per-entity counter whose meaning follows enemyState: idle ticks in state 0, walk frames 1 to
    * 4 in state 1, attack frames in state 4 and flinch ticks in state 9.
    */
   byte[] enemyTimer = new byte[maxEnemies];
   /**
    * Depth in pixels of the box in front of a walking melee entity; while the player is inside it
    * the entity keeps walking instead of stopping at random.
    */
   byte sightDepth = 30;
   /**
    * Per-type values for entity codes 17 to 21: score on death, starting health and melee damage.
    * Melee damage is applied as Math.max(4, damage - defense), so type 20 (16) against defense 1
    * removes 15 health and against defense 14 still removes 4. loadMap sets type18Damage to 30 on
    * map 6 and 10 elsewhere.
    */
   byte type17Score = 30;
   byte type18Score = 100;
   byte type19Score = 40;
   byte type20Score = 80;
   byte type21Score = 120;
   byte type17Health = 80;
   short type18Health = 1000;
   byte type19Health = 120;
   short type20Health = 200;
   short type21Health = 300;
   byte type17Damage = 10;
   byte type18Damage = 10;
   byte type20Damage = 16;
   byte cursorX;
   byte cursorY;
   boolean isPaused;
   byte messageTimer;
   short offsetX;
   short offsetY;
   String message;
   /**
    * Story progress bytes, saved and loaded as one 50-byte block. The code here uses index 1 for
    * the first event cell, 2 for the map 1 scene, 3 and 4 for the map 3 and map 5 scenes, 5 for
    * the map 6 scene and 23 for the skill event on map 7; values from 90 up mark the steps after a
    * story fight is won.
    */
   byte[] flags = new byte[50];
   boolean storyFight;
   boolean messageShown;
   byte menuIndex;
   /**
    * Title menu entries indexed by menuIndex; drawMenu shows the last entry in place of entry 0
    * when fromGame is set.
    */
   String[] menuItems = {"\u65b0\u7684\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u8bfb\u53d6\u8fdb\u5ea6",
         "\u4fdd\u5b58\u8fdb\u5ea6", "\u5e2e\u52a9", "\u5173\u4e8e\u6211\u4eec", "\u9000\u51fa",
         "\u7ee7\u7eed\u6e38\u620f"};
   byte mode;
   byte musicVolume = 1;
   byte slotIndex;
   byte soundChoice;
   /**
    * Output buffer of wrapText, cleared to empty strings on each call; lineCount holds the index
    * of the last line written, so a text needing more than 70 lines would index past the array.
    */
   String[] lines = new String[70];
   int charCursor;
   byte lineCount;
   byte scrollTop;
   byte linesPerPage = 7;
   byte pageCount;
   /**
    * State of the open resource pack: its file name, its entry table of names, absolute byte
    * offsets and sizes, and streamPos, the absolute offset the stream has been read up to.
    * readResource uses streamPos to choose between skipping forward and reopening the pack.
    */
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
   Image logoImage;
   Image imgPanel;
   Image arrowImage;
   Image shadowImage;
   Image digitFont;
   Image imgAttacked;
   Image effectSheet;
   Image imgAttack34;
   /**
    * One image per shot direction, indexed by shotDirection - 1 in drawShot and loaded by
    * loadImagesForStage(10).
    */
   Image[] dragonImages = new Image[4];
   /**
    * Base-layer tile images indexed from 1; drawMap maps base codes 3 to 16 onto these slots.
    */
   Image[] imgSprites = new Image[12];
   /**
    * Tile-layer images and entity sheets; drawSprite indexes this array directly with an entity's
    * type code 17 to 21.
    */
   Image[] frontImages = new Image[24];
   Image heroSheet;
   Image imgWDaoguang;
   Image effectImage;
   Image imgBullet;
   Image glowImage;
   Image imgGrass;
   Image imgFloor;
   boolean loaded;
   /**
    * cellWidth and cellHeight are read only by scrollCamera and moveToCell; the rest of the code
    * uses the literal 18 or grid. rows and cols start at 12 and are replaced by the header of each
    * map loadMap reads.
    */
   public byte cellWidth = 18;
   public byte cellHeight = 18;
   public byte rows = 12;
   public byte cols = 12;
   DataInputStream mapReader;
   /**
    * World pixel shown at the screen's top-left corner. Being static, they are shared by every
    * GameCanvas instance.
    */
   static int cameraX;
   static int cameraY;
   /**
    * Logic mode read by update() and paint(): 0 world, 1 dialog, 2 in-game menu, 3 scripted story,
    * 4 and 5 shop, 99 a page that game updates and draws.
    */
   byte phase;
   /**
    * Dialog box shared by the story, door and talk events; they set its scriptId, then call
    * loadScript and show.
    */
   DialogBox dialog;
   /**
    * Tick counter for timed story steps and pauses, reset at the start of each timed step.
    */
   byte stepCounter;
   boolean inStory;
   byte spawnCount;
   /**
    * World positions of up to two spawn markers (tile code 30) of the current map; updateGame
    * places its spawned pairs on them and the story scenes scroll and walk relative to them.
    */
   short[] spawnX = new short[2];
   short[] spawnY = new short[2];
   /**
    * The three layers of the current map, each rows by cols and indexed [row][col]. baseMap is the
    * ground, tileMap holds objects, shop and talk tiles, and collisionMap holds 127 for solid
    * cells plus event codes 1 to 5 and door codes 41 to 47.
    */
   protected byte[][] baseMap;
   protected short[] mapTiles;
   protected short[] blockTiles;
   public byte[][] tileMap;
   public byte[][] collisionMap;
   /**
    * Boxes built from the solid cells of collisionMap; only the first colliderCount entries are
    * ever read, and more than 40 solid cells would index past the array.
    */
   public CollisionBox[] colliders = new CollisionBox[40];
   public byte colliderCount;
   boolean running = true;
   byte skillSlotCount = 3;
   /**
    * Learned skill ids, 1-based indexes into skillNames and skillCosts, with 0 for an empty slot.
    */
   byte[] skillSlots;
   String[] skillNames;
   byte[] skillCosts;
   byte[] dropChances;
   /**
    * Projectiles of skill 3, advanced by updateSwords and drawn by drawSwords; bullets holds the
    * enemies' projectiles separately.
    */
   Vector swords = new Vector();
   boolean shotFlying;
   /**
    * State of the single projectile of skill 1: shotFlying marks it active, shotDirection is
    * copied from facing when the skill is cast, and shotX and shotY are its world position.
    */
   boolean swordsFlying;
   byte shotDirection;
   short shotX;
   short shotY;
   /**
    * World position of the player's cell. The sprite is drawn 1 pixel left of and 7 pixels above
    * it, and the collision footprint is 14 by 8 pixels starting 1 right of and 10 below it.
    */
   public short playerX;
   public short playerY;
   /**
    * Screen position of the player sprite, set by updateState and, during story scenes, by
    * drawPlayer itself.
    */
   short camX;
   short camY;
   public short health = 100;
   public short mp = 50;
   /**
    * Experience total; it is compared with expTable after each kill and after a story fight is
    * won.
    */
   int score;
   boolean canAttack = true;
   /**
    * Derived by updateState from the level tables plus equipment bonuses, and used for melee
    * damage dealt and damage taken.
    */
   byte defense;
   byte attack;
   /**
    * Equipment bonuses; updateState zeroes them and adds the value of each equipped item.
    */
   byte attackBonus = 10;
   byte defenseBonus;
   byte rewardIndex;
   /**
    * Score needed to leave each level: level n advances once score reaches expTable[n], so level 1
    * needs 300 and level 11 needs 32760, which still fits a short.
    */
   short[] expTable = {0, 300, 800, 1800, 3000, 4550, 7000, 10000, 13500, 18500, 24000, 32760};
   /**
    * Per-level maxima and base stats indexed by level 1 to 12; index 0 is a placeholder.
    */
   short[] maxHpTable = {0, 100, 128, 160, 194, 233, 281, 340, 414, 502, 592, 694, 815};
   short[] maxMpTable = {0, 50, 62, 80, 98, 121, 145, 174, 205, 235, 268, 305, 350};
   byte[] defenseTable = {0, 1, 1, 1, 2, 2, 2, 4, 4, 5, 6, 8, 10};
   byte[] attackTable = {0, 7, 8, 10, 12, 14, 17, 20, 23, 26, 30, 34, 38};
   short maxHealth;
   /**
    * Frame of the current action: walking uses 1 to 4, a melee swing 0 to 3, the hurt pose 0 to 1,
    * and a skill counts up to its own limit.
    */
   public byte playerFrame;
   static String emptyText = "";
   int money = 100;
   /**
    * Player action: 0 standing, 1 walking, 2 melee swing, 3 hurt, 8 casting a skill; updateEnemies
    * does nothing at all while it is 7.
    */
   public byte actionState;
   public byte facing = 2;
   /**
    * Player level 1 to 12; the per-level tables are indexed by it and the level-up checks stop
    * raising it at 12.
    */
   byte level = 1;
   /**
    * Equipped item ids, 0 for none: weapons are 1 to 6, helmets 11 to 14 and armour 15 to 18, the
    * same ranges updateMenu accepts when equipping.
    */
   byte weaponSlot;
   byte helmetSlot;
   byte armorSlot;
   /**
    * Skill in use, 1 to 3; casting and the status page read skillCosts and skillNames at
    * chosenSkill - 1, so it must not be 0 there.
    */
   byte chosenSkill;
   /**
    * Items with a count above zero, in id order, rebuilt by refreshItemList; the menus index it
    * with row + scrollOffset - 1.
    */
   Vector itemList = new Vector();
   byte itemCount = 18;
   /**
    * Indexed by item id 1 to itemCount (18); slot 0 stays null.
    */
   Item[] itemTable = new Item[itemCount + 1];
   /**
    * Shop stock as item ids, set to all 18 ids when the shop opens.
    */
   byte[] inventorySlots;
   byte scrollOffset;
   byte chosenItemId;
   String helpText = "    2\u30014\u30016\u30018\u952e\u884c\u8d70\uff0c0\u952e\u8fdb\u5165\u8d2d\u4e70\u7279\u6b8a\u9053\u5177\u9875\u9762,5\u952e\u653b\u51fb\uff0c7\u952e\u65bd\u653e\u9b54\u6cd5\uff0c\u5de6\u529f\u80fd\u952e\u8c03\u7528\u6e38\u620f\u83dc\u5355\uff1b\u53f3\u529f\u80fd\u952e\u6682\u505c\uff1b\n\n\u6cd5\u5bb6\u4e91\u201c\u5112\u4ee5\u6587\u4e71\u6cd5\uff0c\u4fa0\u4ee5\u6b66\u72af\u7981\u201d\u3002\u8bd7\u4ed9\u674e\u767d\u8bd7\u66f0\u201c\u5341\u6b65\u6740\u4e00\u4eba\uff0c\u5343\u91cc\u4e0d\u7559\u884c\u3002\u4e8b\u4e86\u62c2\u8863\u53bb\uff0c\u6df1\u85cf\u8eab\u4e0e\u540d\u201d\u3002\u53c8\u66f0\u201c\u4fa0\u4e4b\u5927\u8005\uff0c\u4e3a\u56fd\u4e3a\u6c11\uff1b\u4fa0\u4e4b\u5c0f\u8005\uff0c\u8def\u89c1\u4e0d\u5e73\uff0c\u62d4\u5200\u76f8\u52a9\u201d\u3002\n\u4fa0\uff01\u4fa0\u5ba2\uff01\u4fa0\u5ba2\u884c\uff01\n\u4ed6\u4eec\u662f\u523a\u5ba2\uff0c\u8fd8\u662f\u4fa0\u5ba2\uff1f\u662f\u82f1\u96c4\u6291\u6216\u56fd\u8d3c\uff1f\n\u4eba\u5728\u6c5f\u6e56\uff0c\u8eab\u4e0d\u7531\u5df1\uff01\u662f\u662f\u975e\u975e\u8c01\u4eba\u8bc4\u8bf4\uff01\n\u94db\uff01\n\u5217\u4e3a\u770b\u5b98\uff0c\u6545\u4e8b\u5f00\u573a\u4e86\uff01";
   String aboutTitle = "\u5173\u4e8e";
   /**
    * Held flags are set by keyPressed and cleared by keyReleased or showNotify; pressed flags are
    * set by keyPressed and cleared only by resetKeys, so they mean a press since the last reset.
    */
   byte leftHeld;
   byte rightHeld;
   byte upHeld;
   byte downHeld;
   byte blinkTicks;
   byte fireHeld;
   byte poisoned;
   byte key0Held;
   byte key7Held;
   byte key9Held;
   byte upPressed;
   byte downPressed;
   byte leftPressed;
   byte rightPressed;
   byte confirmKey;
   byte firePressed;
   byte cancelKey;
   byte key0Pressed;
   byte key3Pressed;
   byte key1Pressed = 1;
   byte key9Pressed;
   byte key7Pressed;
   byte key1Held;
   byte key3Held;
   byte shieldState;
   byte starPressed;
   /**
    * Current map number; updateStage, updateStory and playMusic branch on it, and saves store it
    * as their first byte.
    */
   byte mapId = 1;
   /**
    * First record byte of each slot, the saved mapId, cached by loadSaveSlots for the slot
    * screens.
    */
   byte[] slotMapIds = new byte[3];
   /**
    * Incremented once per world tick by preUpdate; MP regeneration, tile animation, the shop
    * arrow, item drops and retreat decisions all read its remainders.
    */
   int frameCounter;
   /**
    * Frame counter read by the splash and loading screens and cycled 0 to 4 by updateDialog.
    */
   byte animFrame;
   protected boolean gameLost;
   protected boolean fighting;
   protected boolean keyHeld;
   protected boolean isInitialized;
   protected boolean needsRedraw = true;
   /**
    * Set by pause(); paint shows the pause text over everything while it is set, and resetFlags
    * and initGameData clear it.
    */
   protected boolean blockInput;
   /**
    * True when the title menu or save screen was reached from a running game; it swaps entry 0 of
    * the title menu and enables the save screen's left label.
    */
   protected boolean fromGame;
   Font font;
   byte fontHeight;
   boolean debugFlag;

   /**
    * Builds the canvas in a fixed order: font, full-screen mode, the dialog box and the splash
    * images, then the 18 Item objects and the skill tables, and last the game thread, so the
    * thread starts only after every field above is set. skillSlots is allocated here with
    * skillSlotCount (3) entries, which both initGameData and loadGame write into.
    */
   public GameCanvas(Game game, Display display) {
      // Font.getFont(32, 1, 8) requests MIDP's proportional face, bold style and small size;
      // fontHeight later spaces text lines and bottom labels.
      this.font = Font.getFont(32, 1, 8);
      this.fontHeight = (byte)this.font.getHeight();
      this.debugFlag = false;
      this.setFullScreenMode(true);
      this.game = game;
      this.display = display;
      this.dialog = new DialogBox(this);
      this.loadMainImages();

      // Item ids start at 1, so itemTable[0] is left null.
      for(int index = 1; index <= this.itemCount; ++index) {
         this.itemTable[index] = new Item((byte)index);
      }

      this.skillSlots = new byte[this.skillSlotCount];
      // Skill names and MP costs are indexed by skill id minus one: skill 1 costs 10 MP, skill 2
      // costs 18 and skill 3 costs 25.
      this.skillNames = new String[]{"亢龙有悔", "回光之术", "万剑决"};
      this.skillCosts = new byte[]{(byte)10, (byte)18, (byte)25};
      // The menu helper is created before the thread starts, since drawing and hit tests call
      // through it.
      this.gameThread = new GameThread(this, game);
      this.menu = new CollisionGrid(this);
      this.gameThread.start();
   }

   public void showCanvas() {
      this.display.setCurrent(this);
   }

   /**
    * Loads the five splash images from the /ll.bin pack; loadImagesForStage drops them again on
    * its first call.
    */
   public void loadMainImages() {
      this.imgXinreli = this.loadImageFromPath("xinreli", "/ll");
      this.footerImage = this.loadImageFromPath("simlife", "/ll");
      this.imgFlash = this.loadImageFromPath("flash", "/ll");
      this.imgMonternet = this.loadImageFromPath("monternet", "/ll");
      this.cacheImage = this.loadImageFromPath("mbox", "/ll");
   }

   /**
    * Loads name.png from the /ll.bin pack.
    */
   public Image loadImage(String name) {
      return this.loadImageFromPath(name, "/ll");
   }

   /**
    * Loads name.png from the /lll.bin pack.
    */
   public Image loadLargeImage(String name) {
      return this.loadImageFromPath(name, "/lll");
   }

   /**
    * Selects the pack file pack + ".bin" and decodes the entry name + ".png" from it; for example
    * loadImage("flash") reads flash.png out of /ll.bin. Any failure, including an entry name that
    * is not in the pack, is caught, printed and turned into a null result.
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
    * Opens a pack and reads its index only when its name differs from the pack already open, so
    * consecutive images from one pack reuse the index and the stream. Exceptions are swallowed,
    * leaving the index fields as they were.
    */
   public void selectResourceFile(String fileName) {
      if(!this.resourceName.equals(fileName)) {
         try {
            this.closeResourceStream(true);
            this.resourceName = fileName;
            // A freshly made image only supplies a class for getResourceAsStream with an absolute
            // path.
            Image probe = Image.createImage(1, 1);
            this.resourceStream = new DataInputStream(probe.getClass().getResourceAsStream(this.resourceName));
            // Header: data start offset, entry count, then name, relative offset and size of each entry
            short dataStart = this.resourceStream.readShort();
            this.resourceNames = new String[this.resourceStream.readShort()];
            this.resourceOffsets = new int[this.resourceNames.length];
            this.resourceSizes = new short[this.resourceNames.length];

            for(int index = 0; index < this.resourceNames.length; ++index) {
               this.resourceNames[index] = this.resourceStream.readUTF();
               // Stored offsets are relative to the data start and are made absolute here: a data
               // start of 200 with a stored offset of 50 gives 250.
               this.resourceOffsets[index] = this.resourceStream.readInt() + dataStart;
               this.resourceSizes[index] = this.resourceStream.readShort();
            }

            // The header has just been consumed, so the stream is taken to stand at the data
            // start; forward skips in readResource are measured from this value.
            this.streamPos = dataStart;
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Finds an entry by exact name with a linear scan and returns its bytes, or null when no name
    * matches. Reading entries in ascending offset order only ever skips forward on the open
    * stream; asking for an earlier entry reopens the pack and skips from its start. Read errors
    * are swallowed, so the returned array can be partly or wholly unfilled.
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
               // Example: with streamPos 300, an entry at 420 skips 120 bytes here, while an entry
               // at 250 takes the reopen branch above.
               this.resourceStream.skip(this.resourceOffsets[index] - this.streamPos);
            } catch (Exception e) {
               ;
            }
         }

         // Sizes are shorts, so a single entry can hold at most 32767 bytes.
         byte[] data = new byte[this.resourceSizes[index]];

         try {
            this.resourceStream.readFully(data);
         } catch (Exception e) {
            ;
         }

         // Records where the stream now stands so the next lookup can skip from here instead of
         // reopening.
         this.streamPos = this.resourceOffsets[index] + this.resourceSizes[index];
         return data;
      }
   }

   /**
    * Closes the pack stream. With reset true it also forgets the pack name and index, so the next
    * selectResourceFile rereads the header; with reset false, as readResource calls it, the index
    * survives and only the stream is replaced. A missing stream makes close throw, which is
    * caught.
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
    * Loads one group of images chosen by stage: 1 the title logo, tile-layer images and base
    * tiles; 10 the shot images and entity sheets 17 to 21; 18 effect sheets, ground tiles and the
    * shop arrow; 30 the CollisionGrid assets; 40 the digit font, shadow, hero sheet, slash effects
    * and projectiles. Other values load nothing. The splash images are released first while
    * cacheImage still refers to them.
    */
   public void loadImagesForStage(int stage) {
      if(this.cacheImage != null) {
         this.releaseMainImages();
      }

      if(stage == 1) {
         this.logoImage = loadImageFile("/logo.png");

         // Stage 1 fills frontImages slots 1 to 13, 22 and 23, and stage 10 adds 17 to 21. Slots
         // 0 and 14 to 16 are not loaded here.
         for(byte index = 1; index <= 13; ++index) {
            this.frontImages[index] = loadImageFile(new StringBuffer().append("/front/").append(index).append(".png").toString());
         }

         this.frontImages[22] = loadImageFile("/front/22.png");
         this.frontImages[23] = loadImageFile("/front/23.png");

         // Base tiles come from /1.png to /10.png into imgSprites slots 1 to 10; slots 0 and 11
         // are not loaded.
         for(byte index = 1; index <= 10; ++index) {
            this.imgSprites[index] = loadImageFile(new StringBuffer().append("/").append(index).append(".png").toString());
         }
      } else if(stage == 10) {
         for(byte index = 0; index <= 3; ++index) {
            this.dragonImages[index] = loadImageFile(new StringBuffer().append("/dragon").append(index + 1).append(".png").toString());
         }

         for(byte index = 17; index <= 21; ++index) {
            this.frontImages[index] = loadImageFile(new StringBuffer().append("/front/").append(index).append(".png").toString());
         }
      } else if(stage == 18) {
         this.glowImage = loadImageFile("/npcmagic.png");
         this.effectSheet = loadImageFile("/fengAttack12.png");
         this.imgAttack34 = loadImageFile("/fengAttack34.png");
         this.imgGrass = loadImageFile("/grass.png");
         this.imgFloor = loadImageFile("/floor.png");
         this.arrowImage = loadImageFile("/arraw.png");
      } else if(stage == 30) {
         this.menu.load();
      } else if(stage == 40) {
         this.digitFont = loadImageFile("/number.png");
         this.shadowImage = loadImageFile("/shadow.png");
         this.imgWDaoguang = loadImageFile("/wdaoguang.png");
         this.effectImage = loadImageFile("/hdaoguang.png");
         this.heroSheet = loadImageFile("/47.png");
         this.imgAttacked = loadImageFile("/attacked.png");
         this.imgBullet = loadImageFile("/bullet.png");
      }
   }

   /**
    * Loads name.png from the /res.bin pack.
    */
   public Image loadResImage(String name) {
      return this.loadImageFromPath(name, "/res");
   }

   public Image loadFrontImage(String name) {
      return this.loadImageFromPath(name, "/front");
   }

   /**
    * Drops the splash images so they can be collected; loadImagesForStage tests cacheImage to know
    * whether they are still held.
    */
   public void releaseMainImages() {
      this.imgMonternet = null;
      this.cacheImage = null;
      this.imgFlash = null;
      this.imgXinreli = null;
      this.footerImage = null;
      System.gc();
   }

   /**
    * Moves one page back, stopping at page 0; scrollDown has no upper bound, and drawTextLines
    * pulls scrollTop back to the last page before drawing.
    */
   public void scrollUp() {
      if(this.scrollTop > 0) {
         --this.scrollTop;
      }

   }

   public void scrollDown() {
      ++this.scrollTop;
   }

   public void drawTextLines(Graphics g, int x, int y) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      String text = "";
      if(this.scrollTop * this.linesPerPage > this.lineCount) {
         this.scrollTop = (byte)(this.lineCount / this.linesPerPage);
      }

      for(int line = this.scrollTop * this.linesPerPage; line < (this.scrollTop + 1) * this.linesPerPage && line <= this.lineCount; ++line) {
         g.drawString(this.lines[line], x, y + (line - this.scrollTop * this.linesPerPage) * (this.fontHeight + 4), 20);
      }

   }

   /**
    * Breaks text into lines by adding one character at a time and starting a new line as soon as
    * the current one is wider than width - 10 pixels; a newline character also starts a new line.
    * The overflowing character stays on the line that became too wide. lineCount ends as the index
    * of the last line, one less than the number of lines, and pageCount is derived from it.
    */
   public void wrapText(String text, int width) {
      this.linesPerPage = 7;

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
            // With width 2 the limit is -8, so every character overflows and gets its own line,
            // which drawMenu uses to write an entry vertically.
            if(this.font.stringWidth(this.lines[this.lineCount]) > width - 10) {
               ++this.lineCount;
               // A newline right after a width break is skipped, so no empty line is produced.
               if(this.charCursor + 1 < text.length() && text.charAt(this.charCursor + 1) == '\n') {
                  ++this.charCursor;
               }
            }
         }

         ++this.charCursor;
      }

      this.scrollTop = 0;
      // Rounds the line count, lineCount + 1, up: lineCount 10 with 7 lines per page gives 2 pages.
      if((this.lineCount + 1) % this.linesPerPage != 0) {
         this.pageCount = (byte)((this.lineCount + 1) / this.linesPerPage + 1);
      } else {
         this.pageCount = (byte)((this.lineCount + 1) / this.linesPerPage);
      }

   }

   /**
    * Splits the screen into 8-pixel columns, which is 16 columns at width 128. State 3 grows a
    * black bar of wipeWidth pixels in each column, and state 1 draws 8 - wipeWidth, so
    * wipeWidth is expected to stay within 0 to 8.
    */
   void drawLoadingOverlay(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      if(this.wipeStage == 3) {
         for(byte column = 0; column < this.screenWidth / 8; ++column) {
            g.fillRect(column * 8, 0, (int)this.wipeWidth, (int)this.screenHeight);
         }
      } else if(this.wipeStage == 2) {
         g.fillRect(0, 0, (int)this.screenWidth, (int)this.screenHeight);
         String text = "载入中";
         // The loading text is centred horizontally and placed at (screenHeight - 15) / 2, which
         // is 72 on a 160-pixel screen.
         this.drawOutlinedText(g, text, (this.screenWidth - this.font.stringWidth(text)) / 2, (this.screenHeight - 15) / 2, 38655, 15198183);
      } else if(this.wipeStage == 1) {
         for(byte column = 0; column < this.screenWidth / 8; ++column) {
            g.fillRect(column * 8, 0, 8 - this.wipeWidth, (int)this.screenHeight);
         }
      }

   }

   /**
    * Draws the text four times shifted one pixel left, right, up and down in outlineColor, then
    * once in textColor on top, giving a one-pixel outline. Colours are 0xRRGGBB ints, and anchor
    * 20 places (x, y) at the text's top-left. The clip is reset to the whole screen first, so any
    * clip set by the caller is discarded.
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

   /**
    * White text with a black outline.
    */
   public void drawText(Graphics g, String text, int x, int y) {
      this.drawOutlinedText(g, text, x, y, 0, 16777215);
   }

   /**
    * Clears the game-over, fighting and pause flags.
    */
   public void resetFlags() {
      this.gameLost = false;
      this.fighting = false;
      this.blockInput = false;
   }

   /**
    * Advances the frame counter read by MP regeneration (every 60), tile animation and the shop
    * arrow.
    */
   public void preUpdate() {
      ++this.frameCounter;
   }

   /**
    * Looks up the collisionMap cell under a probe point near the player for door codes 41 to 47
    * and, when the player faces through the door, starts a wipe to another map with an arrival
    * position. The probe is (playerX + 8, playerY + 12) for doors walked into upward, (playerX +
    * 8, playerY) for downward doors, and (playerX + 12, playerY + 8) or (playerX, playerY + 8) for
    * sideways doors. A door held shut by a story condition instead turns the player back and opens
    * a dialog script. Only mapId changes here; the map itself is not reloaded in this method.
    */
   public void updateStage() {
      if(this.mapId == 1) {
         if(this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 42) {
            if(this.facing == 1 && this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 42) {
               // The map 1 north door stays shut until flags[2] is above 90, a value reached
               // through onEnemyDefeated and the story steps that follow it.
               if(this.flags[2] <= 90) {
                  this.facing = 2;
                  this.actionState = 0;
                  this.dialog.scriptId = 2;
                  this.inStory = true;
                  this.phase = 1;
                  this.dialog.loadScript(this.dialog.scriptId);
                  this.dialog.show();
                  return;
               }

               // Every transition sets nextScene 1 and wipeStage 3, which starts the column overlay,
               // then places the player at the arrival point. For example, (270, 234) is column
               // 15, row 13 of the target map.
               this.nextScene = 1;
               this.wipeStage = 3;
               this.fromGame = false;
               this.playerX = 270;
               this.playerY = 234;
               this.mapId = 2;
            }
         } else if(this.facing == 2 && this.collisionMap[this.playerY / 18][(this.playerX + 8) / 18] == 46) {
            // The south door opens only when flags[3] is exactly 92, which updateStory sets at the
            // end of the map 3 scene when flags[4] was non-zero.
            if(this.flags[3] != 92) {
               this.facing = 1;
               this.actionState = 0;
               this.dialog.scriptId = 4;
               this.inStory = false;
               this.phase = 1;
               this.dialog.loadScript(this.dialog.scriptId);
               this.dialog.show();
               return;
            }

            // Clearing storyFight here leaves both exits of map 6 open until something sets it
            // again.
            this.storyFight = false;
            this.nextScene = 1;
            this.wipeStage = 3;
            this.fromGame = false;
            this.playerX = 18;
            this.playerY = 0;
            this.mapId = 6;
         }
      } else if(this.mapId == 2) {
         // Map 2 has two exits: code 41 back to map 1 while facing down, and code 43 to map 3
         // while facing left.
         if(this.collisionMap[this.playerY / 18][(this.playerX + 8) / 18] == 41) {
            if(this.facing == 2) {
               this.nextScene = 1;
               this.wipeStage = 3;
               this.fromGame = false;
               this.playerX = 450;
               this.playerY = 0;
               this.mapId = 1;
            }
         } else if(this.collisionMap[(this.playerY + 8) / 18][(this.playerX + 12) / 18] == 43 && this.facing == 3 && this.collisionMap[(this.playerY + 8) / 18][(this.playerX + 12) / 18] == 43) {
            this.nextScene = 1;
            this.wipeStage = 3;
            this.fromGame = false;
            this.playerX = 342;
            this.playerY = 162;
            this.mapId = 3;
         }
      } else if(this.mapId == 3) {
         if(this.collisionMap[(this.playerY + 8) / 18][(this.playerX + 12) / 18] == 44) {
            if(this.facing == 3 && this.collisionMap[(this.playerY + 8) / 18][(this.playerX + 12) / 18] == 44) {
               // Map 3's door opens only once flags[3] is non-zero; at 0 the player is turned back
               // with script 8.
               if(this.flags[3] == 0) {
                  this.facing = 4;
                  this.actionState = 0;
                  this.dialog.scriptId = 8;
                  this.inStory = false;
                  this.phase = 1;
                  this.dialog.loadScript(this.dialog.scriptId);
                  this.dialog.show();
                  return;
               }

               this.nextScene = 1;
               this.wipeStage = 3;
               this.fromGame = false;
               this.playerX = 270;
               this.playerY = 54;
               this.mapId = 4;
            }
         } else if(this.collisionMap[(this.playerY + 8) / 18][this.playerX / 18] == 42 && this.facing == 4) {
            this.nextScene = 1;
            this.wipeStage = 3;
            this.fromGame = false;
            this.playerX = 0;
            this.playerY = 90;
            this.mapId = 2;
         }
      } else if(this.mapId == 4) {
         if(this.collisionMap[this.playerY / 18][(this.playerX + 8) / 18] == 45) {
            if(this.facing == 2) {
               this.nextScene = 1;
               this.wipeStage = 3;
               this.fromGame = false;
               this.playerX = 36;
               this.playerY = 0;
               this.mapId = 5;
            }
         } else if(this.collisionMap[(this.playerY + 8) / 18][this.playerX / 18] == 43 && this.facing == 4) {
            this.nextScene = 1;
            this.wipeStage = 3;
            this.fromGame = false;
            this.playerX = 0;
            this.playerY = 216;
            this.mapId = 3;
         }
      } else if(this.mapId == 5) {
         if(this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 44 && this.facing == 1 && this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 44) {
            this.nextScene = 1;
            this.wipeStage = 3;
            this.fromGame = false;
            this.playerX = 90;
            this.playerY = 270;
            this.mapId = 4;
         }
      } else if(this.mapId == 6) {
         if(this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 41) {
            if(this.facing == 1 && this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 41) {
               // While storyFight is true, both exits of map 6 are blocked by the same dialogue
               // script.
               if(this.storyFight) {
                  this.facing = 2;
                  this.actionState = 0;
                  this.dialog.scriptId = 2;
                  this.inStory = true;
                  this.phase = 1;
                  this.dialog.loadScript(this.dialog.scriptId);
                  this.dialog.show();
                  return;
               }

               this.nextScene = 1;
               this.wipeStage = 3;
               this.fromGame = false;
               this.playerX = 450;
               this.playerY = 162;
               this.mapId = 1;
            }
         } else if(this.collisionMap[this.playerY / 18][(this.playerX + 8) / 18] == 47 && this.facing == 2) {
            if(this.storyFight) {
               this.facing = 1;
               this.actionState = 0;
               this.dialog.scriptId = 2;
               this.inStory = true;
               this.phase = 1;
               this.dialog.loadScript(this.dialog.scriptId);
               this.dialog.show();
               return;
            }

            this.nextScene = 1;
            this.wipeStage = 3;
            this.fromGame = false;
            this.playerX = 180;
            this.playerY = 0;
            this.mapId = 7;
         }
      } else if(this.mapId == 7) {
         if(this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 46 && this.facing == 1 && this.collisionMap[(this.playerY + 12) / 18][(this.playerX + 8) / 18] == 46) {
            this.nextScene = 1;
            this.wipeStage = 3;
            this.fromGame = false;
            this.playerX = 162;
            this.playerY = 342;
            this.mapId = 6;
         }
      }

   }


    /**
     * Phase 99 hands the whole frame to game. Otherwise wipeStage 3 keeps the previous frame,
     * wipeStages 2 and 3 skip scene drawing, and any non-zero wipeStage adds the loading overlay on
     * top.
     */
    public void paint(Graphics g) {
        if (this.phase == 99) {
            this.game.draw(g);
            return;
        }
        g.setFont(this.font);
        if (this.wipeStage != 3) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.wipeStage != 2 && this.wipeStage != 3) {
            if (this.sceneCode == -3) {
                // Scene -3 reveals its image in two parts: the top 55 rows appear whole once
                // animFrame passes 10, while the 40 rows below are uncovered from the left,
                // animFrame * 10 pixels wide.
                g.setClip(0, (this.screenHeight - this.imgMonternet.getHeight()) / 2, this.screenWidth, 55);
                if (this.animFrame > 10) {
                    g.drawImage(this.imgMonternet, (this.screenWidth - this.imgMonternet.getWidth()) / 2, (this.screenHeight - this.imgMonternet.getHeight()) / 2, 20);
                }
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
                // The image slides down 14 pixels per frame: animFrame 0 puts it at y -22 and 4 at
                // y 34, and from frame 5 it rests at y 31.
                if (this.animFrame < 5) {
                    yy = 34 - ((4 - this.animFrame) * 14);
                } else {
                    yy = 31;
                }
                g.drawImage(this.imgXinreli, (this.screenWidth - this.imgXinreli.getWidth()) / 2, yy, 20);
                // From frame 6 one cell of the overlay image is shown through an 8 by 9 clip at a
                // fixed spot; the negative image offsets pick the cell, with columns 8 and rows 9
                // pixels apart.
                int x1 = ((this.screenWidth - this.imgXinreli.getWidth()) / 2) + 54;
                int y1 = 34;
                if (this.animFrame == 6) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.imgFlash, x1, y1, 20);
                } else if (this.animFrame == 7) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.imgFlash, x1 - 8, y1, 20);
                } else if (this.animFrame == 8) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.imgFlash, x1, y1 - 9, 20);
                } else if (this.animFrame == 9) {
                    g.setClip(x1, y1 - 1, 8, 11);
                    g.drawImage(this.imgFlash, x1, (y1 - 1) - 18, 20);
                } else if (this.animFrame == 10) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.imgFlash, x1 - 8, y1 - 9, 20);
                } else if (this.animFrame == 11) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.imgFlash, x1 - 8, y1 - 18, 20);
                } else if (this.animFrame > 11) {
                    g.setClip(x1, y1, 8, 9);
                    g.drawImage(this.imgFlash, x1 - 8, y1 - 27, 20);
                }
            } else if (this.sceneCode == 0) {
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                String text = "\u8f7d\u5165\u4e2d";
                int fontX = (this.screenWidth - this.font.stringWidth(text)) / 2;
                int fontY = (this.screenHeight - 15) / 2;
                drawOutlinedText(g, text, fontX, fontY, 38655, 15198183);
                // The bar's filled width maps animFrame 0 to 48 onto 90 pixels: animFrame 24 gives
                // 24 * 100 / 48 = 50 percent, so 45 pixels. Past frame 48 the bar is not drawn.
                int barWidth = 90;
                int barHeight = 2;
                int barX = fontX - 23;
                int barY = fontY + 40;
                if (this.animFrame <= 48) {
                    // CollisionBox serves only as a rectangle holder for the bar's position and
                    // filled size; the rounded frame around it spans the full 90 pixels whatever
                    // the fill.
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
                // The title shows the frame, the logo at (12, 14) and the current menu entry
                // written vertically at (90, 87) by drawMenu.
                g.drawImage(this.logoImage, 12, 14, 20);
                g.setClip(110, 59, 16, 16);
                drawMenu(g, 90, 87);
            } else if (this.sceneCode == 8 || this.sceneCode == 9) {
                drawFrame(g);
                g.setColor(16777215);
                // The page text appears only once the wipe has finished.
                if (this.wipeStage == 0) {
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
                // soundChoice 0 highlights the first option with a filled square at (38, 58); any
                // other value highlights the second at (68, 88).
                if (this.soundChoice == 0) {
                    this.menu.draw(g);
                    g.setColor(16185608);
                    g.fillRect(38, 58, 22, 22);
                    this.menu.drawText(g, "\u5f00", 38 + 2, 58 + 2, 11021071);
                    this.menu.drawText(g, "\u5173", 70, 90, 9538681);
                } else {
                    this.menu.draw(g);
                    g.setColor(16185608);
                    g.fillRect(68, 88, 22, 22);
                    this.menu.drawText(g, "\u5f00", 40, 60, 9538681);
                    this.menu.drawText(g, "\u5173", 68 + 2, 88 + 2, 11021071);
                }
                drawOutlinedText(g, "\u786e\u5b9a", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                drawOutlinedText(g, "\u8fd4\u56de", (128 - this.font.stringWidth("\u8fd4\u56de")) - 2, (160 - this.fontHeight) - 2, 0, 16251862);
            } else if (this.sceneCode == 7) {
                drawFrame(g);
                drawOutlinedText(g, "\u4fdd\u5b58\u8fdb\u5ea6", (this.screenWidth - this.font.stringWidth("\u4fdd\u5b58\u8fdb\u5ea6")) / 2, 2, 0, 16251862);
                // The slot selected by slotIndex is drawn in the highlight colour; slot rows sit
                // at y 50, 75 and 100.
                if (this.slotIndex == 0) {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 11021071);
                } else {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 9538681);
                }
                if (this.slotIndex == 1) {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 11021071);
                } else {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 9538681);
                }
                if (this.slotIndex == 2) {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 11021071);
                } else {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 9538681);
                }
                drawOutlinedText(g, "\u8fd4\u56de", (128 - this.font.stringWidth("\u8fd4\u56de")) - 2, (160 - this.fontHeight) - 2, 0, 16251862);
                // The save screen's left label appears only when it was reached from a game, and
                // names an overwrite when the selected slot already holds a record.
                if (this.fromGame) {
                    if (this.slotUsed[this.slotIndex] == 1) {
                        drawOutlinedText(g, "\u8986\u76d6", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                    } else {
                        drawOutlinedText(g, "\u786e\u5b9a", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                    }
                }
            } else if (this.sceneCode == 10) {
                drawFrame(g);
                drawOutlinedText(g, "\u8bfb\u53d6\u8fdb\u5ea6", (this.screenWidth - this.font.stringWidth("\u8bfb\u53d6\u8fdb\u5ea6")) / 2, 2, 0, 16251862);
                if (this.slotIndex == 0) {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 11021071);
                } else {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e00", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e00")) / 2, 50, 9538681);
                }
                if (this.slotIndex == 1) {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 11021071);
                } else {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 75, 9538681);
                }
                if (this.slotIndex == 2) {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 11021071);
                } else {
                    this.menu.drawText(g, "\u6e38\u620f\u8fdb\u5ea6\u4e09", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u8fdb\u5ea6\u4e8c")) / 2, 100, 9538681);
                }
                drawOutlinedText(g, "\u8fd4\u56de", (128 - this.font.stringWidth("\u8fd4\u56de")) - 2, (160 - this.fontHeight) - 2, 0, 16251862);
                // The load screen offers its confirm label only for a slot that holds a record.
                if (this.slotUsed[this.slotIndex] == 1) {
                    drawOutlinedText(g, "\u786e\u5b9a", 2, (160 - this.fontHeight) - 2, 0, 16251862);
                }
            } else if (this.sceneCode == 1) {
                // The map view runs updateState while painting, so the camera and the derived
                // stats follow the player every frame, except in dialog (phase 1) and story scenes
                // (phase 3), where story code moves the camera itself.
                if (this.phase != 1 && this.phase != 3) {
                    updateState();
                }
                // An exception while drawing the map is printed and the HUD and panels are still
                // drawn.
                try {
                    drawMap(g);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                drawHud(g, (short) 0, (short) 102);
                drawOverlay(g);
                // The phase picks the panel drawn over the map: dialog in phase 1, the in-game
                // menu in phase 2, the shop in phases 4 and 5.
                if (this.phase == 1) {
                    paintDialog(g);
                } else if (this.phase == 2) {
                    paintScreen(g);
                } else if (this.phase == 4 || this.phase == 5) {
                    drawShop(g);
                }
                if (this.messageShown) {
                    drawMessage(g);
                }
                if (this.gameLost) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawOutlinedText(g, "\u6e38\u620f\u5931\u8d25", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u5931\u8d25")) / 2, (this.screenHeight - 15) / 2, 0, 16251862);
                }
            }
        }
        // The wipe overlay and the pause text come after the scene so they cover it.
        if (this.wipeStage != 0) {
            drawLoadingOverlay(g);
        }
        if (this.blockInput) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            drawOutlinedText(g, "\u6e38\u620f\u6682\u505c\uff01", (this.screenWidth - this.font.stringWidth("\u6e38\u620f\u6682\u505c\uff01")) / 2, (this.screenHeight - 15) / 2, 38655, 15198183);
            drawOutlinedText(g, "\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed\uff01", (this.screenWidth - this.font.stringWidth("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed\uff01")) / 2, ((this.screenHeight - 15) / 2) + 20, 38655, 15198183);
        }
        if (this.debugFlag) {
        }
    }

    /**
     * Turns a key into byte flags. Codes -6, -5 and -7 are handled first as confirmKey, fire and
     * cancelKey, and for them no game action is looked up. Other keys go through getGameAction,
     * where 1, 2, 5, 6 and 8 are Canvas.UP, LEFT, RIGHT, DOWN and FIRE.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == -6) {
            this.confirmKey = 1;

        } else if (keyCode == -5) {
            this.firePressed = 1;
            this.fireHeld = 1;
        } else if (keyCode == -7) {
            this.cancelKey = 1;
        } else {
            switch (getGameAction(keyCode)) {
                case 1:
                    this.upHeld = 1;
                    this.upPressed = 1;
                    break;
                case 2:
                    this.leftHeld = 1;
                    this.leftPressed = 1;
                    break;
                case 5:
                    this.rightHeld = 1;
                    this.rightPressed = 1;
                    break;
                case 6:
                    this.downHeld = 1;
                    this.downPressed = 1;
                    break;
                case 8:
                    this.fireHeld = 1;
                    this.firePressed = 1;
                    break;
            }
            // Positive codes are also matched as characters: 42 is '*', and 48, 49, 51, 55 and 57
            // are the digits 0, 1, 3, 7 and 9. A digit key can therefore set a direction flag from
            // its game action and its own key flag in one press.
            if (keyCode > 0) {
                switch (keyCode) {
                    case 42:
                        this.starPressed = 1;
                        return;
                    case 48:
                        this.key0Pressed = 1;

                        this.key0Held = 1;
                        return;
                    case 49:
                        this.key1Held = 1;
                        this.key1Pressed = 1;
                        return;
                    case 51:
                        this.key3Held = 1;
                        this.key3Pressed = 1;
                        return;
                    case 55:
                        this.key7Pressed = 1;
                        this.key7Held = 1;
                        return;
                    case 57:
                        this.key9Pressed = 1;
                        this.key9Held = 1;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Clears held flags only; pressed flags survive a release until resetKeys. Unlike keyPressed,
     * every code other than -5 goes through getGameAction here.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == -5) {
            this.fireHeld = 0;
        } else {
            switch (getGameAction(keyCode)) {
                case 1:
                    this.upHeld = 0;
                    break;
                case 2:
                    this.leftHeld = 0;
                    break;
                case 5:
                    this.rightHeld = 0;
                    break;
                case 6:
                    this.downHeld = 0;
                    break;
                case 8:
                    this.fireHeld = 0;
                    break;
            }
        }
        // Releasing '1' also clears upHeld and leftHeld, and releasing '3' also clears upHeld and
        // rightHeld.
        if (keyCode > 0) {
            switch (keyCode) {
                case 48:
                    this.key0Held = 0;
                    return;
                case 49:
                    this.key1Held = 0;
                    this.upHeld = 0;
                    this.leftHeld = 0;
                    return;
                case 51:
                    this.key3Held = 0;
                    this.upHeld = 0;
                    this.rightHeld = 0;
                    return;
                case 55:
                    this.key7Held = 0;
                    return;
                case 57:
                    this.key9Held = 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Clears every one-shot pressed flag plus shieldState and starPressed, leaving held flags
     * alone; until this runs, a single press keeps reading as pressed.
     */
    public void resetKeys() {
        this.upPressed = 0;
        this.downPressed = 0;
        this.leftPressed = 0;
        this.rightPressed = 0;
        this.confirmKey = 0;
        this.firePressed = 0;
        this.cancelKey = 0;
        this.key0Pressed = 0;
        this.key7Pressed = 0;
        this.key9Pressed = 0;
        this.key1Pressed = 0;
        this.key3Pressed = 0;
        this.shieldState = 0;
        this.starPressed = 0;
    }

    /**
     * On becoming visible, clears all pressed and held flags, so a key released while the canvas
     * was hidden does not stay held, and marks the screen for redraw.
     */
    public void showNotify() {
        this.needsRedraw = true;
        resetKeys();
        this.upHeld = 0;
        this.downHeld = 0;
        this.leftHeld = 0;
        this.rightHeld = 0;
        this.fireHeld = 0;
        // Phase 99 belongs to game's own page, so music is resumed only outside it.
        if (this.phase != 99) {
            this.game.music.control(0);
        }
    }

    /**
     * Pauses only when the scene is not 0 and wipeStage is 0.
     */
    public void hideNotify() {
        if (this.phase != 99) {
            this.game.music.control(2);
            this.game.music.control(3);
            if (!(this.sceneCode == 0 || this.wipeStage != 0)) {
                pause();
            }
        }
    }

    /**
     * Sets blockInput, which paint shows as the pause text, and sends control(2) to the music
     * object; phase 99 is left alone.
     */
    public void pause() {
        if (this.phase != 99) {
            this.game.music.control(2);
            this.blockInput = true;
        }
    }

    /**
     * Marks each of the three slots as used or empty in slotUsed and caches the first byte of
     * its record in slotMapIds. An exception stops the loop, so later slots keep their previous
     * values.
     */
    public void loadSaveSlots() {
        try {
            for (byte slot = 0; slot < 3; slot++) {
                // Opening with true creates an empty store for a slot that has none, so the slot
                // simply reads as unused.
                RecordStore record = RecordStore.openRecordStore("file" + slot, true);
                RecordEnumeration enumRecords = record.enumerateRecords(null, null, true);
                if (enumRecords.hasNextElement()) {
                    this.slotUsed[slot] = 1;
                    // On a fresh enumeration previousRecordId returns the last record; reset() on
                    // the byte stream returns it to offset 0 before the first byte is read.
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record.getRecord(enumRecords.previousRecordId())));
                    dis.reset();
                    this.slotMapIds[slot] = (byte) dis.read();
                } else {
                    this.slotUsed[slot] = 0;
                }
                enumRecords.destroy();
                record.closeRecordStore();
            }
        } catch (Exception e) {
            return;
        } finally {
            System.gc();
        }
    }

    /**
     * Reads the chosen slot's record back in exactly the order saveGame writes it and returns
     * true, or false when the slot is empty or a read fails. The layout is 27 bytes of player
     * fields, skill slots and the enemy count, 9 bytes per enemy, then 18 item counts, the
     * storyFight flag, spawnCount, two spawn points and the 50 flags: 105 bytes plus 9 per enemy,
     * so a save with 10 enemies is 195 bytes. Fields read before a failure keep their new values.
     */
    public boolean loadGame() {
        try {
            RecordStore record;
            // saveSlot 0 and 1 pick file0 and file1; any other value uses file2.
            if (this.saveSlot == 0) {
                record = RecordStore.openRecordStore("file0", true);
            } else if (this.saveSlot == 1) {
                record = RecordStore.openRecordStore("file1", true);
            } else {
                record = RecordStore.openRecordStore("file2", true);
            }
            RecordEnumeration enumRecords = record.enumerateRecords(null, null, true);
            if (!enumRecords.hasNextElement()) {
                enumRecords.destroy();
                record.closeRecordStore();
                return false;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record.getRecord(enumRecords.previousRecordId())));
            dis.reset();
            // This first byte is the same one loadSaveSlots caches in slotMapIds for the slot list.
            this.mapId = (byte) dis.read();
            this.level = (byte) dis.read();
            this.playerX = dis.readShort();
            this.playerY = dis.readShort();
            this.health = dis.readShort();
            this.mp = dis.readShort();
            this.score = dis.readInt();
            this.money = dis.readInt();
            this.weaponSlot = (byte) dis.read();
            this.helmetSlot = (byte) dis.read();
            this.armorSlot = (byte) dis.read();
            this.chosenSkill = (byte) dis.read();
            this.facing = (byte) dis.read();
            // skillSlots must already be allocated. Its length decides how many bytes are consumed
            // here, so resizing it shifts every later field.
            dis.read(this.skillSlots);
            // A loaded game always resumes in world mode.
            this.phase = 0;
            // The stored count must not exceed maxEnemies. A larger value throws inside the loop and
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
            for (byte i2 = 1; i2 <= 18; i2 = (byte) (i2 + 1)) {
                this.itemTable[i2].count = (byte) dis.read();
            }
            // itemList is rebuilt from the counts just read, before the remaining fields.
            refreshItemList();
            this.storyFight = dis.readBoolean();
            this.spawnCount = (byte) dis.read();
            for (byte i3 = 0; i3 < 2; i3 = (byte) (i3 + 1)) {
                this.spawnX[i3] = dis.readShort();
                this.spawnY[i3] = dis.readShort();
            }
            dis.read(this.flags);
            this.canAttack = true;
            enumRecords.destroy();
            record.closeRecordStore();
            updateState();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

  /** 游戏存档记录 */
  public void saveGame() {
    if (tickCount % 3 == 0) {
      System.out.println("gamemap before store: " + mapId);
    }
    try {
    // The record is built in memory first, in the order loadGame reads it: bytes go through
    // write(int), which keeps only the low eight bits, and shorts and ints are written big-endian.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);

    out.write(mapId);//地图编号
    out.write(level);//等级
    out.writeShort(playerX);//玩家位置
    out.writeShort(playerY);//玩家位置
    out.writeShort(health);//当前生命值
    out.writeShort(mp);//当前内力
    out.writeInt(score);//当前经验
    out.writeInt(money);


    out.write(weaponSlot);
    out.write(helmetSlot);
    out.write(armorSlot);
    out.write(chosenSkill);
    out.write(facing);//英雄面向

    // Writes skillSlots.length bytes; loadGame reads the same number back into its own skillSlots
    // array.
    out.write(skillSlots);
    out.write(enemyCount);//当前场景的怪物数量


    for (int i = 0; i < enemyCount; ++i) {
      out.writeShort(enemyX[i]);
      out.writeShort(enemyY[i]);
      out.write(entityType[i]);
      out.write(dir[i]);
      out.write(enemyState[i]);
      out.writeShort(enemyHealth[i]);
    }

    // Item counts are written for ids 1 to 18 only, since itemTable[0] is null.
    for (byte b = 1; b <= 18; ++b) {
      out.write(itemTable[b].count);
    }

    out.writeBoolean(storyFight);
    out.write(spawnCount);
    for (byte b = 0; b < 2; ++b) {
      out.writeShort(spawnX[b]);
      out.writeShort(spawnY[b]);
    }

    out.write(flags);
    byte[] bytes = byteStream.toByteArray();
    RecordStore store;
    if (saveSlot == 0)
      store = RecordStore.openRecordStore("file0", true);
    else if (saveSlot == 1)
      store = RecordStore.openRecordStore("file1", true);
    else
      store = RecordStore.openRecordStore("file2", true);
    // The first existing record is overwritten in place and an empty store gets a new record, so
    // each slot holds one save. Any record-store or stream failure is printed and the save is
    // abandoned.
    if (store != null) {
      RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, true);
      recordEnumeration.reset();
      int id;
      if (recordEnumeration.hasNextElement()) {
        id = recordEnumeration.nextRecordId();
        store.setRecord(id, bytes, 0, bytes.length);
      } else
        store.addRecord(bytes, 0, bytes.length);
      recordEnumeration.destroy();
      store.closeRecordStore();
    }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** 地图加载和移动 */
  public void loadMap(byte map) {//地图加载
    
    System.out.println("readmap " + map);
    // The damage choice reads the mapId field, not the map argument, so it follows whatever map
    // number is current when this runs.
    if (mapId == 6) {
      type18Damage = 30;
    } else {
      type18Damage = 10;
    }
    // 释放上一个地图所使用的资源
    baseMap = null;
    tileMap = null;
    collisionMap = null;
    mapReader = null;

    spawnCount = 0;
    // All 20 slots get a random starting direction 1 to 4 and are reset to state 0 with timer 0,
    // including slots beyond the entities this map spawns.
    for (int i = 0; i < maxEnemies; i++) {
      this.dir[i] = (byte)(Math.abs(this.random.nextInt()) % 4 + 1);
    }
    for (int i = 0; i < maxEnemies; i++) {
      this.enemyState[i] = 0;
    }
    for (int i = 0; i < maxEnemies; i++) {
      this.enemyTimer[i] = 0;
    }

    System.gc();

    // 声明并初始化用于读取文件头信息的缓冲区
    byte[] buf = new byte[8];
    // Reads the resource /mapN.map for map number N, for example /map3.map. Its 8-byte header
    // gives the row count in byte 0 and the column count in byte 3; the other header bytes are not
    // read here.
    try {
      // 创建输入流
      mapReader = new DataInputStream(getClass().getResourceAsStream("/" + "map".concat(String.valueOf(map)).concat(".map")));
      // 读取地图基本文件
      mapReader.readFully(buf);
      rows = buf[0]; // 读取行数
      cols = buf[3]; // 读取列数
      // The three layers follow the header as rows * cols bytes each, row by row: base, then tile,
      // then collision.
      baseMap = new byte[rows][cols];
      tileMap = new byte[rows][cols];
      collisionMap = new byte[rows][cols];
      for (byte i = 0; i < rows; i++) // 读取底层数据
       mapReader.readFully(baseMap[i]);
      
      for (byte j = 0; j < rows; j++) // 读取表层数据
       mapReader.readFully(tileMap[j]);
      
      for (byte k = 0; k < rows; k++) // 读取碰撞数据
       mapReader.readFully(collisionMap[k]);
      
      mapReader.close(); // 关闭流
    } catch (Exception e) {
      // 如果发生异常，则打印错误信息
      e.printStackTrace();
      // A read failure is only printed; the arrays keep whatever was read, and the scans below
      // still walk them.
      System.out.println("error in reading map");
    }
    

    // Resetting colliderCount discards the previous map's boxes, because only the first
    // colliderCount entries are ever read.
    colliderCount = 0;
    for (byte b = 0; b < colliderCount; b = (byte)(b + 1)) {
      this.colliders[colliderCount] = null;
    }
    
    System.gc();
    for (byte i4 = 0; i4 < rows; i4 = (byte)(i4 + 1)) {
      for (byte i5 = 0; i5 < cols; i5 = (byte)(i5 + 1)) {
        // Cell value 127 is solid: its box starts 5 px below the 18 px tile top and is 14 px high,
        // e.g. row 2, col 3 gives a box at (54, 41). More than 40 such cells overflows colliders.
        if ((collisionMap)[i4][i5] == 127) {
          this.colliders[colliderCount] = new CollisionBox((short)(i5 * 18), (short)(i4 * 18 + 5), 18, 14);
          colliderCount++;
        }
      }
    }
    
    System.out.println("colliderCount: " + colliderCount);
    
    // Entity and spawn counts restart at zero before the tile layer is scanned, and entities are
    // numbered in row-major order, so the first code found nearest the top-left becomes index 0.
    enemyCount = 0;
    spawnCount = 0;
    stepCounter = 0;
    actionState = 0;
    for (byte row = 0; row < rows; row = (byte)(row + 1)) {
      for (byte col = 0; col < cols; col = (byte)(col + 1)) {
        // Codes 17 to 21 become entities and are cleared from tileMap; at most maxEnemies (20) fit.
        // Type 19 starts with type19Health, 120.
        if ((tileMap)[row][col] == 17) {
          this.enemyX[enemyCount] = (short)(col * 18);
          this.enemyY[enemyCount] = (short)(row * 18);
          this.entityType[enemyCount] = 17;
          this.enemyHealth[enemyCount] = type17Health;
          enemyCount++;
          
          (tileMap)[row][col] = 0;
        } else if ((tileMap)[row][col] == 18) {
          
          this.enemyX[enemyCount] = (short)(col * 18);
          this.enemyY[enemyCount] = (short)(row * 18);
          this.entityType[enemyCount] = 18;
          this.enemyHealth[enemyCount] = type18Health;
          enemyCount++;
          
          (tileMap)[row][col] = 0;
        } else if ((tileMap)[row][col] == 19) {
          
          this.enemyX[enemyCount] = (short)(col * 18);
          this.enemyY[enemyCount] = (short)(row * 18);
          this.entityType[enemyCount] = 19;
          this.enemyHealth[enemyCount] = type19Health;
          enemyCount++;
          
          (tileMap)[row][col] = 0;
        } else if ((tileMap)[row][col] == 20) {
          
          this.enemyX[enemyCount] = (short)(col * 18);
          this.enemyY[enemyCount] = (short)(row * 18);
          this.entityType[enemyCount] = 20;
          this.enemyHealth[enemyCount] = type20Health;
          enemyCount++;
          
          (tileMap)[row][col] = 0;
        } else if ((tileMap)[row][col] == 21) {
          
          this.enemyX[enemyCount] = (short)(col * 18);
          this.enemyY[enemyCount] = (short)(row * 18);
          this.entityType[enemyCount] = 21;
          this.enemyHealth[enemyCount] = type21Health;
          enemyCount++;
          
          (tileMap)[row][col] = 0;
        } else if ((tileMap)[row][col] == 30) {
          
          // Code 30 marks the spots where story enemies appear; spawnX holds only two.
          this.spawnX[spawnCount] = (short)(col * 18);
          this.spawnY[spawnCount] = (short)(row * 18);
          spawnCount++;
          
          (tileMap)[row][col] = 0;
        }
      }
    }
  }

  /**
   * 绘制指定行中位于玩家上方且在屏幕范围内的敌人
   */
  public void paintRowAboveLimit(Graphics g, int b) {
    g.setClip(0, 0, 176, 208);
    // Entities whose y is above playerY are drawn before the player in drawMap's row loop, so the
    // player overlaps them. The view test here is wider than drawSprite's own, which still returns
    // early outside its tighter bounds.
    for (int i = 0; i < enemyCount; ++i) {
      if (enemyX[i] - cameraX >= -18 && enemyX[i] - cameraX <= 208 && enemyY[i] - cameraY >= -18 && enemyY[i] - cameraY <= 228 && enemyY[i] / 18 == b && enemyY[i] < playerY && enemyState[i] != 3)
        drawSprite(g, i);
    }
  }

  /**
   * 绘制指定行中不在玩家上方的敌人
   */
  public void paintRowBelowLimit(Graphics g, int b) {
    g.setClip(0, 0, 176, 208);
    for (int i = 0; i < enemyCount; ++i) {
      // Entities level with or below the player are drawn after it in the same row and overlap it;
      // dead entities (state 3) are skipped.
      if (enemyY[i] / 18 == b && enemyY[i] >= playerY && enemyState[i] != 3) drawSprite(g, i);
    }
  }

  /**
   * Loads a standalone PNG resource by absolute path; a missing or unreadable file prints a
   * message and returns null, leaving the caller's field null.
   */
  public static Image loadImageFile(String path) {
    try {
      return Image.createImage(path);
    } catch (final Exception e) {
      System.out.println("Load " + path + "Error! Please check!");
      e.printStackTrace();
      return null;
    }
  }

  int tickCount = 0;

  byte maxLevel = 16; //最大等级

	/**
	 * Enemy projectiles created by ranged entities in updateEnemies, moved by updateMissiles and
	 * drawn row by row by drawMissiles.
	 */
	Vector bullets = new Vector();

	// draws the entity at the given index, picking the frame by type, state and direction
	public void drawSprite(Graphics g, int ix) {
		// Entities more than 18 pixels left of or above the view, or more than 128 right of or 170
		// below its origin, are not drawn.
		if (enemyX[ix] - cameraX < -18
				|| enemyX[ix] - cameraX > 128
				|| enemyY[ix] - cameraY < -18
				|| enemyY[ix] - cameraY > 170) {
			return;
		}

		// There are three drawing paths: type 18 draws cells of its sheet through menu.drawFrame,
		// while types 19 and 21 and types 17 and 20 draw their whole sheet under a 20 by 25 clip,
		// shifting the image left and up so one cell falls under the clip. In the clip paths dir 1
		// uses sheet row 25, dir 2 row 0, dir 3 row 50 and dir 4 row 75; type 18's sheet puts dir
		// 1 at row 0 and dir 2 at row 25.
		if (entityType[ix] != 17 && entityType[ix] != 20) {

			if (entityType[ix] == 18) {

				// Type 18's clip starts 11 pixels above the entity and is 29 tall; every path
				// draws the shadow 10 pixels below the entity's y.
				g.setClip(enemyX[ix] - 1 - cameraX, enemyY[ix] - 11 - cameraY,
						20, 29);
				g.drawImage(shadowImage, enemyX[ix] - 1 - cameraX, enemyY[ix] - 7
						+ 17 - cameraY, 0);
				if (enemyState[ix] == 0 || enemyState[ix] == 20) {
					if (dir[ix] == 1) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 0, 0);
					} else if (dir[ix] == 2) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 0, 25);
					} else if (dir[ix] == 3) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 0, 50);
					} else if (dir[ix] == 4) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 0, 75);
					}
				} else if (enemyState[ix] == 1 || enemyState[ix] == 5) {
					if (dir[ix] == 1) {
						// Walk frames: timer 2 and 4 reuse the standing cell at column 0, while
						// timer 1 and 3 pick column 20 + timer / 3 * 20, that is 20 and 40.
						if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25, 0, 0);
						} else {
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25, 20 + enemyTimer[ix]
											/ 3 * 20, 0);
						}
					} else if (dir[ix] == 2) {
						if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25, 0, 25);
						} else {
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25, 20 + enemyTimer[ix]
											/ 3 * 20, 25);
						}
					} else if (dir[ix] == 3) {
						if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25, 0, 50);
						} else {
							// Sideways walking alternates only between columns 0 and 20, from
							// timer % 2 * 20.
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25,
									enemyTimer[ix] % 2 * 20, 50);
						}
					} else if (dir[ix] == 4) {
						if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25, 0, 75);
						} else {
							menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
									enemyY[ix] - 7, 20, 25,
									enemyTimer[ix] % 2 * 20, 75);
						}
					}
				} else if (enemyState[ix] == 2) {
					if (dir[ix] == 1) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 60, 0);
					} else if (dir[ix] == 2) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 60, 25);
					} else if (dir[ix] == 3) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 40, 50);
					} else if (dir[ix] == 4) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1,
								enemyY[ix] - 7, 20, 25, 40, 75);
					}

					// Drawing consumes state 2: after one struck frame the entity returns to idle,
					// so updateEnemies sees state 2 only until the next paint.
					enemyState[ix] = 0;
				} else if (enemyState[ix] == 9) {
					if (dir[ix] == 1) {
						// Flinching (state 9) shifts the struck pose 4 pixels right on even timer
						// values and 4 left on odd ones, which makes the sprite shake.
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1 + 4 - enemyTimer[ix]
								% 2 * 8, enemyY[ix] - 7, 20, 25, 60, 0);
					} else if (dir[ix] == 2) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1 + 4 - enemyTimer[ix]
								% 2 * 8, enemyY[ix] - 7, 20, 25, 60, 25);
					} else if (dir[ix] == 3) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1 + 4 - enemyTimer[ix]
								% 2 * 8, enemyY[ix] - 7, 20, 25, 40, 50);
					} else if (dir[ix] == 4) {
						menu.drawFrame(g, frontImages[18], enemyX[ix] - 1 + 4 - enemyTimer[ix]
								% 2 * 8, enemyY[ix] - 7, 20, 25, 40, 75);
					}

				} else if (enemyState[ix] == 4) {
					if (dir[ix] == 1) {
						// Attack cells come from separate sheets: the up and down swings are 20 by
						// 33 cells of effectSheet and the sideways ones 37 by 25 cells of
						// imgAttack34, with frame (timer - 1) % 3; the left swing is moved 20
						// pixels left so it extends in front of the entity.
						menu.drawFrame(g, effectSheet, enemyX[ix] - 1, enemyY[ix] - 7
								- 10, 20, 33, (enemyTimer[ix] - 1) % 3 * 20, 0);
					} else if (dir[ix] == 2) {
						menu.drawFrame(g, effectSheet, enemyX[ix] - 1, enemyY[ix] - 7,
								20, 33, (enemyTimer[ix] - 1) % 3 * 20, 33);
					} else if (dir[ix] == 3) {
						menu.drawFrame(g, imgAttack34, enemyX[ix] - 1 - 20, enemyY[ix]
								- 7, 37, 25, (enemyTimer[ix] - 1) % 3 * 37, 0);
					} else if (dir[ix] == 4) {
						menu.drawFrame(g, imgAttack34, enemyX[ix] - 1, enemyY[ix] - 7,
								37, 25, (enemyTimer[ix] - 1) % 3 * 37, 25);
					}

				}
			} else {
				// Any type outside 17 to 21 draws nothing.
				if (entityType[ix] != 19 && entityType[ix] != 21) {

					return;
				}

				g.setClip(enemyX[ix] - 1 - cameraX, enemyY[ix] - 7 - cameraY, 20,
						25);
				g.drawImage(shadowImage, enemyX[ix] - 1 - cameraX, enemyY[ix] - 7
						+ 17 - cameraY, 0);
				if (enemyState[ix] == 0) {
					if (dir[ix] == 1) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
					} else if (dir[ix] == 2) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- cameraX, enemyY[ix] - 7 - cameraY, 0);
					} else if (dir[ix] == 3) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
					} else if (dir[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
					}
				} else if (enemyState[ix] == 1 || enemyState[ix] == 5) {
					if (dir[ix] == 1) {
						if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
						} else {
							// Walk cells sit at x 20 and 40 for timer 1 and 3 up or down, and at x
							// 20 for odd timers sideways; the image is shifted left by that
							// amount.
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- 20 - 20 * (enemyTimer[ix] / 3) - cameraX,
									enemyY[ix] - 7 - 25 - cameraY, 0);
						}
					} else if (dir[ix] == 2) {
						if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- cameraX, enemyY[ix] - 7 - cameraY, 0);
						} else {
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- 20 - 20 * (enemyTimer[ix] / 3) - cameraX,
									enemyY[ix] - 7 - cameraY, 0);
						}
					} else if (dir[ix] == 3) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 20 * (enemyTimer[ix] % 2) - cameraX, enemyY[ix]
								- 7 - 50 - cameraY, 0);
					} else if (dir[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 20 * (enemyTimer[ix] % 2) - cameraX, enemyY[ix]
								- 7 - 75 - cameraY, 0);
					}
				} else if (enemyState[ix] == 2) {
					if (dir[ix] == 1) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 100 - cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
					} else if (dir[ix] == 2) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 100 - cameraX, enemyY[ix] - 7 - cameraY, 0);
					} else if (dir[ix] == 3) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 100 - cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
					} else if (dir[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 100 - cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
					}

					// The struck pose is at x 100, and drawing it moves a ranged entity straight
					// into the attack state, so a struck shooter begins its firing sequence.
					enemyState[ix] = 4;
				} else if (enemyState[ix] == 9) {
					g.setClip(enemyX[ix] - 1 - cameraX + 4 - enemyTimer[ix] % 2 * 8,
							enemyY[ix] - 7 - cameraY, 20, 25);
					if (dir[ix] == 1) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 100
								- cameraX + 4 - enemyTimer[ix] % 2 * 8,
								enemyY[ix] - 7 - 25 - cameraY, 0);
					} else if (dir[ix] == 2) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 100
								- cameraX + 4 - enemyTimer[ix] % 2 * 8, enemyY[ix] - 7
								- cameraY, 0);
					} else if (dir[ix] == 3) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 100
								- cameraX + 4 - enemyTimer[ix] % 2 * 8, enemyY[ix] - 7
								- 50 - cameraY, 0);
					} else if (dir[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 100
								- cameraX + 4 - enemyTimer[ix] % 2 * 8, enemyY[ix] - 7
								- 75 - cameraY, 0);
					}

				} else if (enemyState[ix] == 4 || enemyState[ix] == 6) {
					// In states 4 and 6 a timer that is a multiple of 6 shows the cell at x 60,
					// any other value the cell at x 40.
					if (enemyTimer[ix] % 6 == 0) {
						if (dir[ix] == 1) {
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- 60 - cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
						} else if (dir[ix] == 2) {
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- 60 - cameraX, enemyY[ix] - 7 - cameraY, 0);
						} else if (dir[ix] == 3) {
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- 60 - cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
						} else if (dir[ix] == 4) {
							g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
									- 60 - cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
						}
					} else if (dir[ix] == 1) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 40 - cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
					} else if (dir[ix] == 2) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 40 - cameraX, enemyY[ix] - 7 - cameraY, 0);
					} else if (dir[ix] == 3) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 40 - cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
					} else if (dir[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 40 - cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
					}
				}
			}
		} else {

			g.setClip(enemyX[ix] - 1 - cameraX, enemyY[ix] - 7 - cameraY, 20,
					25);
			g.drawImage(shadowImage, enemyX[ix] - 1 - cameraX, enemyY[ix] - 7
					+ 17 - cameraY, 0);
			// Types 17 and 20 use x 140 for the struck pose and x 80 or 60 while attacking, with
			// the x 80 cell on timer multiples of 6, the tick on which updateEnemies deals melee
			// damage.
			if (enemyState[ix] == 0) {
				if (dir[ix] == 1) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
				} else if (dir[ix] == 2) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- cameraX, enemyY[ix] - 7 - cameraY, 0);
				} else if (dir[ix] == 3) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
				} else if (dir[ix] == 4) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
				}
			} else if (enemyState[ix] == 1) {
				if (dir[ix] == 1) {
					if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
					} else {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 20 - 20 * (enemyTimer[ix] / 3) - cameraX,
								enemyY[ix] - 7 - 26 - cameraY, 0);
					}
				} else if (dir[ix] == 2) {
					if (enemyTimer[ix] == 2 || enemyTimer[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- cameraX, enemyY[ix] - 7 - cameraY, 0);
					} else {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 20 - 20 * (enemyTimer[ix] / 3) - cameraX,
								enemyY[ix] - 7 - cameraY, 0);
					}
				} else if (dir[ix] == 3) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 20 * (enemyTimer[ix] % 2) - cameraX, enemyY[ix]
							- 7 - 51 - cameraY, 0);
				} else if (dir[ix] == 4) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 20 * (enemyTimer[ix] % 2) - cameraX, enemyY[ix]
							- 7 - 75 - cameraY, 0);
				}
			} else if (enemyState[ix] == 2) {
				if (dir[ix] == 1) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 140 - cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
				} else if (dir[ix] == 2) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 140 - cameraX, enemyY[ix] - 7 - cameraY, 0);
				} else if (dir[ix] == 3) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 140 - cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
				} else if (dir[ix] == 4) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 140 - cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
				}

				enemyState[ix] = 0;
			} else if (enemyState[ix] == 9) {
				g.setClip(enemyX[ix] - 1 - cameraX + 4 - enemyTimer[ix] % 2
						* 8, enemyY[ix] - 7 - cameraY, 20, 25);
				if (dir[ix] == 1) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 140
							- cameraX + 4 - enemyTimer[ix] % 2 * 8, enemyY[ix] - 7
							- 25 - cameraY, 0);
				} else if (dir[ix] == 2) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 140
							- cameraX + 4 - enemyTimer[ix] % 2 * 8, enemyY[ix] - 7
							- cameraY, 0);
				} else if (dir[ix] == 3) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 140
							- cameraX + 4 - enemyTimer[ix] % 2 * 8, enemyY[ix] - 7
							- 50 - cameraY, 0);
				} else if (dir[ix] == 4) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1 - 140
							- cameraX + 4 - enemyTimer[ix] % 2 * 8, enemyY[ix] - 7
							- 75 - cameraY, 0);
				}

			} else if (enemyState[ix] == 4) {
				if (enemyTimer[ix] % 6 == 0) {
					if (dir[ix] == 1) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 80 - cameraX, enemyY[ix] - 7 - 26 - cameraY, 0);
					} else if (dir[ix] == 2) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 80 - cameraX, enemyY[ix] - 7 - cameraY, 0);
					} else if (dir[ix] == 3) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 80 - cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
					} else if (dir[ix] == 4) {
						g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
								- 80 - cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
					}
				} else if (dir[ix] == 1) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 60 - cameraX, enemyY[ix] - 7 - 25 - cameraY, 0);
				} else if (dir[ix] == 2) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 60 - cameraX, enemyY[ix] - 7 - cameraY, 0);
				} else if (dir[ix] == 3) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 60 - cameraX, enemyY[ix] - 7 - 50 - cameraY, 0);
				} else if (dir[ix] == 4) {
					g.drawImage(frontImages[entityType[ix]], enemyX[ix] - 1
							- 60 - cameraX, enemyY[ix] - 7 - 75 - cameraY, 0);
				}
			}
		}
	}

	public void drawOverlay(Graphics g) {
	}

	/**
	 * Paints the menu background: a full-screen fill, 8-pixel bars at both sides, and ten
	 * one-pixel-wide vertical streaks whose spacing, top and length come from menu.randomInt on
	 * each call.
	 */
	public void drawFrame(Graphics g) {
		clipToScreen(g);

		g.setColor(15525849);
		g.fillRect(0, 0, 128, 160);
		g.setColor(9538681);
		g.fillRect(0, 0, 8, 160);
		g.fillRect(120, 0, 8, 160);
		// randomly placed thin vertical streaks
		for (byte i = 0; i < 10; i++) {
			g.fillRect(18 + i * (8 + menu.randomInt(3)), menu.randomInt(160), 1, 10 + menu.randomInt(40));
		}
	}

	/**
	 * Shows the selected title entry as a vertical column of characters: wrapText with width 2
	 * puts every character on its own line, and the first four lines are drawn 16 pixels apart,
	 * with ay used as the x coordinate and sy as the y coordinate. Lines past the entry's end are
	 * the empty strings wrapText left.
	 */
	public void drawMenu(Graphics g, int ay, int sy) {
		String entry = menuItems[menuIndex];
		if (fromGame) {
			// Opened from a game, entry 0 shows the last entry (继续游戏) instead.
			if (menuIndex == 0) {
				entry = menuItems[menuItems.length - 1];
			}
		}
		wrapText(entry, 2);
		for (int line = 0; line < 4; line++) {
			drawOutlinedText(g, lines[line], ay, sy + line * 16, 11021071,
					16776959);
		}
	}

	public void clipToScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// moves the camera to follow the player and recomputes stats from level and equipment
	public void updateState() {
		// Horizontal follow keeps the player 52 pixels from the left edge, clamped to the map:
		// with 12 columns the map is 216 pixels wide, cameraX ranges 0 to 88, and playerX 100
		// gives 48. The bound cols * 18 - 76 is exactly where the clamp value cols * 18 - 128
		// takes over.
		if (playerX > 52 && playerX < cols * 18 - 76) {
			cameraX = (short) (playerX - 52);
		} else {
			if (playerX <= 52) {
				cameraX = 0;
			} else {
				cameraX = (short) (cols * 18 - 128);
			}
		}

		// Vertically the player sits 76 pixels from the top, clamped between 0 and rows * 18 -
		// 160; the bound rows * 18 - 84 is where these meet.
		if (playerY > 76 && playerY < rows * 18 - 84) {
			cameraY = playerY - 76;
		} else {
			if (playerY <= 76) {
				cameraY = 0;
			} else {
				cameraY = rows * 18 - 160;
			}
		}

		// camX and camY are the sprite's screen position, 1 pixel left of and 7 above the player's
		// cell.
		camX = (short) (playerX - cameraX - 1);
		camY = (short) (playerY - cameraY - 7);
		attackBonus = 0;
		defenseBonus = 0;
		rewardIndex = 0;
		// An equipment slot of 0 adds nothing and never touches itemTable[0], which is null.
		if (weaponSlot != 0) {
			attackBonus += itemTable[weaponSlot].value;
		}
		if (helmetSlot != 0) {
			defenseBonus += itemTable[helmetSlot].value;
		}
		if (armorSlot != 0) {
			defenseBonus += itemTable[armorSlot].value;
		}
		// The byte casts wrap if a table value plus bonus exceeds 127. At level 1 with no bonuses,
		// attack is 7, defense is 1 and maxHealth is 100.
		attack = (byte) (attackTable[level] + attackBonus);
		defense = (byte) (defenseTable[level] + defenseBonus);
		// rewardIndex was just zeroed, so maxHealth here equals maxHpTable[level].
		maxHealth = (short) (maxHpTable[level] + rewardIndex);
		// Health is clipped to the new maximum.
		health = (short) Math.min(health, maxHealth);
	}

	/**
	 * Resets the state for a new game: start position (81, 99), level 1 stats, starter equipment
	 * (items 1, 11 and 15), skills 1 and 2, 100 money, cleared flags and item counts, then one
	 * each of items 7 to 10. mapId becomes 1 unless it is 7, which is kept. Both projectile lists
	 * are emptied. No map is loaded and no enemy is reset here.
	 */
	public void initGameData() {
		System.out.println("initGameData");
		playerX = 81;
		playerY = 99;
		if (mapId != 7) {
			mapId = 1;
		}
		if (bullets.size() > 0) {
			bullets.removeAllElements();
		}
		if (swords.size() > 0) {
			swords.removeAllElements();
		}
		storyFight = false;
		health = 100;
		facing = 2;
		mp = 50;
		playerFrame = 0;
		actionState = 0;
		score = 0;
		spawnCount = 0;
		phase = 0;
		weaponSlot = 1;
		helmetSlot = 11;
		armorSlot = 15;
		// skillSlots must already be allocated with at least 3 entries; it is set to 1, 2, 0.
		for (byte i = 0; i < 2; i++) {
			skillSlots[i] = (byte) (i + 1);
		}
		skillSlots[2] = 0;
		chosenSkill = 1;
		blockInput = false;
		level = 1;
		fighting = false;
		inStory = false;
		stepCounter = 0;
		frameCounter = 0;
		money = 100;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		for (byte i = 1; i <= itemCount; i++) {
			itemTable[i].count = 0;
		}
		for (byte i = 7; i <= 10; i++) {
			itemTable[i].count = 1;
		}
		refreshItemList();
	}

    /**
     * Cell size and direction codes used by moveHero and moveEntity; the direction values equal
     * those of facing and dir.
     */
    static final byte grid = 18;

    static final byte left = 3;

    static final byte right = 4;

    static final byte up = 1;

    static final byte down = 2;

    /**
     * Grants an item drop for a dead entity; level receives the entity type 17 to 21 from
     * updateEnemies. Types not listed, such as 18, never drop. A drop sets message to the item's
     * name for drawMessage.
     */
    public void chooseDrop(byte level) {
        if (random.nextInt() % 3 == 0)
            return;

        message = null;

        // random.nextInt() % 3 ranges -2 to 2 and is 0 for about a third of values, in which case
        // nothing drops. For type 17, remainders 0, 2 and 3 of frameCounter % 4 give items 1, 11
        // and 15, and remainder 1 gives item 9 only when menu.randomInt(2) is 0.
        if (level == 17) {
            // This method never changes frameCounter. Its remainder picks the item slot.
            if (frameCounter % 4 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (frameCounter % 4 == 1 && menu.randomInt(2) == 0) {
                message = "疗伤药水";
                itemTable[9].count++;
            } else if (frameCounter % 4 == 2) {
                message = "鹿皮帽";
                itemTable[11].count++;
            } else if (frameCounter % 4 == 3) {
                message = "布衣";
                itemTable[15].count++;
            }
        } else if (level == 19) {
            if (frameCounter % 4 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (frameCounter % 4 == 1 && menu.randomInt(2) == 0) {
                message = "还灵药水";
                itemTable[10].count++;
            } else if (frameCounter % 4 == 2) {
                message = "寒铁盔";
                itemTable[12].count++;
            } else if (frameCounter % 4 == 3) {
                message = "布衣";
                itemTable[15].count++;
            }
        } else if (level == 20) {
            if (frameCounter % 5 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (frameCounter % 5 == 1 && menu.randomInt(1) == 0) {
                message = "回天妙药";
                itemTable[7].count++;
            } else if (frameCounter % 5 == 2) {
                message = "寒铁盔";
                itemTable[12].count++;
            } else if (frameCounter % 5 == 3) {
                message = "布衣";
                itemTable[15].count++;
            } else if (frameCounter % 5 == 4) {
                message = "武士服";
                itemTable[16].count++;
            }
        } else if (level == 21) {
            if (frameCounter % 5 == 0) {
                message = "长剑";
                itemTable[1].count++;
            } else if (frameCounter % 5 == 1 && menu.randomInt(1) == 0) {
                message = "生灵药水";
                itemTable[8].count++;
            } else if (frameCounter % 5 == 2) {
                message = "紫晶宝剑";
                itemTable[2].count++;
            } else if (frameCounter % 5 == 3) {
                message = "布衣";
                itemTable[15].count++;
            } else if (frameCounter % 5 == 4) {
                message = "武士服";
                itemTable[16].count++;
            }
        }

        // Only a real drop sets messageShown, restarts messageTimer and rebuilds the item list.
        if (message != null) {
            messageShown = true;
            messageTimer = 0;
            refreshItemList();
        }
    }

    /**
     * Rebuilds itemList from scratch in id order 1 to itemCount, so positions in it shift whenever
     * an item's count reaches or leaves zero; the menus adjust their cursor after calling this.
     */
    public void refreshItemList() {
        itemList.removeAllElements();
        for (int i = 1; i <= itemCount; i++)
            if (itemTable[i].count > 0)
                itemList.addElement(itemTable[i]);
    }

    // Returns true when the move is stopped by the map edge or a nearby collider;
    // on a collision the player is also nudged sideways around the collider's corner.
    public boolean moveHero(byte dx, byte dy) {
        // dx and dy are only tested here. The position changes only by edge clamping, snapping and
        // nudging, never by dx or dy themselves. The tested footprint is 14 by 8 pixels at
        // (playerX + 1, playerY + 10). The first flag group that is set picks the direction, so
        // the branch order is a precedence. With no flag set, nothing is blocked.
        try {
            if (leftPressed == 1 || leftHeld == 1) {
                if (playerX - dx <= 0) {
                    playerX = 0;
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX) <= 30 && Math.abs(colliders[i].y - playerY) <= 30
                            && menu.intersects(playerX + 1 - dx, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snapping happens only if the footprint would be clear at the snapped
                        // spot. Example: a collider at x 36 with width 18 gives playerX 53, so
                        // the footprint starts at 54, just right of the collider.
                        if (!menu.intersects(colliders[i].x + (colliders[i].width) - 1 + 1, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerX = (short) (colliders[i].x + (colliders[i].width) - 1);
                        // After a horizontal block, a 3-pixel vertical nudge lets the player slide
                        // round the collider's corner: down when the footprint top (playerY + 10)
                        // is below the collider's top and the cells under the collider are free,
                        // up when it is at or above the top and the cells over it are free. Each
                        // nudge also needs the moved footprint to miss the collider.
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && playerY + 10 - colliders[i].y > 0
                                && playerY / grid < rows
                                && !menu.intersects(playerX + 1, playerY + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY += 3;
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && playerY - 3 > 0
                                && !menu.intersects(playerX + 1, playerY + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && playerY + 10 - colliders[i].y <= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid + 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY -= 3;
                        // Returning on the first blocking collider leaves later colliders untested
                        // for this move.
                        return true;
                    }
                return false;
            } else if (rightPressed == 1 || rightHeld == 1) {
                // Right edge clamp. With 12 columns of 18 pixels, any target x of 198 or more
                // clamps playerX to 12 * 18 - 18 = 198.
                if ((playerX + dx) / grid >= cols - 1) {
                    playerX = (short) (cols * grid - grid);
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX) <= 30
                            && Math.abs(colliders[i].y - playerY) <= 30
                            && menu.intersects(playerX + 1 + dx, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snap so the footprint's right edge (x + 1 + 14) meets the collider's
                        // left edge. For a collider at x 36, playerX becomes 21 and the footprint
                        // spans 22 to 36.
                        if (!menu.intersects(colliders[i].x - 14 - 1 + 1, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerX = (short) (colliders[i].x - 14 - 1);
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && playerY + 10 - colliders[i].y > 0
                                && playerY / grid < rows
                                && !menu.intersects(playerX + 1, playerY + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY += 3;
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && playerY - 3 > 0
                                && !menu.intersects(playerX + 1, playerY + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && playerY + 10 - colliders[i].y <= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid - 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                )
                            playerY -= 3;
                        return true;
                    }
                return false;
            } else if (upPressed == 1 || upHeld == 1) {
                if (playerY - dy <= 0) {
                    playerY = 0;
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX) <= 30
                            && Math.abs(colliders[i].y - playerY) <= 30
                            && menu.intersects(playerX + 1, playerY + 10 - dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snap so the footprint top meets the collider's bottom edge. For y 54 and
                        // height 18, playerY becomes 62 and the footprint starts at 72.
                        if (!menu.intersects(playerX + 1, colliders[i].y + (colliders[i].height) - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerY = (short) (colliders[i].y + (colliders[i].height) - 10);
                        // Blocked vertically, the player slides 3 pixels sideways: left when
                        // playerX + 1 is less than 3 pixels right of the collider's left edge and
                        // the cells to the left are free, otherwise right when the cells to the
                        // right are free and the map continues.
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && playerX + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && playerX - 3 >= 0
                                && !menu.intersects(playerX + 1 - 3, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX -= 3;
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && playerX + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && (playerX + 3) / grid <= cols - 1
                                && !menu.intersects(playerX + 1 + 3, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX += 3;
                        return true;
                    }
                return false;
            } else if (downPressed == 1 || downHeld == 1) {
                if ((playerY + dy) / grid >= rows - 1) {
                    playerY = (short) (rows * grid - grid);
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - playerX) <= 30
                            && Math.abs(colliders[i].y - playerY) <= 30
                            && menu.intersects(playerX + 1, playerY + 10 + dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        // Snap so the footprint bottom (y + 10 + 8) meets the collider top. For a
                        // collider at y 54, playerY becomes 36 and the footprint spans 46 to 54.
                        if (!menu.intersects(playerX + 1, colliders[i].y - 8 - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            playerY = (short) (colliders[i].y - 8 - 10);
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && playerX + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid - 1] != (byte) 127
                                && playerX - 3 >= 0
                                && !menu.intersects(playerX + 1 - 3, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX -= 3;
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && playerX + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid + 1] != (byte) 127
                                && (playerX + 3) / grid <= cols - 1
                                && !menu.intersects(playerX + 1 + 3, playerY + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            playerX += 3;
                        return true;
                    }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception, such as a collisionMap index outside the array near a map edge,
            // counts as blocked.
            return true;
        }
    }

    // Same as moveHero, for the entity at index id moving in the given direction.
    public boolean moveEntity(byte id, byte direction, byte dx, byte dy) {
        // The caller moves the entity only when this returns false, for example updateEnemies
        // subtracting 3 from enemyY when moving up; on true the entity may still have been snapped
        // or nudged here.
        try {
            // The direction comes from the argument, not from key flags, so exactly one branch
            // applies; a value outside 1 to 4 is never blocked.
            if (direction == left) {
                if (enemyX[id] - dx <= 0) {
                    enemyX[id] = 0;
                    return true;
                }
                for (byte i = 0; i < colliderCount; i++)
                    if (Math.abs(colliders[i].x - enemyX[id]) <= 30
                            && Math.abs(colliders[i].y - enemyY[id]) <= 30
                            && menu.intersects(enemyX[id] + 1 - dx, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.intersects(colliders[i].x + (colliders[i].width) - 1 + 1, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyX[id] = (short) (colliders[i].x + (colliders[i].width) - 1);
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] + 10 - colliders[i].y > 0
                                && enemyY[id] / grid < rows
                                && !menu.intersects(enemyX[id] + 1, enemyY[id] + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            enemyY[id] += 3;
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] - 3 > 0
                                && !menu.intersects(enemyX[id] + 1, enemyY[id] + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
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
                            && menu.intersects(enemyX[id] + 1 + dx, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.intersects(colliders[i].x - 14 - 1 + 1, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyX[id] = (short) (colliders[i].x - 14 - 1);
                        if (colliders[i].y / grid + 1 <= rows - 1
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] + 10 - colliders[i].y > 0
                                && enemyY[id] / grid < rows
                                && !menu.intersects(enemyX[id] + 1, enemyY[id] + 10 + 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid] != (byte) 127
                                )
                            enemyY[id] += 3;
                        if (colliders[i].y / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid] != (byte) 127
                                && enemyY[id] - 3 > 0
                                && !menu.intersects(enemyX[id] + 1, enemyY[id] + 10 - 3, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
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
                            && menu.intersects(enemyX[id] + 1, enemyY[id] + 10 - dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.intersects(enemyX[id] + 1, colliders[i].y + (colliders[i].height) - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyY[id] = (short) (colliders[i].y + (colliders[i].height) - 10);
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] - 3 >= 0
                                && !menu.intersects(enemyX[id] + 1 - 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            enemyX[id] -= 3;
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid + 1][colliders[i].x / grid + 1] != (byte) 127
                                && (enemyX[id] + 3) / grid <= cols - 1
                                && !menu.intersects(enemyX[id] + 1 + 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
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
                            && menu.intersects(enemyX[id] + 1, enemyY[id] + 10 + dy, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        if (!menu.intersects(enemyX[id] + 1, colliders[i].y - 8 - 10 + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height))
                            enemyY[id] = (short) (colliders[i].y - 8 - 10);
                        if (colliders[i].x / grid - 1 >= 0
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x < 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid - 1] != (byte) 127
                                && enemyX[id] - 3 >= 0
                                && !menu.intersects(enemyX[id] + 1 - 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            enemyX[id] -= 3;
                        if (colliders[i].x / grid + 1 <= cols - 1
                                && collisionMap[colliders[i].y / grid][colliders[i].x / grid + 1] != (byte) 127
                                && enemyX[id] + 1 - colliders[i].x >= 3
                                && collisionMap[colliders[i].y / grid - 1][colliders[i].x / grid + 1] != (byte) 127
                                && (enemyX[id] + 3) / grid <= cols - 1
                                && !menu.intersects(enemyX[id] + 1 + 3, enemyY[id] + 10, 14, 8, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)
                                )
                            enemyX[id] += 3;
                        return true;
                    }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    // Runs one frame of logic for the current phase.
    public void update() {
        // Only phase 0 runs the game world. Projectile updates run only while shotFlying is set,
        // and sword updates only while swordsFlying is set. Phases 4 and 5 share one handler, 99
        // exits, and any other value does nothing this frame.
        if (phase == 0) {
            // updateGame may change phase, but the remaining world updates below still run for the
            // rest of this call.
            updateGame();
            updateEnemies();
            updateMissiles();
            if (shotFlying) {
                updateShot();
            }
            if (swordsFlying) {
                updateSwords();
            }
        } else if (phase == 1) {
            updateDialog();
        } else if (phase == 2) {
            updateMenu();
        } else if (phase == 3) {
            updateStory();
        } else if (phase == 4 || phase == 5) {
            handleMenuInput();
        } else if (phase == 99) {
            game.updatePage();
        }
    }

    /**
     * Advances each live entity near the view by one tick of its state machine. Types 17, 18 and
     * 20 fight in melee and types 19 and 21 shoot; both groups handle death, melee knockback
     * (state 2) and flinching (state 9) the same way.
     */
    public void updateEnemies() {
        if (actionState == 7)
            return;
        // canAttack is false exactly while the player is in the hurt state 3.
        canAttack = (actionState == 3) ? false : true;
        for (byte i = 0; i < enemyCount; i++) {
            if (enemyState[i] == 3)
                continue;
            // Entities outside a margin around the view (x from -40 to 150 and y from -40 to 190
            // relative to the camera) are frozen this tick.
            if ((enemyX[i] - cameraX) < -40 || (enemyX[i] - cameraX) > 150 || (enemyY[i] - cameraY) < -40
                    || (enemyY[i] - cameraY) > 190)
                continue;
            if (entityType[i] == 17 || entityType[i] == 18 || entityType[i] == 20) {
                // Death is handled once: health has run out and the entity is not mid-knockback or
                // flinch; it is then marked dead (state 3), which skips it from now on, and
                // chooseDrop may grant an item.
                if (enemyHealth[i] <= 0 && enemyState[i] != 2 && enemyState[i] != 9) {
                    if (entityType[i] == 17)
                        score += type17Score;
                    else if (entityType[i] == 18)
                        score += type18Score;
                    else if (entityType[i] == 20)
                        score += type20Score;
                    // Only one level is gained per kill, even if the score passes several
                    // thresholds. For example, level 1 needs a score of at least 300. Level stops
                    // at 12, so expTable is read at indices 1 to 11 and maxMpTable at up to 12.
                    if (level < 12 && score >= expTable[level]) {
                        messageShown = true;
                        messageTimer = 1;
                        if (level < expTable.length)
                            level++;
                        updateState();
                        // Health is refilled from maxHealth only after updateState() has run for the
                        // new level.
                        health = maxHealth;
                        // MP is refilled from maxMpTable, so level 2 gives an MP
                        // of 62.
                        mp = maxMpTable[level];
                    }
                    enemyState[i] = 3;
                    chooseDrop(entityType[i]);
                } else if (enemyState[i] == 2) {
                    // Knockback: the entity turns to face the player, opposite to facing, and is
                    // pushed 4 pixels in the player's facing direction unless moveEntity reports a
                    // block. drawSprite clears state 2 on the next paint, which ends the push.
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
                    // The flinch lasts while the timer, reset to 0 by the hit, counts up to 4; the
                    // fifth tick returns the entity to idle.
                    enemyTimer[i]++;
                    if (enemyTimer[i] > 4)
                        enemyState[i] = 0;
                } else {
                    // start a melee attack when the player is right in front
                    if (dir[i] == 1) {
                        if (playerY < enemyY[i] && menu.intersects(enemyX[i], enemyY[i] - 5 - 3, 18, 18,
                                playerX + 4, playerY, 10, 18))
                            enemyState[i] = 4;
                    } else if (dir[i] == 2) {
                        if (playerY > enemyY[i]
                                && menu.intersects(enemyX[i], enemyY[i], 18, 22, playerX + 4, playerY, 10, 18))
                            enemyState[i] = 4;
                    } else if (dir[i] == 3) {
                        if (playerX < enemyX[i] && menu.intersects(enemyX[i] - 5 - 3, enemyY[i], 18, 18, playerX,
                                playerY + 6, 18, 6))
                            enemyState[i] = 4;
                    } else if (dir[i] == 4) {
                        if (playerX > enemyX[i]
                                && menu.intersects(enemyX[i], enemyY[i], 26, 18, playerX, playerY + 6, 18, 6))
                            enemyState[i] = 4;
                    }

                    // Idle entities count ticks and, once past 10, start walking with a
                    // one-in-four chance each tick, restarting the walk timer at 1.
                    if (enemyState[i] == 0) {
                        enemyTimer[i]++;
                        if (enemyTimer[i] > 10 && Math.abs(random.nextInt()) % 4 == 0) {
                            enemyTimer[i] = 1;
                            enemyState[i] = 1;
                        }
                    } else if (enemyState[i] == 1) {
                        // keep walking while the player is in sight ahead, else stop now and then
                        if ((dir[i] == 1 && menu.intersects(enemyX[i] - 18, enemyY[i] - sightDepth, 54, sightDepth,
                                playerX + 4, playerY, 10, 18))
                                || (dir[i] == 2 && menu.intersects(enemyX[i] - 18, enemyY[i] + 18, 54, sightDepth,
                                        playerX + 4, playerY, 10, 18))
                                || (dir[i] == 3 && menu.intersects(enemyX[i] - sightDepth, enemyY[i] - 18,
                                        sightDepth, 54, playerX, playerY + 4, 18, 10))
                                || (dir[i] == 4 && menu.intersects(enemyX[i] + 18, enemyY[i] - 18, sightDepth, 54,
                                        playerX, playerY + 4, 18, 10))
                                || Math.abs(random.nextInt()) % 10 != 0) {
                            // A walking step is 3 pixels, and the timer cycles 1 to 4 for the walk
                            // animation.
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
                        } else {
                            // When the player is not in sight ahead, a one-in-ten roll stops the
                            // walk and picks a random new direction 1 to 4.
                            enemyTimer[i] = 0;
                            enemyState[i] = 0;
                            dir[i] = (byte) (Math.abs(random.nextInt()) % 4 + 1);
                        }
                    } else if (enemyState[i] == 4) {
                        // While the player stays in the attack box the timer cycles 1 to 6, and
                        // damage lands on 6 only if the player is standing, walking, swinging or
                        // hurt (actionState at most 3), which also puts the player in the hurt
                        // state. Type 17 (damage 10) against defense 1 therefore removes 9 health
                        // every sixth tick.
                        enemyTimer[i]++;

                        if (dir[i] == 1) {
                            if (playerY < enemyY[i] && menu.intersects(enemyX[i], enemyY[i] - 5 - 3, 18, 18,
                                    playerX + 4, playerY, 10, 18)) {
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    playerFrame = 0;
                                    actionState = 3;

                                    if (entityType[i] == 17)
                                        health -= Math.max(4, type17Damage - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, type18Damage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, type20Damage - defense);
                                }
                            } else {
                                // With the player out of reach the entity steps 3 pixels forward,
                                // then walks on if the player is in its sight box or goes idle if
                                // not.
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] -= 3;

                                if (menu.intersects(enemyX[i] - 18, enemyY[i] - sightDepth, 54, sightDepth,
                                        playerX + 4, playerY, 10, 18)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        } else if (dir[i] == 2) {
                            if (playerY > enemyY[i]
                                    && menu.intersects(enemyX[i], enemyY[i], 18, 26, playerX + 4, playerY, 10, 18)) {
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    playerFrame = 0;
                                    actionState = 3;
                                    if (entityType[i] == 17)
                                        health -= Math.max(4, type17Damage - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, type18Damage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, type20Damage - defense);
                                }
                            } else {
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (0), (byte) (3)))
                                    enemyY[i] += 3;

                                if (menu.intersects(enemyX[i] - 18, enemyY[i] + 18, 54, sightDepth, playerX + 4,
                                        playerY, 10, 18)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        } else if (dir[i] == 3) {
                            if (playerX < enemyX[i] && menu.intersects(enemyX[i] - 5 - 3, enemyY[i], 18, 18,
                                    playerX, playerY + 6, 18, 6)) {
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    playerFrame = 0;
                                    actionState = 3;
                                    if (entityType[i] == 17)
                                        health -= Math.max(4, type17Damage - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, type18Damage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, type20Damage - defense);
                                }
                            } else {
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] -= 3;

                                if (menu.intersects(enemyX[i] - sightDepth, enemyY[i] - 18, sightDepth, 54, playerX,
                                        playerY + 4, 18, 10)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        } else if (dir[i] == 4) {
                            if (playerX > enemyX[i]
                                    && menu.intersects(enemyX[i], enemyY[i], 26, 18, playerX, playerY + 6, 18, 6)) {
                                if (enemyTimer[i] > 6)
                                    enemyTimer[i] = 1;
                                if (enemyTimer[i] % 6 == 0 && actionState <= 3) {
                                    playerFrame = 0;
                                    actionState = 3;
                                    if (entityType[i] == 17)
                                        health -= Math.max(4, type17Damage - defense);
                                    else if (entityType[i] == 18)
                                        health -= Math.max(4, type18Damage - defense);
                                    else if (entityType[i] == 20)
                                        health -= Math.max(4, type20Damage - defense);
                                }
                            } else {
                                if (enemyTimer[i] > 4)
                                    enemyTimer[i] = 1;
                                if (!moveEntity(i, dir[i], (byte) (3), (byte) (0)))
                                    enemyX[i] += 3;

                                if (menu.intersects(enemyX[i] + 18, enemyY[i] - 18, sightDepth, 54, playerX,
                                        playerY + 4, 18, 10)) {
                                    enemyState[i] = 1;
                                } else
                                    enemyState[i] = 0;
                            }
                        }
                    }
                }
            } else if (entityType[i] == 19 || entityType[i] == 21) {
                // Ranged types die the same way as the melee types above, with their own score
                // values.
                if (enemyHealth[i] <= 0 && enemyState[i] != 2 && enemyState[i] != 9) {
                    if (entityType[i] == 19)
                        score += type19Score;
                    else if (entityType[i] == 21)
                        score += type21Score;
                    if (level < 12 && score >= expTable[level]) {
                        messageShown = true;
                        messageTimer = 1;
                        if (level < expTable.length)
                            level++;
                        updateState();
                        health = maxHealth;
                        mp = maxMpTable[level];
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
                    if (Math.abs(enemyY[i] - playerY) < 10) {
                        if (playerX < enemyX[i] && dir[i] == 3) {
                            if (facing == 4 && (enemyX[i] - playerX) < 40 && enemyState[i] != 5
                                    && enemyState[i] != 4) {
                                enemyState[i] = 5;
                                dir[i] = 4;
                            } else if (enemyState[i] != 4) {
                                enemyState[i] = 4;
                                enemyTimer[i] = 0;
                            }
                        } else if (playerX > enemyX[i] && dir[i] == 4) {
                            if (facing == 3 && (playerX - enemyX[i]) < 40 && enemyState[i] != 5
                                    && enemyState[i] != 4) {
                                dir[i] = 3;
                                enemyState[i] = 5;
                            } else if (enemyState[i] != 4) {
                                enemyTimer[i] = 0;
                                enemyState[i] = 4;
                            }
                        }
                    } else if (Math.abs(enemyX[i] - playerX) < 10) {
                        if (playerY < enemyY[i] && dir[i] == 1) {
                            if (facing == 2 && (enemyY[i] - playerY) < 40 && enemyState[i] != 5
                                    && enemyState[i] != 4) {
                                enemyState[i] = 5;
                                dir[i] = 2;
                            } else if (enemyState[i] != 4) {
                                enemyTimer[i] = 0;
                                enemyState[i] = 4;
                            }
                        } else if (playerY > enemyY[i] && dir[i] == 2) {
                            if (facing == 1 && (playerY - enemyY[i]) < 40 && enemyState[i] != 5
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
                        // Ranged walkers ignore the player: one tick in ten they stop and pick a
                        // new direction, otherwise they step 3 pixels.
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
                        // The shooting timer counts up from 0 and the projectile is created on
                        // tick 4, shifted 4 pixels right when firing up or down and 2 when firing
                        // right; on the next tick the entity goes idle.
                        enemyTimer[i]++;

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
                        // The retreat steps 3 pixels in the turned-away direction.
                        if (dir[i] == 1) {
                            if (!moveEntity(i, dir[i], (byte) (0), (byte) (3))) {
                                enemyY[i] -= 3;
                            } else {
                                // A blocked flee turns back and shoots only when frameCounter is a
                                // multiple of 3. frameCounter is not changed in this method, so the
                                // outcome is the same for every blocked enemy in this pass.
                                if ((frameCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 2;
                                    enemyTimer[i] = 0;
                                }
                            }
                        } else if (dir[i] == 2) {
                            if (!moveEntity(i, dir[i], (byte) (0), (byte) (3))) {
                                enemyY[i] += 3;
                            } else {
                                if ((frameCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 1;
                                    enemyTimer[i] = 0;
                                }
                            }
                        } else if (dir[i] == 3) {
                            if (!moveEntity(i, dir[i], (byte) (3), (byte) (0))) {
                                enemyX[i] -= 3;
                            } else {
                                if ((frameCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 4;
                                    enemyTimer[i] = 0;
                                }
                            }
                        } else if (dir[i] == 4) {
                            if (!moveEntity(i, dir[i], (byte) (3), (byte) (0))) {
                                enemyX[i] += 3;
                            } else {
                                if ((frameCounter % 3 == 0)) {
                                    enemyState[i] = 4;
                                    dir[i] = 3;
                                    enemyTimer[i] = 0;
                                }
                            }
                        }

                        // This step also runs right after a blocked retreat switched to shooting,
                        // so that shot starts from timer 1. Once the timer passes 4 the retreat
                        // ends: the entity idles with timer 0, turned back toward the player's
                        // side.
                        enemyTimer[i]++;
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

    /**
     * Tests the player's single shot, whose position is shotX/shotY while shotFlying is true.
     * It returns true on the first enemy or collider hit and clears shotFlying. Enemies are checked
     * before colliders, so an enemy hit takes precedence.
     */
    public boolean hitTarget() {

        // 向上（上方向）
        if (shotDirection == 1) {
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyState[i] == 3 || enemyState[i] == 2 || (enemyState[i] == 9))
                    continue;

                // Entities more than 54 pixels away on either axis are skipped first. A vertical
                // shot tests an 8 by 1 line at y + 11 going up, or y + 20 going down, against the
                // entity's 14 by 8 footprint at (x + 1, y + 10).
                if (Math.abs(shotX - enemyX[i]) <= 54 && Math.abs(shotY - enemyY[i]) <= 54) {
                    if (menu.intersects(shotX + 2, shotY + 11, 8, 1, enemyX[i] + 1, enemyY[i] + 10, 14, 8)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        shotFlying = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
            // 向下（下方向）
        else if (shotDirection == 2) {
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyState[i] == 3 || enemyState[i] == 2 || (enemyState[i] == 9))
                    continue;

                if (Math.abs(shotX - enemyX[i]) <= 54 && Math.abs(shotY - enemyY[i]) <= 54) {
                    if (menu.intersects(shotX + 2, shotY + 20, 8, 1, enemyX[i] + 1, enemyY[i] + 10, 14, 8)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        shotFlying = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
            // 向左（左方向）
        else if (shotDirection == 3) {
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyState[i] == 3 || enemyState[i] == 2)
                    continue;

                if (Math.abs(shotX - enemyX[i]) <= 54 && Math.abs(shotY - enemyY[i]) <= 54) {
                    // Sideways shots test a single point, x + 1 going left or x + 22 going right,
                    // against a 14 by 16 box at the entity's top.
                    if (menu.intersects(shotX + 1, shotY + 7, 1, 1, enemyX[i] + 1, enemyY[i], 14, 16)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        shotFlying = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
            // 向右（右方向）
        else if (shotDirection == 4) {
            for (byte i = 0; i < enemyCount; i++) {
                if (enemyState[i] == 3 || enemyState[i] == 2)
                    continue;

                if (Math.abs(shotX - enemyX[i]) <= 54 && Math.abs(shotY - enemyY[i]) <= 54) {
                    if (menu.intersects(shotX + 22, shotY + 7, 1, 1, enemyX[i] + 1, enemyY[i], 14, 16)) {
                        enemyState[i] = 9;
                        // 根据等级决定伤害值：1-2 → 30, 3-6 → 60, 7-10 → 80, 11-12 → 120
                        if (level >= 1 && level <= 2) enemyHealth[i] -= 30;
                        else if (level >= 3 && level <= 6) enemyHealth[i] -= 60;
                        else if (level >= 7 && level <= 10) enemyHealth[i] -= 80;
                        else if (level >= 11 && level <= 12) enemyHealth[i] -= 120;
                        enemyTimer[i] = 0;
                        shotFlying = false;
                        return true;                        // 命中，子弹消失
                    }
                }
            }
        }
        // Colliders within 30 pixels are tested with the same line or point as the entity checks.
        for (byte i = 0; i < colliderCount; i++) {
            if (Math.abs(colliders[i].x - shotX) <= 30 && Math.abs(colliders[i].y - shotY) <= 30) {
                // 向上或向下
                if (shotDirection == 1 || shotDirection == 2) {
                    if (menu.intersects(shotX + 2, shotY + 11, 8, 1, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        shotFlying = false;
                        return true;
                    }
                }
                // 向左（左方向）
                else if (shotDirection == 3) {
                    if (menu.intersects(shotX + 1, shotY + 7, 1, 1, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        shotFlying = false;
                        return true;
                    }
                }
                // 向右（右方向）
                else if (shotDirection == 4) {
                    if (menu.intersects(shotX + 22, shotY + 7, 1, 1, colliders[i].x, colliders[i].y, colliders[i].width, colliders[i].height)) {
                        shotFlying = false;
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
     * runs per call, so an airborne player shot pauses updateSwords.
     */
    public void updateShot() {
        if (shotFlying) {
            if (hitTarget())
                return;

            // 子弹飞出可见区域（略超过屏幕）则回收
            if (shotX - cameraX < -20 || shotX - cameraX > 128 || shotY - cameraY < -20 || shotY - cameraY > 128) {
                shotFlying = false;
                return;
            }

            // 沿方向飞行
            if (shotDirection == 1) shotY -= 7;
            else if (shotDirection == 2) shotY += 7;
            else if (shotDirection == 3) shotX -= 7;
            else if (shotDirection == 4) shotX += 7;

        } else if (swordsFlying) {
            updateSwords();
        }
    }

    /**
     * 更新投射物：生成、碰撞与移动
     */
    public void updateSwords() {
        try {
            if (swords.isEmpty())
                swordsFlying = false;
            else {
                if (playerFrame == 6 && actionState == 8) {
                    // Spawns a pair of shots taken from the element at index 1, so swords must
                    // hold at least two entries here; with fewer, elementAt throws and the catch
                    // below abandons the rest of this tick.
                    Projectile sword = (Projectile) swords.elementAt(1);
                    if (facing == 1) {
                        swords.addElement(new Projectile(sword.posX - 17, sword.posY + 3, (byte) 1, true));
                        swords.addElement(new Projectile(sword.posX + 17, sword.posY + 3, (byte) 1, true));
                    } else if (facing == 2) {
                        swords.addElement(new Projectile(sword.posX - 17, sword.posY - 7, (byte) 2, true));
                        swords.addElement(new Projectile(sword.posX + 17, sword.posY - 7, (byte) 2, true));
                    } else if (facing == 3) {
                        swords.addElement(new Projectile(sword.posX + 5, sword.posY - 15, (byte) 3, true));
                        swords.addElement(new Projectile(sword.posX + 5, sword.posY + 13, (byte) 3, true));
                    } else if (facing == 4) {
                        swords.addElement(new Projectile(sword.posX - 4, sword.posY - 15, (byte) 4, true));
                        swords.addElement(new Projectile(sword.posX - 4, sword.posY + 13, (byte) 4, true));
                    }
                }
                // Each projectile is removed when it moves more than 20 pixels before the view
                // origin or 128 past it, when its centre point (x + 5, y + 5) touches a live
                // entity, or when that point touches a collider within 30 pixels; otherwise it
                // moves 6 pixels.
                for (int i = 0; i < swords.size(); i++) {
                    Projectile shot = (Projectile) swords.elementAt(i);
                    if (shot.posX - cameraX < -20 || shot.posX - cameraX > 128 || shot.posY - cameraY < -20 || shot.posY - cameraY > 128) {
                        shot.active = false;
                        swords.removeElementAt(i);
                    } else if (shot.active) {
                        // 检查投射物是否命中敌人
                        byte j = 0;
                        for (; j < enemyCount; j++) {
                            if (enemyState[j] == 3 || enemyState[j] == 2 || (enemyState[j] == 9))
                                continue;
                            if (menu.intersects(shot.posX + 5, shot.posY + 5, 1, 1, enemyX[j] + 1, enemyY[j], 14, 16)) {
                                enemyState[j] = 9;
                                enemyTimer[j] = 0;
                                // Skill 3 damage follows level: 50 at levels 1 and 2, 100 at 3 to
                                // 6, 120 at 7 to 10 and 150 at 11 and 12, and the hit starts the
                                // entity's flinch.
                                if (level >= 1 && level <= 2) enemyHealth[j] -= 50;
                                else if (level >= 3 && level <= 6) enemyHealth[j] -= 100;
                                else if (level >= 7 && level <= 10) enemyHealth[j] -= 120;
                                else if (level >= 11 && level <= 12) enemyHealth[j] -= 150;
                                shot.active = false;
                                swords.removeElementAt(i);
                                break;
                            }
                        }
                        if (shot.active) {
                            for (j = 0; j < colliderCount; j++) {
                                if (Math.abs(colliders[j].x - shot.posX) <= 30 && Math.abs(colliders[j].y - shot.posY) <= 30) {
                                    if (menu.intersects(shot.posX + 5, shot.posY + 5, 1, 1, colliders[j].x, colliders[j].y, colliders[j].width, colliders[j].height)) {
                                        shot.active = false;
                                        swords.removeElementAt(i);
                                        break;
                                    }
                                }
                            }
                            if (!shot.active)
                                continue;
                            if (shot.direction == 1)
                                shot.posY -= 6;
                            else if (shot.direction == 2)
                                shot.posY += 6;
                            else if (shot.direction == 3)
                                shot.posX -= 6;
                            else if (shot.direction == 4)
                                shot.posX += 6;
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
    public void drawSwords(Graphics graphics, int row) {
        clipToScreen(graphics);
        if (!swords.isEmpty()) {
            for (int i = 0; i < swords.size(); i++) {
                Projectile shot = (Projectile) swords.elementAt(i);
                int shotRow = shot.posY / 18;
                // imgBullet holds four 11 by 11 cells in a 2 by 2 block: direction 1 uses (0, 0),
                // 2 uses (11, 0), 3 uses (0, 11) and 4 uses (11, 11), from ((d - 1) % 2) * 11 and
                // (d / 3) * 11.
                if (shotRow == row && shot.active)
                    menu.drawFrame(graphics,imgBullet, shot.posX, shot.posY, 11, 11, ((shot.direction - 1) % 2) * 11, (shot.direction / 3) * 11);
            }
        }
    }

    /**
     * 按行绘制当前方向的图像
     */

    public void drawShot(Graphics graphics, byte row) {
        // The shot is drawn only during the map row that contains shotY, so drawMap layers it with
        // that row's contents.
        int shotRow = shotY / 18;
        if (shotRow == row) {
            clipToScreen(graphics);
            // shotDirection must be 1–4, because it indexes dragonImages from 0.
            graphics.drawImage(dragonImages[shotDirection - 1], shotX - cameraX, shotY - cameraY, 0);
        }
    }

    /**
     * 选择菜单
     */
    public void handleMenuInput() {

        // Cancel closes the shop from either step and returns to world mode.
        if (cancelKey == 1) {
            phase = 0;
            return;
        }
        if (menuStep == 1) {
            if (upPressed == 1 || downPressed == 1) {
                // menuTab toggles between 1, buying, and 2, selling: 1 % 2 + 1 is 2 and 2 % 2 + 1
                // is 1.
                menuTab = (byte) ((menuTab % 2) + 1);
                return;
            }

            if (confirmKey == 1 || firePressed == 1) {
                menuStep = 2;
                return;
            }
        }
        if (menuStep == 2) {
            if (menuTab == 1) {
                // The buy list shows four rows: cursorIndex 1 to 4 is the visible row and
                // scrollOffset the first stock position shown, so the selected id is
                // inventorySlots[cursorIndex + scrollOffset - 1]. Moving past the top or bottom
                // row scrolls the window instead; with 18 items, row 4 at offset 14 selects the
                // last.
                if (upPressed == 1) {
                    if (cursorIndex == 1 && scrollOffset > 0) scrollOffset--;
                    else cursorIndex--;
                    if (cursorIndex < 1)
                        cursorIndex = 1;
                } else if (downPressed == 1) {
                    if (cursorIndex == 4 && scrollOffset + 4 < inventorySlots.length)
                        scrollOffset++;
                    else cursorIndex++;
                    if (cursorIndex > Math.min(inventorySlots.length, 4))
                        cursorIndex = (byte) Math.min(inventorySlots.length, 4);
                }
                chosenItemId = inventorySlots[cursorIndex + scrollOffset - 1];

                // chosenItemId of 0 means nothing is selected. The purchase costs
                // buyBase*priceScale of money.
                if (confirmKey == 1 && chosenItemId > 0 && money >= Item.buyBase[chosenItemId] * Item.priceScale) {
                    money -= Item.buyBase[chosenItemId] * Item.priceScale;
                    itemTable[chosenItemId].count++;
                    refreshItemList();
                }
            } else if (menuTab == 2) {
                if (upPressed == 1) {
                    if (cursorIndex == 1 && scrollOffset > 0) scrollOffset--;
                    else cursorIndex--;
                    if (cursorIndex < 1)
                        cursorIndex = 1;
                } else if (downPressed == 1) {
                    // Down on an empty sell list returns before the selection below is recomputed.
                    if (itemList.size() == 0)
                        return;
                    if (cursorIndex == 4 && scrollOffset + 4 < itemList.size())
                        scrollOffset++;
                    else cursorIndex++;
                    if (cursorIndex > Math.min(itemList.size(), 4))
                        cursorIndex = (byte) Math.min(itemList.size(), 4);
                }
                if (cursorIndex + scrollOffset <= itemList.size())
                    chosenItemId = ((Item) itemList.elementAt(cursorIndex + scrollOffset - 1)).itemId;
                else chosenItemId = 0;
                if (confirmKey == 1 && chosenItemId > 0) {
                    // A sale adds Item.buyBase for the id once, without Item.priceScale, and
                    // removes one of the item.
                    money += Item.buyBase[chosenItemId];
                    itemTable[chosenItemId].count--;
                    refreshItemList();
                    // The sold item may vanish from itemList; these steps pull scrollOffset and
                    // cursorIndex back so the cursor stays on a listed row, never going below row
                    // 1.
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
        // Any nextScene other than 1 plays the same track whatever mapId is.
        if (nextScene != 1 ) {
            game.music.file = "tou.mid";
        } else if (mapId == 5) {
            game.music.file = "mojiao.mid";
        } else if (mapId == 7) {
            game.music.file = "home.mid";
        } else game.music.file = "normol.mid";
        // After the file changes, sends control(3), which hideNotify also sends, and then
        // control(0), which showNotify sends.
        game.music.control(3);
        game.music.control(0);
    }

    /**
     * Draws the shop panel for handleMenuInput's current step. Step 1 is a small box with the two
     * tab labels, the selected one in 0xFAEC06. Step 2 covers the screen with the stock list
     * (menuTab 1) or the player's items (menuTab 2): four rows 23 pixels apart with prices
     * right-aligned at x 100, and the owned count and money below.
     */
    public void drawShop(Graphics graphics) {

        if (menuStep == 1) {

            drawBox(graphics, 36, 103, 58, 50, false);
            if (menuTab == 1) drawOutlinedText(graphics, "买东西", 43, 111, 0x271F1F, 0xFAEC06);
            else drawOutlinedText(graphics, "买东西", 43, 111, 0x271F1F, 0xFFFFFF);
            if (menuTab == 2) drawOutlinedText(graphics, "卖东西", 43, 132, 0x271F1F, 0xFAEC06);
            else drawOutlinedText(graphics, "卖东西", 43, 132, 0x271F1F, 0xFFFFFF);
        } else if (menuStep == 2) {
            int x0=0, y0=0;
            drawBox(graphics, 0, 0, 127, 159, false);
            clipToScreen(graphics);
            drawOutlinedText(graphics, "返回", 128 - font.stringWidth("返回") - 2, 160 - fontHeight - 2, 0, 0xF7FBD6);
            if (menuTab == 1) {
                graphics.setColor(16777215);
                graphics.drawString("现有：", x0 + 10, y0 + 100, graphics.TOP | graphics.LEFT);

                graphics.drawString("金钱：", x0 + 10, y0 + 117, graphics.TOP | graphics.LEFT);
                if (chosenItemId > 0 && chosenItemId <= itemCount) drawNumber(graphics, itemTable[chosenItemId].count, x0 + 59, y0 + 103);
                drawNumber(graphics, money, x0 + 59, y0 + 120);//59，120
                // The buy label is shown only when money covers the selected item's price times
                // Item.priceScale.
                if (chosenItemId > 0 && chosenItemId <= itemCount) if (money >= itemTable[chosenItemId].price * Item.priceScale)
                    drawOutlinedText(graphics, "买入", x0 + 2, y0 + 160 - fontHeight - 2, 0, 16251862);

                if (cursorIndex == 1) {
                    menu.drawText(graphics, "" + Item.names[inventorySlots[0 + scrollOffset]], x0 + 10, y0 + 6, 0xF7F404);//黄色字
                } else menu.drawText(graphics, "" + Item.names[inventorySlots[0 + scrollOffset]], x0 + 10, y0 + 6, 0xE7E7E7);//灰色字

                drawNumber(graphics, Item.buyBase[inventorySlots[0 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 9);
                // Rows 2 to 4 are drawn only while the window still has stock at that position.
                if (scrollOffset+1 < inventorySlots.length) {
                    if (cursorIndex == 2) menu.drawText(graphics, "" + Item.names[inventorySlots[1 + scrollOffset]], x0 + 10, y0 + 29, 0xF7F404);//黄色字
                    else
                        menu.drawText(graphics, "" + Item.names[inventorySlots[1 + scrollOffset]], x0 + 10, y0 + 29, 0xE7E7E7);//灰色字
                 drawNumber(graphics, Item.buyBase[inventorySlots[1 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 32);
                }
                if (scrollOffset+2 < inventorySlots.length) {
                    if (cursorIndex == 3) menu.drawText(graphics, "" + Item.names[inventorySlots[2 + scrollOffset]], x0 + 10, y0 + 52, 0xF7F404);//黄色字
                    else
                        menu.drawText(graphics, "" + Item.names[inventorySlots[2 + scrollOffset]], x0 + 10, y0 + 52, 0xE7E7E7);//灰色字
                    drawNumber(graphics, Item.buyBase[inventorySlots[2 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 55);
                }
                if (scrollOffset+3 < inventorySlots.length) {
                    if (cursorIndex == 4) menu.drawText(graphics, "" + Item.names[inventorySlots[3 + scrollOffset]], x0 + 10, y0 + 75, 0xF7F404);//黄色字
                    else
                        menu.drawText(graphics, "" + Item.names[inventorySlots[3 + scrollOffset]], x0 + 10, y0 + 75, 0xE7E7E7);//灰色字
                    drawNumber(graphics, Item.buyBase[inventorySlots[3 + scrollOffset]] * Item.priceScale, x0 + 100, y0 + 78);
                }

                /////////////////////////////////////////////////////////特殊状态
                clipToScreen(graphics);
                // Ids 1 to 6 add attack, 7 and 9 restore HP, 8 and 10 restore MP and 11 to 18 add
                // defence, the same ranges updateMenu applies when an item is used.
                graphics.setColor(0x00FF00);
                // 根据物品 id 显示效果
                if (chosenItemId >= 1 && chosenItemId <= 6) {
                    graphics.drawString("攻 + " + Item.effectValue[chosenItemId], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                } else if (chosenItemId == 7 || chosenItemId == 9) {
                    graphics.drawString("HP + " + Item.effectValue[chosenItemId], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                } else if (chosenItemId == 8 || chosenItemId == 10) {
                    graphics.drawString("MP + " + Item.effectValue[chosenItemId], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                } else if (chosenItemId >= 11 && chosenItemId <= 18) {
                    graphics.drawString("防 + " + Item.effectValue[chosenItemId], x0 + 45, y0 + 160-fontHeight-4, graphics.TOP | graphics.LEFT);
                }
            } else if (menuTab == 2) {
                graphics.setColor(16777215);
                graphics.drawString("现有：", x0 + 10, y0 + 100, graphics.TOP | graphics.LEFT);
                graphics.drawString("金钱：", x0 + 10, y0 + 117, graphics.TOP | graphics.LEFT);
                if (chosenItemId > 0 && chosenItemId <= itemCount) drawNumber(graphics, itemTable[chosenItemId].count, x0 + 59, y0 + 103);
                drawNumber(graphics, money, x0 + 59, y0 + 120);
                if (chosenItemId > 0)
                    drawOutlinedText(graphics, "卖出", x0 + 2, y0 + 160-fontHeight-2, 0, 16251862);
                // Each row is guarded, so a window reaching past the end of itemList prints the
                // index instead of failing the paint.
                if (!itemList.isEmpty()) {
                    for (int i = 0; i < Math.min(itemList.size(), 4); i++) {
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
        // This only fires while no player shot is in flight (shotFlying false).
        if (((mapId == 1 && enemyHealth[enemyCount - 2] <= 790) ||
                (mapId == 6 && enemyHealth[enemyCount - 2] <= 100)) && !shotFlying) {
            // In the map 1 fight the checked entity is the type 18 spawned first with 1000 health,
            // so the fight ends after 210 damage; on map 6 it is also the first-spawned type 18
            // and ends after 900. The win adds 150 score and may raise the level by one.
            storyFight = false;
            shotFlying = false;
            score += 150;
            if (level < 12) {
                if (score >= expTable[level]) {
                    if (level < expTable.length) level++;
                    updateState();
                    // Health is refilled from maxHealth after updateState has run.
                    health = maxHealth;
                    // maxMpTable has 13 entries, so level 12 still indexes inside it.
                    mp = maxMpTable[level];
                }
            }
            // flags[2] or flags[5] set to 90 hands over to updateStory's post-fight scene, which
            // phase 3 runs next.
            if (mapId == 1) {
                flags[2] = 90;
            } else if (mapId == 6) {
                flags[5] = 90;
            }
            phase = 3;
            stepCounter = 0;
            actionState = 0;
            enemyState[enemyCount - 2] = 0;
            // The player and the beaten entity turn to face each other.
            if (playerX < enemyX[enemyCount - 2]) {
                facing = 4;
                dir[enemyCount - 2] = 3;
            } else {
                facing = 3;
                dir[enemyCount - 2] = 4;
            }

        }
    }

	/**
	 * Starting health of the type 20 spawned in the map 6 scene, used in place of type20Health.
	 */
	short bossHealth = 200;

	byte subMode = 0;

	Image bufferImage;

	byte level2Unused; 

	//按地图推进剧情事件
	public void updateStory() {
		// Map 1 scene, driven by flags[2]: 1 scrolls the camera to the first spawn point, 2 plays
		// the spawned pair and then walks the player into place, 3 opens script 1, 4 sends the
		// second entity up off screen, 5 scrolls back and starts the fight, and 90 and 91 play the
		// post-fight dialog and blink the loser out.
		if(mapId==1) {
			if(flags[2]==1 ) {
				// scrollCamera takes the y position first and the x position second.
				if(scrollCamera(spawnY[0], spawnX[0])) {
					stepCounter = 0;
					flags[2]++;
				}
			}
			else if(flags[2]==2) {
				// The first spawned entity is held in its attack state while the second shows the
				// struck pose (state 2) when the first's timer is 0 or 4 and idles otherwise; that
				// timer cycles 1 to 6.
				enemyState[enemyCount-2] = 4;
				if(enemyTimer[enemyCount-2]==0||enemyTimer[enemyCount-2]==4) {
					enemyState[enemyCount-1] = 2;
				}else {
					enemyState[enemyCount-1] = 0;
				}
				enemyTimer[enemyCount-2] += 1;
				if (enemyTimer[enemyCount-2]>6) {
					enemyTimer[enemyCount-2]=1;
				}
				stepCounter++;
				if(stepCounter>10) {
					// Pixel positions become grid cells by dividing by 18; spawnX[0] = 90 gives
					// column 5, and the target is two columns left of it, column 3.
					if(moveToCell((byte) (spawnY[0]/18), (byte) (spawnX[0]/18-2),false,false)) {
						flags[2]++;
						actionState = 0;
						enemyState[enemyCount-1] = 0;
						enemyState[enemyCount-2] = 0;
						dir[enemyCount-2] = 3;
					}
				}
			}
			else if(flags[2]==3) {
				flags[2]++;
				dialog.scriptId = 1;
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
			}
			else if(flags[2]==4) {
				enemyState[enemyCount-1] = 1;
				dir[enemyCount-1] = 1;
				
				enemyTimer[enemyCount-1] += 1;
				if (enemyTimer[enemyCount-1]>4) {
					enemyTimer[enemyCount-1]=1;
				}
				// The leaving entity rises 5 pixels per tick and is marked dead once it is more
				// than 20 pixels above the view.
				enemyY[enemyCount-1] -= 5;
				if(enemyY[enemyCount-1]-cameraY<-20) {
					enemyState[enemyCount-1] = 3;
					flags[2]++;
				}
			}
			else if(flags[2]==5) {
				if(scrollCamera(playerY, playerX)) {
					// With the camera back on the player, storyFight makes updateGame call
					// onEnemyDefeated each world tick until the fight is won.
					storyFight = true;
					phase = 0;
				}
			}else if(flags[2]==6) {
				if(scrollCamera(playerY, playerX)) {
					phase = 0;
				}
			}else if(flags[2]==90) {
				enemyState[enemyCount-2] = 0;
				actionState = 0;
				dialog.scriptId = 3;
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
				flags[2]++;
				stepCounter = 0;
			}else if(flags[2]==91) { //抖动
				stepCounter++;
				if(stepCounter%2==0) {
					enemyState[enemyCount-2] = 0;
				}else {
					enemyState[enemyCount-2] = 3;
				}
				// Alternating states 0 and 3 make the entity blink for 10 ticks, after which it
				// stays dead and world mode resumes.
				if(stepCounter>10) {
					flags[2]++;
					enemyState[enemyCount-2] = 3;
					phase = 0;
				}
			}
		}else if(mapId==3) {
			// Map 3 scene on flags[3]: walk to row 5, column 7 with the camera following, face up,
			// show script 9 if flags[4] is set or script 5 otherwise, then end with flags[3] at 91
			// or 92.
			if(flags[3] == 1) {
				if(moveToCell((byte) (5), (byte) (7),false,true)) {
					flags[3]++;
					actionState = 0;
					facing = 1;
				}
			}else if(flags[3]==2) {
				if(flags[4]>0) {
					dialog.scriptId = 9;
				}else {
					dialog.scriptId = 5;
				}
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
				flags[3]++;
			}else if(flags[3]==3) {
				phase = 0;
				if(flags[4]==0) {
					flags[3] = 91;
				}else { 
					flags[3] = 92;
				}
			}
		}else if(mapId==5) {
			System.out.println("hasHappened[4]: "+flags[4]);
			// Map 5 scene on flags[4]: script 7, a pause of 6 ticks counted in stepCounter, script
			// 10, then back to world mode.
			if(flags[4] == 1) {
				dialog.scriptId = 7;
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
				stepCounter = 0;
				flags[4]++;
			}else if(flags[4] == 2) {
				stepCounter++;
				if(stepCounter>6) {
					dialog.scriptId = 10;
					inStory = true;
					phase = 1;
					dialog.loadScript(dialog.scriptId);
					dialog.show();
					flags[4]++;
				}
			}else if(flags[4] == 3) {
				flags[4]++;
				phase = 0;
			}
		}else if(mapId==6) {
			// Map 6 scene on flags[5]: the pair plays while the player walks under the second
			// spawn point, a 6-tick pause, script 12 with the second entity removed, then the
			// camera returns and world mode resumes; 90 to 93 play the post-fight scripts and
			// finally return to the title menu.
			if(flags[5]==1) {
				enemyState[enemyCount-2] = 4;
				if(enemyTimer[enemyCount-2]==0||enemyTimer[enemyCount-2]==4) {
					enemyState[enemyCount-1] = 2;
				}else {
					enemyState[enemyCount-1] = 0;
				}
				enemyTimer[enemyCount-2] += 1;
				if (enemyTimer[enemyCount-2]>6) {
					enemyTimer[enemyCount-2]=1;
				}
				// The target is one row below the second spawn point, reached vertically first,
				// with updateState keeping the camera on the player.
				if(moveToCell((byte) (spawnY[1]/18+1), (byte) (spawnX[1]/18),false,true)) {
					flags[5]++;
					actionState = 0;
					stepCounter = 0;
				}
			}else if(flags[5]==2) {
				enemyState[enemyCount-2] = 4;
				if(enemyTimer[enemyCount-2]==0||enemyTimer[enemyCount-2]==4) {
					enemyState[enemyCount-1] = 2;
				}else {
					enemyState[enemyCount-1] = 0;
				}
				enemyTimer[enemyCount-2] += 1;
				if (enemyTimer[enemyCount-2]>6) {
					enemyTimer[enemyCount-2]=1;
				}
				stepCounter++;
				if(stepCounter>6) {
					enemyState[enemyCount-2] = 0;
					flags[5]++;
				}
			}
			else if(flags[5]==3) {
				enemyState[enemyCount-1] = 3;
				dialog.scriptId = 12;
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
				flags[5]++;
			}
			else if(flags[5]==4) {
				if(scrollCamera(playerY, playerX)) {
					phase = 0;
				}
			}
			else if(flags[5]==90) {
				enemyState[enemyCount-2] = 0;
				actionState = 0;
				dialog.scriptId = 13;
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
				flags[5]++;
				stepCounter = 0;
			}
			else if(flags[5]==91) { //抖动
				stepCounter++;
				if(stepCounter%2==0) {
					enemyState[enemyCount-2] = 0;
				}else {
					enemyState[enemyCount-2] = 3;
				}
				if(stepCounter>10) {
					flags[5]++;
					enemyState[enemyCount-2] = 3;
				}
			}
			else if(flags[5]==92) {
				actionState = 0;
				dialog.scriptId = 14;
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
				flags[5]++;
			}
			else if(flags[5]==93) {
				// Returning to the title clears flags[1] so the first event can fire again, sets
				// mapId back to 1 and starts a wipe to scene 3.
				flags[1] = 0;
				mapId = 1;
				nextScene = 3;
				animFrame = 0;
				wipeStage = 3;
				keyHeld =  false;
				menuIndex = 0;
				phase = 0;
			}
		}else if(mapId==7) {
			System.out.println("77");
			// Map 7: the talk tile sets flags[23] to 1, and values 1 and 2 here each grant skill 3
			// and advance the flag.
			if(flags[23] == 1) {
				System.out.println("ssss");
				phase = 0;
				message = "习得万剑决";
				// Stores skill id 3 in the third skill slot; the skill menu reads these ids as
				// 1-based indexes into skillNames and skillCosts.
				skillSlots[2] = 3; //习得法术
				messageShown = true;
				// Starts at 1 so updateMessage clears messageShown after 10 calls.
				messageTimer = 1; //绘制时间
				flags[23]++;
			}else if(flags[23] == 2) {
				phase = 0;
				message = "习得万剑决";
				skillSlots[2] = 3; //习得法术
				messageShown = true;
				messageTimer = 1; //绘制时间
				flags[23]++;
			}
		}
	}

	/**
	 * Leaves any mode for world mode when the cancel key is pressed.
	 */
	public void checkReset() {
		if (cancelKey == 1) {
			phase = 0;
		}
	}

	/**
	 * Cycles animFrame 0 to 4 for the dialog's animation; fire or down closes the dialog and
	 * restarts animFrame, and up advances it.
	 */
	public void updateDialog() {
		animFrame++;
		if(animFrame > 4){ animFrame = 0; }
		if (firePressed == 1 || downPressed == 1) {
			animFrame = 0;
			dialog.close();
		}
		else if(upPressed == 1){
			dialog.advance();
		}
	}

	public void  paintDialog(Graphics g){
		dialog.paint(g);
	}

	/**
	 * One world tick before the player moves: advance frameCounter, handle key 0, check a running
	 * story fight, then the shop tile, talk tiles and event cells, and finally open the menu or
	 * dialog or move the hero. updateHero is skipped on ticks that open the menu, a dialog or a
	 * story scene.
	 */
	public void updateGame() {
		preUpdate();
		// Key 0 opens game's purchase page while standing, walking or swinging; phase 99 then
		// sends update and paint to game.
		if ((actionState == 2||actionState==1||actionState==0) && key0Pressed == 1) {
			phase = 99;
			game.openPurchasePage();
		}

	    // Nothing below runs in this mode, not even the storyFight check.
	    if (nextScene == 1) {
 	        return;
	    }
		
		if(storyFight) {
			onEnemyDefeated();
		}
		
		if(phase == 3) {
			return;
		}

		// Samples the tile under a point 4 pixels right of the player; playerX = 32 reads column
		// 36/18 = 2. On map 3 this only applies from row 5 down.
		if(tileMap[playerY/18][(playerX+4)/18]==16 && upHeld==1 && mapId!=7 ) {
			if(mapId!=3 || playerY/18>=5) {
				 facing = 1;
				 actionState = 0;
			     // Opening the shop resets the tab to buying, the cursor to row 1 and the window
			     // to the top, and restocks all 18 item ids.
			     phase = 4; menuStep = 1; cursorIndex = 1; menuRow = 1; menuTab = 1;
			     scrollOffset = 0; chosenItemId = 0;

			     inventorySlots = null;
				 inventorySlots = new byte[]{ 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18 };
				return;
			 }
		}
		
		if (firePressed == 1 && facing == 1) {
			// Firing while facing up samples the tile 8 pixels above the player's top: tile 22
			// opens script 6, and tile 23 opens script 11 the first time, marking flags[23], and
			// script 15 afterwards. The script is loaded further down, in the phase 1 branch.
			if(tileMap[(playerY-8)/18][(playerX+4)/18]==22 ) {
				 dialog.scriptId = 6 ;
				 phase = 1;
			}else if(tileMap[(playerY-8)/18][(playerX+4)/18]==23 ) {
				if(flags[23] == 0) {
					flags[23] = 1; //首次
					dialog.scriptId = 11 ;
					phase = 1;
					inStory = true;
					System.out.println("3333");
				}else {
					dialog.scriptId = 15 ;
				}
				phase = 1;
			}
		}
		
		//剧情事件动作
		if (collisionMap[playerY/18][playerX/18] == 1) {
			 if(flags[1] == 0) {
                 flags[1] = 1;
                 dialog.scriptId = 0;
                 phase = 1;
			 }
		} else if (collisionMap[(playerY+12)/18][playerX/18] == 2) {
			 if(flags[2] == 0) {
				 flags[2] = 1;
				 // Fills two slots at the spawn points and raises enemyCount by two; updateStory
				 // later addresses them as enemyCount-2 and enemyCount-1.
				 entityType[enemyCount] = 18;
				 enemyX[enemyCount] =  spawnX[0];
				 enemyY[enemyCount] = spawnY[0];
				 dir[enemyCount] = 4;
				 enemyHealth[enemyCount] = type18Health;
				 enemyCount++;
				 
				 entityType[enemyCount] = 17;
				 enemyX[enemyCount] =  spawnX[1];
				 enemyY[enemyCount] = spawnY[1];
				 dir[enemyCount] = 3;
				 enemyHealth[enemyCount] = type17Health;
				 enemyCount++;
				 
				 phase = 3;
			 }
		} else if (collisionMap[playerY/18][playerX/18] == 3) {
			 if(flags[3] == 0) {
				 flags[3] = 1;
				 phase = 3;
			 }else if(flags[3]==1) {
				 
			 }else if(flags[3]==2) {
				 
			 }
		}else if (collisionMap[(playerY+12)/18][playerX/18] == 4) {
			 if(flags[4] == 0) {
				 flags[3] = 0;
				 flags[4]+=1;
				 phase = 3;
			 }
		} else if (collisionMap[(playerY+12)/18][playerX/18] == 5 && flags[23] > 0 && flags[5] == 0) {
			 if(flags[5] == 0) {
				 flags[5] = 1;
				 
				 // The map 6 pair is a type 18 at the first spawn point and a type 20 at the
				 // second, which starts with bossHealth (200) instead of type20Health.
				 entityType[enemyCount] = 18;
				 enemyX[enemyCount] =  spawnX[0];
				 enemyY[enemyCount] = spawnY[0];
				 dir[enemyCount] = 4;
				 enemyHealth[enemyCount] = type18Health;
				 
				 enemyCount++;
				 entityType[enemyCount] = 20;
				 enemyX[enemyCount] =  spawnX[1];
				 enemyY[enemyCount] = spawnY[1];
				 dir[enemyCount] = 3;
				 enemyHealth[enemyCount] = bossHealth;
			}
			enemyCount++;
			storyFight = true;
			phase = 3;
		}
		
		// The confirm key opens the in-game menu at its first entry and ends the tick.
		if(confirmKey == 1) {
			 phase = 2; menuStep = 1; cursorIndex = 1; menuRow = 1; menuTab = 1;
			 return;
		}else if (phase == 1) {
			// While a dialog is open, updateHero is skipped.
			messageShown = false;
			actionState = 0;
			dialog.loadScript(dialog.scriptId);
			dialog.show();
			return;
		}else if (phase == 3) {
			actionState = 0;
			return ;
		}
	    // Level-up and drop messages count down here before the hero moves.
	    if (messageShown) {
	        updateMessage();
	    }
	    updateHero();
	}

	/**
	 * Fills a 60 by 16 box starting 3 pixels below y.
	 */
	public void drawLabelBox(Graphics g, byte x, byte y) {
		clipToScreen(g);
		g.setColor(0x00A09478); //背景色
	    g.fillRect(x, y+3, 60, 16);
	}

	public void updateMessage() {
		messageTimer++;
		// Starting from messageTimer = 1, the tenth call reaches 11 and hides the message.
		if(messageTimer>10){
			messageShown = false;
		}
	}

	/**
	 * Draws the current message centred on the bottom line in colour 0; paint calls this only
	 * while messageShown is set.
	 */
	public void drawMessage(Graphics g) {
		if(message != null) {
			menu.drawText(g, message, (screenWidth-font.stringWidth(message))/2, 160-fontHeight-2, 0);
		}
	}

	//----------------绘制函数--------------

	public void paintScreen(Graphics g) {
		// Opening the menu hides any pending message. The four entries sit 18 pixels apart from y
		// 6, the one at cursorIndex in yellow, and step 2 draws the opened page over them.
		messageShown = false;

		drawBox(g, 3, 2, 36, 78, false); //主体菜单
		g.setColor(0);
		g.drawString("银两", 65, 7,0);
		
		g.setColor(0xD4C8A8);
		drawNumber(g, money, 119, 11);
		
		if(cursorIndex==1) {
			menu.drawText(g, "状态", 7, 6, 0x00F7F404);
		}else {
			menu.drawText(g, "状态", 7, 6, 0x00E7E7E7);
		}
		if(cursorIndex==2) {
			menu.drawText(g, "技能", 7, 24, 0x00F7F404);
		}else {
			menu.drawText(g, "技能", 7, 24, 0x00E7E7E7);
		}
		if(cursorIndex==3) {
			menu.drawText(g, "道具", 7, 42, 0x00F7F404);
		}else {
			menu.drawText(g, "道具", 7, 42, 0x00E7E7E7);
		}
		if(cursorIndex==4) {
			menu.drawText(g, "菜单", 7, 60, 0x00F7F404);
		}else {
			menu.drawText(g, "菜单", 7, 60, 0x00E7E7E7);
		}

		if(menuStep == 1){
		}else if(menuStep == 2){
			if(cursorIndex==1) {
				drawBox(g, 0, 0, 127, 159, false);//状态框
				clipToScreen(g);
				g.setColor(0xffffff);
			    if(menuTab == 1) {
			    	// Below level 12 the experience line shows score against expTable[level], the
			    	// next threshold.
			    	if(level<12) {
			    		g.drawString("经验:"+score+"/"+expTable[level], 4, 6, 0);	
			    	}else{
			    		g.drawString("经验:"+score, 4, 6, 0);	
			    	}
			    	g.drawString("生命:   "+health, 4, 6+17, 0);
			    	g.drawString("内力:   "+mp, 4, 6+17+17, 0);
			    	g.drawString("攻击:   "+attack, 4, 6+17+17+17, 0);
			    	g.drawString("防御:   "+defense, 4, 6+17+17+17+17, 0);
			    	g.drawString("武器:", 4, 6+17+17+17+17+17, 0);
			    	if(weaponSlot!=0) g.drawString(""+Item.names[weaponSlot], 6+4+44, 6+17+17+17+17+17, 0);
			    	g.drawString("帽子:", 4, 6+17+17+17+17+17+17, 0);
			    	if(helmetSlot!=0) g.drawString(""+Item.names[helmetSlot], 6+4+44, 6+17+17+17+17+17+17, 0);
			    	g.drawString("衣服:", 4, 6+17+17+17+17+17+17+17, 0);
			    	if(armorSlot!=0) g.drawString(""+Item.names[armorSlot], 6+4+44, 6+17+17+17+17+17+17+17, 0);
			    	g.drawString("魔法:", 4, 6+17+17+17+17+17+17+17+17, 0);
			    	// chosenSkill is 1-based here, so it must be at least 1 when the status screen
			    	// opens.
			    	g.drawString(""+skillNames[chosenSkill-1], 6+4+44, 6+17+17+17+17+17+17+17+17, 0);
			    } else if(menuTab == 2) {  
			    }
			}else if(cursorIndex==2) {
				drawBox(g, 42, 20, 71, 74, false);
	            try {
					for(int i=0; i<skillSlotCount; i++) {
						if(skillSlots[i]>0) {
				    		// Skill slots with id 0 are empty and skipped; the row at menuRow-1
				    		// is highlighted, and rows are 17 pixels apart.
				    		if(i==menuRow-1) {
								menu.drawText(g, skillNames[skillSlots[i]-1], 49, 26+i*17, 0x00F7F404);
					    	}else {
					    		menu.drawText(g, skillNames[skillSlots[i]-1], 49, 26+i*17, 0x00E7E7E7);	
					    	}
							drawNumber(g, skillCosts[skillSlots[i]-1], 103, 25+i*17+2);
						}
					}
				} catch (Exception e) {
					System.out.println("sssssss");
				}
			}else if(cursorIndex==3) { //道具栏
				drawBox(g, 0, 0, 127, 159, false); //道具选择框
				drawOutlinedText(g, "使用", 2, 160-fontHeight-2, 0, 0x00F7FBD6);
				drawOutlinedText(g, "返回", 128-font.stringWidth("返回")-2, 160-fontHeight-2, 0, 0x00F7FBD6);
				// The item page shows three rows 35 pixels apart from itemList starting at
				// scrollOffset, each with the name, its effect and its price.
				if(!itemList.isEmpty())
					for(int i=0; i<Math.min(itemList.size(), 3); i++) {
						try {
							if(i+1==menuRow) {
								menu.drawText(g, ""+((Item)itemList.elementAt(i+scrollOffset)).name, 4, 30+i*35-13, 0x00F7F404);
							}else {
								menu.drawText(g, ""+((Item)itemList.elementAt(i+scrollOffset)).name, 4, 30+i*35-13, 0x00E7E7E7);
							}
							clipToScreen(g);
							g.setColor(0xffffff);
							if(((Item)itemList.elementAt(i+scrollOffset)).itemId==7 || ((Item)itemList.elementAt(i+scrollOffset)).itemId==9) {
								g.drawString("HP+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}else if(((Item)itemList.elementAt(i+scrollOffset)).itemId==8 || ((Item)itemList.elementAt(i+scrollOffset)).itemId==10) {
								g.drawString("MP+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}else if((((Item)itemList.elementAt(i+scrollOffset)).itemId>=1&&((Item)itemList.elementAt(i+scrollOffset)).itemId<=6)) {
								g.drawString("攻+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}else if((((Item)itemList.elementAt(i+scrollOffset)).itemId>=11&&((Item)itemList.elementAt(i+scrollOffset)).itemId<=18)) {
								g.drawString("防+"+(((Item)itemList.elementAt(i+scrollOffset)).value), 12, 48+i*35-13, 0);
							}
							g.drawString(""+((Item)itemList.elementAt(i+scrollOffset)).price, 96, 48+i*35-13, 0);
						} catch (Exception e) {
							System.out.println(" "+(i+scrollOffset)+"  "+itemList.size());
						}
					}
				// For equipment the bottom line compares the selected item's value with the
				// equipped one, showing a gain in 0xff and a loss in 0xFF0000; equal values show
				// nothing.
				if(chosenItemId >= 1 && chosenItemId <= 6) {                       //1-6武器
					if(itemTable[chosenItemId].value > itemTable[weaponSlot].value) {
				        g.setColor(0xff);
						g.drawString("攻+"+(itemTable[chosenItemId].value-itemTable[weaponSlot].value), (screenWidth-font.stringWidth("攻+"+(itemTable[chosenItemId].value-itemTable[weaponSlot].value)))/2, 160-fontHeight-4, 0);
					}else if(itemTable[chosenItemId].value < itemTable[weaponSlot].value) {
				        g.setColor(0xFF0000);
						g.drawString("攻-"+(itemTable[weaponSlot].value-itemTable[chosenItemId].value), (screenWidth-font.stringWidth("攻-"+(itemTable[weaponSlot].value-itemTable[chosenItemId].value)))/2, 160-fontHeight-4, 0);
					}
				}else if(chosenItemId >= 11 && chosenItemId <= 14) {               //头盔
					if(itemTable[chosenItemId].value > itemTable[helmetSlot].value) {
				        g.setColor(0xff);
						g.drawString("防+"+(itemTable[chosenItemId].value-itemTable[helmetSlot].value), (screenWidth-font.stringWidth("防+"+(itemTable[chosenItemId].value-itemTable[helmetSlot].value)))/2, 160-fontHeight-4, 0);
					}
					else if(itemTable[chosenItemId].value < itemTable[helmetSlot].value) {
				        g.setColor(0xFF0000);
						g.drawString("防-"+(itemTable[helmetSlot].value-itemTable[chosenItemId].value), (screenWidth-font.stringWidth("防-"+(itemTable[helmetSlot].value-itemTable[chosenItemId].value)))/2, 160-fontHeight-4, 0);
					}
				}else if(chosenItemId >= 15 && chosenItemId <= 18) {               //衣服  7 9类为回春， 8 10类为内力
					if(itemTable[chosenItemId].value > itemTable[armorSlot].value) {
				        g.setColor(0xff);
						g.drawString("防+"+(itemTable[chosenItemId].value-itemTable[armorSlot].value), (screenWidth-font.stringWidth("防+"+(itemTable[chosenItemId].value-itemTable[armorSlot].value)))/2, 160-fontHeight-4, 0);
					}
					else if(itemTable[chosenItemId].value < itemTable[armorSlot].value) {
				        g.setColor(0xFF0000);
						g.drawString("防-"+(itemTable[armorSlot].value-itemTable[chosenItemId].value), (screenWidth-font.stringWidth("防-"+(itemTable[armorSlot].value-itemTable[chosenItemId].value)))/2, 160-fontHeight-4, 0);
					}
				}
				drawHud(g,(short) 3,(short) 5);
			}
		}
	}

	/**
	 * Input for the in-game menu that paintScreen draws. Step 1 moves among four entries with
	 * wrap-around; entry 4 starts a wipe back to the title with fromGame set, and the others open
	 * step 2. In step 2, entry 2 chooses a skill and entry 3 uses or equips items.
	 */
	public void updateMenu() {
		// Cancel returns to world mode, but the rest of this call still handles the same keys.
		if (cancelKey == 1) {
			phase = 0;
		}

		if (leftPressed == 1) {}

		if (menuStep == 1) {
			if (upPressed == 1) {
				cursorIndex--;
				if (cursorIndex < 1) {
					cursorIndex = 4;
				}
			} else if (downPressed == 1) {
				cursorIndex++;
				if (cursorIndex > 4) {
					cursorIndex = 1;
				}
			} else if (firePressed == 1 || confirmKey == 1) {
				if (cursorIndex == 4) {
					// menuIndex 3 preselects the fourth title entry for the return.
					nextScene = 3; animFrame = 0; wipeStage = 3; fromGame = true; menuIndex = 3; phase = 0;
				} else {
					chosenItemId = 0; menuTab = 1; menuRow = 1; scrollOffset = 0; menuStep = 2;
				}
			}
		} else if (menuStep == 2) {
			if (cursorIndex != 1) {
				if (cursorIndex == 2) {
					if (upPressed == 1) {
						menuRow--;
						if (menuRow < 1) {
							menuRow = 1;
						}
					} else if (downPressed == 1) {
						menuRow++;
						// Down wraps to row 1 past the last slot or on reaching an empty slot, so
						// only the filled slots before the first empty one can be reached.
						if (menuRow > skillSlotCount) {
							menuRow = 1;
						} else if (skillSlots[menuRow - 1] == 0) {
							menuRow = 1;
						}
					} else if (confirmKey == 1 || firePressed == 1) {
						// Confirming makes the skill in the selected row the one cast with key 7
						// and returns to world mode.
						chosenSkill = skillSlots[menuRow - 1];
						phase = 0;
					}
				} else if (cursorIndex == 3) {
					if (upPressed == 1) {
						if (menuRow == 1 && scrollOffset > 0) {
							scrollOffset--;
						} else {
							menuRow--;
						}
						if (menuRow < 1) {
							menuRow = 1;
						}
					} else if (downPressed == 1) {
						// An empty list returns before selection and confirm run. Up on an empty
						// list falls through and leaves chosenItemId at 0.
						if (itemList.size() == 0) {
							return;
						}
						if (menuRow == 3 && (scrollOffset + 3) < itemList.size()) {
							scrollOffset++;
						} else {
							menuRow++;
						}
						if (menuRow > Math.min(itemList.size(), 3)) {
							menuRow = (byte) Math.min(itemList.size(), 3);
						}
					}

					if (menuRow + scrollOffset <= itemList.size()) {
						chosenItemId = ((Item) itemList.elementAt(menuRow + scrollOffset - 1)).itemId;
					} else {
						chosenItemId = 0;
					}

					// 使用/装备选中物品
					if (confirmKey == 1) {
						// Equipping returns the old piece to the items and takes one of the new;
						// attack and defence pick up the change the next time updateState runs,
						// which paint does every frame in phase 2.
						if (chosenItemId >= 1 && chosenItemId <= 6) {
							itemTable[weaponSlot].count++;
							weaponSlot = chosenItemId;
							itemTable[chosenItemId].count--;
							refreshItemList();
						} else if (chosenItemId == 7 || chosenItemId == 9) {
							// Ids 7 and 9 heal by Item.effectValue, capped at maxHealth.
							health = (short) (health + Item.effectValue[chosenItemId]);
							health = (short) (Math.min(health, maxHealth));
							itemTable[chosenItemId].count--;
							refreshItemList();
						} else if (chosenItemId == 8 || chosenItemId == 10) {
							mp = (short) (mp + Item.effectValue[chosenItemId]);
							// Ids 8 and 10 raise mp to the same cap that regeneration
							// uses.
							mp = (short) (Math.min(mp, maxMpTable[level]));
							itemTable[chosenItemId].count--;
							refreshItemList();
						} else if (chosenItemId >= 11 && chosenItemId <= 14) {
							itemTable[helmetSlot].count++;
							helmetSlot = chosenItemId;
							itemTable[chosenItemId].count--;
							refreshItemList();
						} else if (chosenItemId >= 15 && chosenItemId <= 18) {
							itemTable[armorSlot].count++;
							armorSlot = chosenItemId;
							itemTable[chosenItemId].count--;
							refreshItemList();
						}
					}

					// refreshItemList may drop an item whose count reached 0. These three steps
					// pull the window and row back so menuRow + scrollOffset stays within the
					// list.
					if (menuRow + scrollOffset > itemList.size() && scrollOffset > 0) {
						scrollOffset--;
					}

					if (itemList.size() < (3 + scrollOffset) && scrollOffset > 0) {
						scrollOffset--;
					}

					if (menuRow > itemList.size() && menuRow > 1) {
						menuRow--;
					}
				}
			}
		} else if (menuStep == 3) {
			// Rows 1 and 2 both cycle menuTab through 1..3. Row 3 scrolls the text
			// instead.
			if (menuRow != 1 && menuRow != 2) {
				if (menuRow == 3) {
					if (upPressed == 1) {
						scrollUp();
					} else if (downPressed == 1) {
						scrollDown();
					}
				}
			} else if (upPressed == 1) {
				menuTab--;
				if (menuTab < 1) {
					menuTab = 3;
				}
			} else if (downPressed == 1) {
				menuTab++;
				if (menuTab > 3) {
					menuTab = 1;
				}
			}
		}
	}

	/**
	 * Applies the player's melee swing to each live entity within 54 pixels on both axes: the
	 * swing box depends on facing and the target must lie on that side of the player. A hit
	 * subtracts attack from its health and sets state 2, which blocks further hits until
	 * drawSprite clears it. With attack 7, type 17's 80 health takes 12 hits.
	 */
	public void checkHitboxes() {
		for (byte i = 0; i < enemyCount; i++) {
			if (enemyState[i] == 3 || enemyState[i] == 2 || enemyState[i] == 9) {
				continue;
			}
			// Frame 0 of a swing never hits. updateHero calls this before advancing playerFrame,
			// so only frames 1 to 3 can land.
			if (playerFrame < 1) {
				continue;
			}

			// 只检查横纵距离都不超过54的敌人
			if (Math.abs(playerX - enemyX[i]) > 54) {
				continue;
			}
			if (Math.abs(playerY - enemyY[i]) > 54) {
				continue;
			}

			if (facing == 1) {
				// Swing boxes: up is 18 by 18 starting 5 above the player, down 18 by 18 at the
				// player, left 18 by 18 starting 5 to the left, and right 23 by 18; the target box
				// is the entity's 10-wide column for vertical swings and an 18 by 6 strip 6 below
				// its top for sideways ones.
				if (enemyY[i] < playerY && menu.intersects(playerX, playerY - 5, 18, 18, enemyX[i] + 4, enemyY[i], 10, 18)) {
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			} else if (facing == 2) {
				if (enemyY[i] > playerY && menu.intersects(playerX, playerY, 18, 18, enemyX[i] + 4, enemyY[i], 10, 18)) {
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			} else if (facing == 3) {
				if (enemyX[i] < playerX && menu.intersects(playerX - 5, playerY, 18, 18, enemyX[i], enemyY[i] + 6, 18, 6)) {
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			} else if (facing == 4) {
				if (enemyX[i] > playerX && menu.intersects(playerX, playerY, 23, 18, enemyX[i], enemyY[i] + 6, 18, 6)) {
					enemyState[i] = 2; enemyHealth[i] -= attack;
				}
			}
		}
	}

	/**
	 * Runs the player's action for one tick: death handling, MP regeneration, then either
	 * advancing the current action or starting a new one from the keys, in the order left, right,
	 * up, down, key 7, fire.
	 */
	public void updateHero() {
		if (health <= 0) {
			// While playerFrame is at most 1, the game over is reported and the hero does nothing
			// more. Otherwise health is held at 0, flags[2] is incremented and dialog type 16 opens.
			if (playerFrame <= 1) {
				phase = 99;
				game.onGameOver();
				playerFrame++;
				return;
			} else {
				health = 0;
				flags[2]++;
				dialog.scriptId = 16;
				inStory = true;
				phase = 1;
				dialog.loadScript(dialog.scriptId);
				dialog.show();
			}
		}

		// Regeneration runs whenever frameCounter is a multiple of 60, including 0. The division
		// binds before the addition, so each step is maxMpTable[level] / 25 rounded down: level
		// 1 gives 50 * 1000 / 25000 = 2 and level 12 gives 350 * 1000 / 25000 = 14. The result
		// never exceeds maxMpTable[level].
		if (frameCounter % 60 == 0) {
			if ((mp + maxMpTable[level] * 1000 / 25000) <= maxMpTable[level]) {
				mp = (short) (mp + maxMpTable[level] * 1000 / 25000);
			} else {
				mp = maxMpTable[level];
			}
		}

		// Any state other than standing or walking is advanced here and blocks movement keys;
		// states 2, 3 and 8 have handlers.
		if (actionState != 0 && actionState != 1) {
			if (actionState == 2) {
				// Hits are tested before the frame advances, using the frame last shown.
				checkHitboxes();
				playerFrame++;
				// A swing covers frames 0 to 3. If fireHeld is set at frame 4, another swing chains
				// from frame 0.
				if (playerFrame == 4) {
					if (fireHeld == 1) {
						playerFrame = 0;
					} else {
						actionState = 0;
					}
				}
			} else if (actionState == 3) {
				// The hurt pose lasts one tick: updateEnemies and updateMissiles set the frame to
				// 0 and it ends when the frame reaches 1.
				playerFrame++;
				if (playerFrame == 1) {
					actionState = 0;
				}
			} else if (actionState == 8) {
				playerFrame++;
				if (chosenSkill == 1) {
					// On frame 4, skill 1 places shotX and shotY next to the hero by facing
					// and sets shotFlying. The skill ends after frame 6.
					if (playerFrame == 4) {
						shotFlying = true;
						if (facing == 1) {
							shotX = (short) (playerX + 3); shotY = (short) (playerY - 4);
						} else if (facing == 2) {
							shotX = (short) (playerX + 3); shotY = (short) (playerY + 4);
						} else if (facing == 3) {
							shotX = (short) (playerX + 5); shotY = playerY;
						} else if (facing == 4) {
							shotX = (short) (playerX - 7); shotY = playerY;
						}
					} else if (playerFrame > 6) {
						actionState = 0;
						return;
					}
				} else if (chosenSkill == 2) {
					// 按等级回复生命
					if (playerFrame > 10) {
						// Skill 2 heals after ten frames by level: 40, 60, 120 or 200, capped at
						// maxHealth.
						if (level >= 1 && level <= 2) {
							health = (short) (health + 40);
						} else if (level >= 3 && level <= 6) {
							health = (short) (health + 60);
						} else if (level >= 7 && level <= 10) {
							health = (short) (health + 120);
						} else if (level >= 11 && level <= 12) {
							health = (short) (health + 200);
						}
						health = (short) (Math.min(health, maxHealth));
						actionState = 0;
						return;
					}
				} else if (chosenSkill == 3) {
					// Skill 3 fires three projectiles on frame 3 in a spread in front of the
					// player, replacing any left in the list; on frame 6 updateSwords adds two
					// more beside the middle one, and the skill ends after frame 10.
					if (playerFrame == 3) {
						swords.removeAllElements();
						swordsFlying = true;
						if (facing == 1) {
							swords.addElement(new Projectile(playerX - 10 + 8 - 4, playerY + 10 - 1, (byte) 1, true));
							swords.addElement(new Projectile(playerX - 10 + 17 - 4, playerY + 10 - 3, (byte) 1, true));
							swords.addElement(new Projectile(playerX - 10 + 26 - 4, playerY + 10 - 1, (byte) 1, true));
						} else if (facing == 2) {
							swords.addElement(new Projectile(playerX - 10 + 8 - 4, playerY + 1, (byte) 2, true));
							swords.addElement(new Projectile(playerX - 10 + 17 - 4, playerY + 7, (byte) 2, true));
							swords.addElement(new Projectile(playerX - 10 + 26 - 4, playerY + 1, (byte) 2, true));
						} else if (facing == 3) {
							swords.addElement(new Projectile(playerX + 4 + 3, playerY - 14 + 8, (byte) 3, true));
							swords.addElement(new Projectile(playerX + 4, playerY - 14 + 15, (byte) 3, true));
							swords.addElement(new Projectile(playerX + 4 + 3, playerY - 14 + 22, (byte) 3, true));
						} else if (facing == 4) {
							swords.addElement(new Projectile(playerX - 4 + 2, playerY - 14 + 8, (byte) 4, true));
							swords.addElement(new Projectile(playerX - 4 + 4, playerY - 14 + 15, (byte) 4, true));
							swords.addElement(new Projectile(playerX - 4 + 2, playerY - 14 + 22, (byte) 4, true));
						}
					}
					if (playerFrame > 10) {
						actionState = 0;
					}
				}
			}
		} else if (leftPressed == 1 || leftHeld == 1) {
			// Walking cycles the frame 1 to 4. The first press in a new direction only turns the
			// player; later ticks move 4 pixels unless moveHero reports a block, in which case
			// only facing is set, though moveHero may have snapped or nudged the position.
			actionState = 1;
			if (playerFrame + 1 > 4) { playerFrame = 1; } else { playerFrame++; }
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 3;
			} else {
				if (facing != 3) { facing = 3; return; }
				playerX = (short) (playerX - 4);
			}
		} else if (rightPressed == 1 || rightHeld == 1) {
			actionState = 1;
			if (playerFrame + 1 > 4) { playerFrame = 1; } else { playerFrame++; }
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 4;
			} else {
				if (facing != 4) { facing = 4; return; }
				playerX = (short) (playerX + 4);
			}
		} else if (upPressed == 1 || upHeld == 1) {
			actionState = 1;
			if (playerFrame + 1 > 4) { playerFrame = 1; } else { playerFrame++; }
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 1;
			} else {
				if (facing != 1) { facing = 1; return; }
				playerY = (short) (playerY - 4);
			}
		} else if (downPressed == 1 || downHeld == 1) {
			actionState = 1;
			if (playerFrame + 1 > 4) { playerFrame = 1; } else { playerFrame++; }
			if (moveHero((byte) 4, (byte) 4)) {
				facing = 2;
			} else {
				if (facing != 2) { facing = 2; return; }
				playerY = (short) (playerY + 4);
			}
		} else if (key7Pressed == 1) {
			// 释放技能：消耗内力
			if (!shotFlying && !swordsFlying) {
				// Casting needs no projectile of either kind in flight and enough MP for
				// skillCosts[chosenSkill - 1]: with 50 MP, skill 3 (cost 25) leaves 25, while with
				// 20 MP the shortage message is shown instead. The shot's direction is fixed when
				// the skill is cast.
				if ((mp - skillCosts[chosenSkill - 1]) >= 0) {
					mp = (short) (mp - skillCosts[chosenSkill - 1]);
					actionState = 8;
					shotDirection = facing;
					playerFrame = 1;
				} else {
					message = "内力不足";
					messageShown = true;
					messageTimer = 1;
				}
			}
		} else if (firePressed == 1 && phase != 1 && actionState != 2) {
			// Fire starts a swing at frame 0 unless one is already running.
			actionState = 2;
			playerFrame = 0;
		} else if (actionState != 3 && actionState != 2) {
			// With no key pressed or held, the player stands at frame 0.
			playerFrame = 0;
			actionState = 0;
		}
	}

	/**
	 * Draws the hero at camX and camY through a 20 by 25 clip onto one cell of heroSheet, with a
	 * shadow, picking the cell from actionState, facing and playerFrame.
	 */
	public void drawPlayer(Graphics g) {
		// A dead hero shows the column-160 pose and a red line with the frame number, then
		// returns.
		if (health <= 0) {
			g.setClip(camX, camY, 20, 25);
			if (facing == 1) {
				g.drawImage(heroSheet, camX - 160, camY - 25, 0);
			} else if (facing == 2) {
				g.drawImage(heroSheet, camX - 160, camY, 0);
			} else if (facing == 3) {
				g.drawImage(heroSheet, camX - 160, camY - 50, 0);
			} else if (facing == 4) {
				g.drawImage(heroSheet, camX - 160, camY - 75, 0);
			}
			g.setClip(0, 0, 100, 100);
			g.setColor(0xff0000);
			g.drawString("xx " + playerFrame, 20, 40, 0);
			return;
		}

		if (phase == 3) {
			// Outside phase 3, camX and camY keep their last values.
			camX = (short) (playerX - cameraX - 1);
			camY = (short) (playerY - cameraY - 7);
		}

		// heroSheet rows by facing: down at 0, up at -25, left at -50, right at -75. The 20x25
		// clip selects one cell. Column offset 160 is the pose for state 3 and for death.
		g.setClip(camX, camY, 20, 25);
		g.drawImage(shadowImage, camX + 1, camY + 17, 0);

		if (actionState == 0) {
			if (facing == 1) {
				g.drawImage(heroSheet, camX, camY - 25, 0);
			} else if (facing == 2) {
				g.drawImage(heroSheet, camX, camY, 0);
			} else if (facing == 3) {
				g.drawImage(heroSheet, camX, camY - 50, 0);
			} else if (facing == 4) {
				g.drawImage(heroSheet, camX, camY - 75, 0);
			}
		} else if (actionState == 1) {
			if (facing == 1) {
				// Walking shows column 0 on frames 2 and 4 and columns 20 and 40 on frames 1 and
				// 3, from 20 + 20 * (frame / 3).
				if (playerFrame != 2 && playerFrame != 4) {
					g.drawImage(heroSheet, camX - 20 - 20 * (playerFrame / 3), camY - 25, 0);
				} else {
					g.drawImage(heroSheet, camX, camY - 25, 0);
				}
			} else if (facing == 2) {
				if (playerFrame != 2 && playerFrame != 4) {
					g.drawImage(heroSheet, camX - 20 - 20 * (playerFrame / 3), camY, 0);
				} else {
					g.drawImage(heroSheet, camX, camY, 0);
				}
			} else if (facing == 3) {
				if (playerFrame != 2 && playerFrame != 4) {
					g.drawImage(heroSheet, camX - 20 - 20 * (playerFrame / 3), camY - 50, 0);
				} else {
					g.drawImage(heroSheet, camX, camY - 50, 0);
				}
			} else if (facing == 4) {
				if (playerFrame != 2 && playerFrame != 4) {
					g.drawImage(heroSheet, camX - 20 - 20 * (playerFrame / 3), camY - 75, 0);
				} else {
					g.drawImage(heroSheet, camX, camY - 75, 0);
				}
			}
		} else if (actionState == 2) {
			// Facing up, the slash is drawn before the body so it sits behind it. Other facings
			// draw the slash after the body. drawFrame receives world coordinates (playerX,
			// playerY), not camX/camY.
			if (facing == 1) {
				if (playerFrame == 0) {
					g.setClip(camX, camY, 20, 25);
					g.drawImage(heroSheet, camX - 60, camY - 25, 0);
				} else if (playerFrame == 1) {
					menu.drawFrame(g, effectImage, playerX, playerY - 10, 20, 36, 60, 0);
					g.setClip(camX, camY, 20, 25);
					g.drawImage(heroSheet, camX - 60, camY - 25, 0);
				} else if (playerFrame == 2) {
					menu.drawFrame(g, effectImage, playerX, playerY - 10, 20, 36, 80, 0);
					g.setClip(camX, camY, 20, 25);
					g.drawImage(heroSheet, camX - 60 - 20, camY - 25, 0);
				} else if (playerFrame == 3) {
					menu.drawFrame(g, effectImage, playerX, playerY - 10, 20, 36, 100, 0);
					g.setClip(camX, camY, 20, 25);
					g.drawImage(heroSheet, camX - 60 - 40, camY - 25, 0);
				}
			} else if (facing == 2) {
				if (playerFrame == 0) {
					g.drawImage(heroSheet, camX - 60, camY, 0);
				} else if (playerFrame == 1) {
					g.drawImage(heroSheet, camX - 60, camY, 0);
					menu.drawFrame(g, effectImage, playerX, playerY - 7, 20, 36, 0, 0);
				} else if (playerFrame == 2) {
					g.drawImage(heroSheet, camX - 80, camY, 0);
					menu.drawFrame(g, effectImage, playerX, playerY - 7, 20, 36, 20, 0);
				} else if (playerFrame == 3) {
					g.drawImage(heroSheet, camX - 100, camY, 0);
					menu.drawFrame(g, effectImage, playerX, playerY - 7, 20, 36, 40, 0);
				}
			} else if (facing == 3) {
				if (playerFrame == 0) {
					g.drawImage(heroSheet, camX - 60, camY - 50, 0);
				} else if (playerFrame == 1) {
					g.drawImage(heroSheet, camX - 60, camY - 50, 0);
					menu.drawFrame(g, imgWDaoguang, playerX - 8, playerY - 7, 27, 27, 0, 0);
				} else if (playerFrame == 2) {
					g.drawImage(heroSheet, camX - 60 - 20, camY - 50, 0);
					menu.drawFrame(g, imgWDaoguang, playerX - 8, playerY - 7, 20, 27, 33, 0);
				} else if (playerFrame == 3) {
					g.drawImage(heroSheet, camX - 60 - 40, camY - 50, 0);
					menu.drawFrame(g, imgWDaoguang, playerX - 4, playerY - 7, 20, 27, 64, 0);
				}
			} else if (facing == 4) {
				if (playerFrame == 0) {
					g.drawImage(heroSheet, camX - 60, camY - 75, 0);
				} else if (playerFrame == 1) {
					g.drawImage(heroSheet, camX - 60, camY - 75, 0);
					menu.drawFrame(g, imgWDaoguang, playerX + 6 + 4, playerY - 7, 20, 27, 0, 31);
				} else if (playerFrame == 2) {
					g.drawImage(heroSheet, camX - 60 - 20, camY - 75, 0);
					menu.drawFrame(g, imgWDaoguang, playerX + 4 + 4, playerY - 7, 20, 27, 32, 31);
				} else if (playerFrame == 3) {
					g.drawImage(heroSheet, camX - 60 - 40, camY - 75, 0);
					menu.drawFrame(g, imgWDaoguang, playerX + 7 + 4, playerY - 7, 20, 27, 66, 31);
				}
			}
		} else if (actionState == 3) {
			g.setClip(camX, camY, 20, 25);
			if (facing == 1) {
				g.drawImage(heroSheet, camX - 160, camY - 25, 0);
			} else if (facing == 2) {
				g.drawImage(heroSheet, camX - 160, camY, 0);
			} else if (facing == 3) {
				g.drawImage(heroSheet, camX - 160, camY - 50, 0);
			} else if (facing == 4) {
				g.drawImage(heroSheet, camX - 160, camY - 75, 0);
			}
		} else if (actionState == 8) {
			// Skill 2 draws only the glow, alternating two 20-pixel cells by frame; the other
			// skills draw the casting pose with effect cells on frames 1 to 3 and the plain pose
			// afterwards.
			if (chosenSkill == 2) {
				menu.drawFrame(g, glowImage, playerX - 1, playerY - 7 + 2, 20, 23, playerFrame % 2 * 20, 0);
			} else if (facing == 1) {
				if (playerFrame == 1) {
					g.setClip(camX, camY - 8, 20, 30);
					g.drawImage(effectImage, camX - 60, camY - 8, 0);
				} else if (playerFrame == 2) {
					g.setClip(camX + 3, camY - 8, 20, 30);
					g.drawImage(effectImage, camX + 3 - 60 - 20, camY - 8, 0);
				} else if (playerFrame == 3) {
					g.setClip(camX - 2, camY - 8, 20, 30);
					g.drawImage(effectImage, camX - 2 - 60 - 40, camY - 8, 0);
				} else {
					g.drawImage(heroSheet, camX - 60, camY - 25, 0);
				}
				if (playerFrame <= 3) {
					g.setClip(camX, camY, 20, 25);
					g.drawImage(heroSheet, camX - 60 - (playerFrame - 1) * 20, camY - 25, 0);
				}
			} else if (facing == 2) {
				if (playerFrame == 1) {
					g.drawImage(heroSheet, camX - 60, camY, 0);
					g.setClip(camX, camY - 4, 20, 30);
					g.drawImage(effectImage, camX, camY - 4, 0);
				} else if (playerFrame == 2) {
					g.drawImage(heroSheet, camX - 80, camY, 0);
					g.setClip(camX + 3, camY - 4, 20, 30);
					g.drawImage(effectImage, camX + 3 - 20, camY - 4, 0);
				} else if (playerFrame == 3) {
					g.drawImage(heroSheet, camX - 80, camY, 0);
					g.setClip(camX - 2, camY - 4, 20, 30);
					g.drawImage(effectImage, camX - 2 - 40, camY - 4, 0);
				} else {
					g.drawImage(heroSheet, camX, camY, 0);
				}
			} else if (facing == 3) {
				if (playerFrame <= 3) {
					g.drawImage(heroSheet, camX - 40 - (playerFrame - 1) * 20, camY - 50, 0);
				} else {
					g.drawImage(heroSheet, camX, camY - 50, 0);
				}
				if (playerFrame == 1) {
					g.setClip(camX - 4, camY, 10, 28);
					g.drawImage(imgWDaoguang, camX - 4, camY, 0);
				} else if (playerFrame == 2) {
					g.setClip(camX - 4, camY, 22, 28);
					g.drawImage(imgWDaoguang, camX - 4 - 10, camY, 0);
				} else if (playerFrame == 3) {
					g.setClip(camX - 4, camY, 13, 28);
					g.drawImage(imgWDaoguang, camX - 4 - 32, camY, 0);
				}
			} else if (facing == 4) {
				if (playerFrame <= 3) {
					g.drawImage(heroSheet, camX - 40 - (playerFrame - 1) * 20, camY - 75, 0);
				} else {
					g.drawImage(heroSheet, camX, camY - 75, 0);
				}
				if (playerFrame == 1) {
					g.setClip(camX + 14, camY, 10, 28);
					g.drawImage(imgWDaoguang, camX + 14, camY - 28, 0);
				} else if (playerFrame == 2) {
					g.setClip(camX + 14, camY, 22, 28);
					g.drawImage(imgWDaoguang, camX + 14 - 10, camY - 28, 0);
				} else if (playerFrame == 3) {
					g.setClip(camX + 14, camY, 13, 28);
					g.drawImage(imgWDaoguang, camX + 14 - 32, camY - 28, 0);
				}
			}
		}
	}

    /**
     * Draws the status line at the top: health ending at x 12 with its maximum from x 22, the
     * level ending at x 67, and MP ending at x 100 with its maximum from x 110. digitFont glyphs
     * are 5 by 7, digit d at x 5 * d, and the glyph at x 50 is drawn between each value and its
     * maximum.
     */
    public void drawHud(Graphics g, short baseX, short baseY) {
        menu.drawRegion(g, digitFont, 52, 1, 10, 7, 55, 0);
        drawNumber(g, level, 67, 1);
        // Health below zero is clamped here, while painting.
        if (health <= 0) {
            health = 0;
        }
        drawNumber(g, health, 12, 1);
        menu.drawRegion(g, digitFont, 17, 1, 5, 7, 50, 0);
        drawCounter(g, maxHealth, 22, 1);
        drawNumber(g, mp, 100, 1);
        menu.drawRegion(g, digitFont, 105, 1, 5, 7, 50, 0);
        drawCounter(g, maxMpTable[level], 110, 1);
    }

    /**
     * Draws the enemy projectiles whose y lies in the given map row, with the same 2 by 2 cell
     * layout of imgBullet as drawSwords.
     */
    public void drawMissiles(Graphics g, int tileRow) {

        if (bullets.isEmpty()) {
            return;
        }
        for (int i = 0; i < bullets.size(); i++) {
            Projectile m = (Projectile) bullets.elementAt(i);
            if (m.posY / 18 == tileRow) {
                menu.drawFrame(g, imgBullet, m.posX, m.posY, 11, 11, (m.direction - 1) % 2 * 11, m.direction / 3 * 11);
            }

        }

    }

    /**
     * Moves enemy projectiles 8 pixels per tick. One touching the player's 14 by 18 box is removed
     * and, when actionState is below 3, hurts for Math.max(4, 20 - defense), or 40 - defense above
     * level 6, so level 7 with defense 4 loses 36. One whose centre lies on a solid cell, or that
     * leaves the view by more than 20 pixels before it or 200 or 230 past it, is removed.
     */
    public void updateMissiles() {

        if (bullets.isEmpty()) {
            return;
        }
        for (int i = 0; i < bullets.size(); i++) {
            Projectile m = (Projectile) bullets.elementAt(i);
            if (menu.intersects(m.posX, m.posY, 9, 9, playerX, playerY, 14, 18)) {
                bullets.removeElementAt(i);
                if (actionState < 3) {
                    actionState = 3;
                    playerFrame = 0;
                    if (level > 6) {
                        health -= Math.max(4, 40 - defense);
                    } else {
                        health -= Math.max(4, 20 - defense);
                    }
                }

            } else {
                try {
                    // A centre outside the map throws, which is ignored, so the projectile keeps
                    // flying until the view test removes it.
                    if (collisionMap[(m.posY + 5) / 18][(m.posX + 5) / 18] == 127) {
                        bullets.removeElementAt(i);
                        continue;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                if (m.posX - cameraX >= -20 && m.posX - cameraX <= 200 && m.posY - cameraY >= -20 && m.posY - cameraY <= 230) {
                    if (m.direction == 1) {
                        m.posY -= 8;
                    } else if (m.direction == 2) {
                        m.posY += 8;
                    } else if (m.direction == 3) {
                        m.posX -= 8;
                    } else if (m.direction == 4) {
                        m.posX += 8;
                    }

                } else {
                    bullets.removeElementAt(i);
                    System.out.println("outoutout");
                }

            }

        }

    }

    /**
     * Paints the base layer for every visible cell first, then row by row the tile layer and
     * everything standing in that row, so things lower on the screen overlap those above. Within a
     * row the order is entities above the player, enemy projectiles, the skill 1 shot, skill 3
     * projectiles, the player, then entities level with or below the player.
     */
    public void drawMap(Graphics g) {

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // A cell is drawn when it starts less than 36 pixels before the view or inside it
                // horizontally and above y 180 vertically.
                if (baseMap[i][j] != 0 && j * 18 - cameraX > -36 && j * 18 - cameraX < 128 && i * 18 - cameraY > -36 && i * 18 - cameraY < 180) {
                    // Base codes 1 to 14 have their own cases: code 1 is drawn 2 pixels up and
                    // left, pairs such as 5 and 6 use one image through drawImage and through
                    // menu.drawSprite, and code 14 is a filled 36 by 36 block. Any other code uses
                    // imgSprites[code - 5], so 15 and 16 map to slots 10 and 11.
                    if (baseMap[i][j] == 1) {
                        g.drawImage(imgGrass, j * 18 - cameraX - 2, i * 18 - cameraY - 2, 0);
                    } else if (baseMap[i][j] == 2) {
                        g.drawImage(imgFloor, j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 3) {
                        g.drawImage(imgSprites[1], j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 4) {
                        g.drawImage(imgSprites[2], j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 5) {
                        g.drawImage(imgSprites[3], j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 6) {
                        menu.drawSprite(g, imgSprites[3], j * 18 - cameraX, i * 18 - cameraY);
                    } else if (baseMap[i][j] == 7) {
                        g.drawImage(imgSprites[4], j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 8) {
                        menu.drawSprite(g, imgSprites[4], j * 18 - cameraX, i * 18 - cameraY);
                    } else if (baseMap[i][j] == 9) {
                        g.drawImage(imgSprites[5], j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 10) {
                        g.drawImage(imgSprites[6], j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 11) {
                        // Type 11 changes drawing every two counts of frameCounter: counts 0 and 1
                        // use drawImage, 2 and 3 use menu.drawSprite.
                        if (frameCounter % 4 == 0 || frameCounter % 4 == 1) {
                            g.drawImage(imgSprites[7], j * 18 - cameraX, i * 18 - cameraY, 0);
                        } else {
                            menu.drawSprite(g, imgSprites[7], j * 18 - cameraX, i * 18 - cameraY);
                        }
                    } else if (baseMap[i][j] == 12) {
                        g.drawImage(imgSprites[8], j * 18 - cameraX, i * 18 - cameraY, 0);
                    } else if (baseMap[i][j] == 13) {
                        menu.drawSprite(g, imgSprites[8], j * 18 - cameraX, i * 18 - cameraY);
                    } else if (baseMap[i][j] == 14) {
                        g.setColor(0x7A6E56);
                        g.fillRect(j * 18 - cameraX, i * 18 - cameraY, 36, 36);
                    } else {
                        g.drawImage(imgSprites[baseMap[i][j] - 5], j * 18 - cameraX, i * 18 - cameraY, 0);
                    }
                }
            }
        }

        for (int i = 0; i < rows; i++) {
            clipToScreen(g);
            for (int j = 0; j < cols; j++) {
                if (tileMap[i][j] != 0 && j * 18 - cameraX > -36 && j * 18 - cameraX < 128 && i * 18 - cameraY > -18 && i * 18 - cameraY < 180) {
                    try {
                        // Tile codes 12 and 15 are drawn one cell higher and 14 two cells higher
                        // and 9 pixels left, so tall objects extend upward from their cell; 22 and
                        // 23 rise 9 pixels.
                        if (tileMap[i][j] == 1 || tileMap[i][j] == 2) {
                            g.drawImage(frontImages[tileMap[i][j]], j * 18 - cameraX, i * 18 - cameraY, 0);
                        } else if (tileMap[i][j] == 3) {
                            menu.drawSprite(g, frontImages[2], j * 18 - cameraX, i * 18 - cameraY);
                        } else if (tileMap[i][j] == 4) {
                            g.drawImage(frontImages[3], j * 18 - cameraX, i * 18 - cameraY, 0);
                        } else if (tileMap[i][j] == 5) {
                            menu.drawSprite(g, frontImages[3], j * 18 - cameraX, i * 18 - cameraY);
                        } else if (tileMap[i][j] == 6) {
                            g.drawImage(frontImages[4], j * 18 - cameraX, i * 18 - cameraY, 0);
                        } else if (tileMap[i][j] == 7) {
                            g.drawImage(frontImages[5], j * 18 - cameraX, i * 18 - cameraY, 0);
                        } else if (tileMap[i][j] == 8) {
                            g.drawImage(frontImages[6], j * 18 - cameraX, i * 18 - cameraY, 0);
                        } else if (tileMap[i][j] == 9) {
                            menu.drawSprite(g, frontImages[6], j * 18 - cameraX, i * 18 - cameraY);
                        } else if (tileMap[i][j] == 12) {
                            g.drawImage(frontImages[9], j * 18 - cameraX, i * 18 - 18 - cameraY, 0);
                        } else if (tileMap[i][j] == 14) {
                            g.drawImage(frontImages[11], j * 18 - 9 - cameraX, i * 18 - 36 - cameraY, 0);
                        } else if (tileMap[i][j] == 15) {
                            g.drawImage(frontImages[12], j * 18 - cameraX, i * 18 - 18 - cameraY, 0);
                        } else if (tileMap[i][j] == 22) {
                            g.drawImage(frontImages[22], j * 18 - cameraX, i * 18 - 9 - cameraY, 0);
                        } else if (tileMap[i][j] == 23) {
                            g.drawImage(frontImages[23], j * 18 - cameraX, i * 18 - 9 - cameraY, 0);
                        } else if (tileMap[i][j] == 16) {
                            g.drawImage(frontImages[tileMap[i][j] - 3], j * 18 - cameraX, i * 18 - cameraY, 0);
                            // The arrow over type 16 is skipped on mapId 7 and, on mapId 3,
                            // in rows 0 to 4. frameCounter % 3 bobs it up by 0 to 2 pixels.
                            if (mapId != 7 && (mapId != 3 || i >= 5)) {
                                clipToScreen(g);
                                g.drawImage(arrowImage, j * 18 + 4 - cameraX, i * 18 + 22 - frameCounter % 3 - cameraY, 0);
                            }
                        } else if (tileMap[i][j] >= 10 && tileMap[i][j] <= 15) {
                            g.drawImage(frontImages[tileMap[i][j] - 3], j * 18 - cameraX, i * 18 - cameraY, 0);
                        }
                    } catch (Exception e1) {
                        System.out.println("  tileMap[i][j]: " + tileMap[i][j]);
                    }
                }
            }
            paintRowAboveLimit(g, i);
            drawMissiles(g, i);
            if (shotFlying) {
                drawShot(g, (byte) i);
            }
            if (swordsFlying) {
                drawSwords(g, i);
            }
            // The player is drawn in the row its y position falls into
            if (playerY >= i * 18 && playerY < (i + 1) * 18) {
                drawPlayer(g);
            }
            paintRowBelowLimit(g, i);

        }

    }

    // Scrolls the camera towards keeping the given pixel position at (52, 76) on screen;
    // returns true once the camera has settled.
    public boolean scrollCamera(int row, int col) {

        // The target camera is (col - 52, row - 76), the offsets updateState uses, where row and
        // col are pixel positions, not cells.
        if (cameraX == col - 52 && cameraY == row - 76) {
            System.out.println("return 1  " + cameraX + "   " + cameraY);

            return true;

        }
        // These edge checks report success when the target lies past a map edge and the camera
        // already sits on that edge, so a target the clamps can never reach still ends the scroll.
        if (col - 52 <= 0 && cameraX == 0
                && (cameraY == 0 && row - 76 <= 0 || cameraY == row - 76 || cameraY == rows * cellHeight - screenHeight)) {
            return true;
        }
        if (col - 52 >= cols * cellWidth - screenWidth && cameraX == cols * cellWidth - screenWidth
                && (cameraY == 0 || cameraY == row - 76
                        || cameraY == rows * cellHeight - screenHeight && row - 76 >= rows * cellHeight - screenHeight)) {
            return true;
        }
        if (row - 76 <= 0 && cameraY == 0
                && (cameraX == 0 && col - 52 <= 0 || cameraX == col - 52 || cameraX == cols * cellWidth - screenWidth)) {
            return true;
        }
        if (row - 76 >= rows * cellHeight - screenHeight && cameraY == rows * cellHeight - screenHeight
                && (cameraX == 0 || cameraX == col - 52 || cameraX == cols * cellWidth - screenWidth)) {
            return true;
        }
        if (cameraY < rows * 18 - 160 && (cameraX >= cols * 18 - 128 || cameraX == col - 52) && cameraY == row - 76) {
            cameraX = (short) (cols * 18 - 128);
            return true;
        }

        // Each call moves at most 4 pixels per axis and snaps when within 6: cameraX 30 heading
        // for 38 moves to 34 and then snaps to 38 in the same call.
        if (cameraX < col - 52 && cameraX < cols * 18 - 128) {
            if (col - 52 - cameraX < 4) {
                cameraX = (short) (col - 52);

            } else {
                cameraX += 4;

                if (cameraX >= cols * cellWidth - 128) {
                    cameraX = (short) (cols * cellWidth - 128);
                }
            }

        } else if (cameraX > col - 52) {
            if (cameraX - (col - 52) < 4) {

                cameraX = (short) (col - 52);

            } else if (cameraX > 4) {
                cameraX -= 4;
            } else {
                cameraX = 0;
            }

            if (cameraX < 4) {
                cameraX = 0;
            }

        }

        if (Math.abs(col - 52 - cameraX) <= 6) {
            cameraX = (short) (col - 52);
        }

        if (cameraY < row - 76 && cameraY < rows * 18 - 160) {
            if (row - 76 - cameraY < 4) {
                cameraY = (short) (row - 76);

            } else {
                cameraY += 4;
            }

            if (cameraY >= rows * 18 - 160) {
                cameraY = (short) (rows * 18 - 160);
            }

        } else if (cameraY >= 4 && cameraY > row - 76) {
            if (cameraY - (row - 76) < 4) {

                cameraY = (short) (row - 76);

            } else {
                cameraY -= 4;
            }

            if (cameraY < 4) {
                cameraY = 0;
            }

        }

        if (Math.abs(row - 76 - cameraY) <= 6) {
            cameraY = (short) (row - 76);
        }

        // Negative targets end with the camera at 0.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        return false;

    }

    // Steps the player 4 pixels towards the given cell, horizontally first when
    // horizontalFirst is set; returns true once the cell is reached.
    public boolean moveToCell(byte row, byte col, boolean horizontalFirst, boolean update) {
        if (update) {
            updateState();
        }
        // Within 4 pixels of the target on an axis the position snaps onto it, so 4-pixel steps
        // always finish.
        if (Math.abs(playerX - col * cellWidth) < 4) {
            playerX = (short) (col * cellWidth);
        }
        if (Math.abs(playerY - row * cellHeight) < 4) {
            playerY = (short) (row * cellHeight);
        }
        if (playerX == 18 * col && playerY == row * 18) {
            return true;
        }
        actionState = 1;
        playerFrame++;
        if (playerFrame > 4) {
            playerFrame = 1;
        }
        // Without horizontalFirst the vertical axis is finished first. Example: from (81, 99) to
        // row 5, column 3, that is (54, 90), y goes 95, 91 and snaps to 90, then x steps 77, 73
        // and so on until 57 snaps to 54 and the call returns true.
        if (horizontalFirst) {
            if (playerX < col * 18) {
                playerX += 4;
                facing = 4;
            } else if (playerX > col * 18) {
                playerX -= 4;
                facing = 3;
            }
            if (playerX == col * 18) {
                if (playerY > row * 18) {
                    playerY -= 4;
                    facing = 1;
                    if (playerY == row * 18) {
                        return true;
                    }
                } else if (playerY < row * 18) {
                    playerY += 4;
                    facing = 2;
                    if (playerY == row * 18) {
                        return true;
                    }
                }
            }
        } else if (playerY < row * 18) {
            playerY += 4;
            facing = 2;
        } else if (playerY > row * 18) {
            playerY -= 4;
            facing = 1;
        } else if (playerY == row * 18) {
            if (playerX > col * 18) {
                playerX -= 4;
                facing = 3;
                if (playerX == col * 18) {
                    return true;
                }
            } else if (playerX < col * 18) {
                playerX += 4;
                facing = 4;
                if (playerX == col * 18) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws a framed panel: an outer and an inner outline, a filled body and a third outline
     * between them, with the clip reset to the whole screen first.
     */
    public void drawBox(Graphics g, int x, int y, int w, int h, boolean small) {

        clipToScreen(g);

        g.setColor(4469504);
        g.drawRect(x, y, w, h);
        g.setColor(13417352);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(7426071);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
        g.setColor(4469504);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);

    }

    /**
     * Draws a non-negative value right-aligned, the ones digit at x and each higher digit 5 pixels
     * further left, up to five digits; glyph d is the 5 by 7 cell at x 5 * d of digitFont.
     * Example: 1234 at x 59 draws 4 at 59, 3 at 54, 2 at 49 and 1 at 44, and 0 draws a single
     * digit.
     */
    public void drawNumber(Graphics g, int value, int x, int y) {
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

    /**
     * Draws a value left-aligned from x at a fixed width: below 100 always two digits, so 5 shows
     * as 05 and 62 as 62; from 100 three digits, so 1000 shows as 000.
     */
    public void drawCounter(Graphics g, int value, int x, int y) {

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
