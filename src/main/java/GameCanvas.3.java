import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas {
  /** 游戏存档记录 */
  public void savedLog() {
    if (tickCount % 3 == 0) {
      System.out.println("gamemap before store: " + mapId);
    }
    try {
    // Field order here is the save format, so any loader must read the same fields in the same
    // order; write() keeps only the low 8 bits and writeShort() the low 16.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);

    out.write(mapId);//地图编号
    out.write(level);//等级
    out.writeShort(playerX2);//玩家位置
    out.writeShort(playerY2);//玩家位置
    out.writeShort(health);//当前生命值
    out.writeShort(baseAttack);//当前攻击力
    out.writeInt(score);//当前经验
    out.writeInt(bossBar);


    out.write(bonusState);
    out.write(helmetSlot);
    out.write(armorSlot);
    out.write(actionType);
    out.write(facing);//英雄面向

    // Byte arrays are written whole with no length prefix, so the reader must already know their
    // sizes; flags always adds 50 bytes.
    out.write(extraData);
    out.write(enemyCount);//当前场景的怪物数量


    // Writes only the first enemyCount entries, each 8 bytes: x, y, type, direction, state and
    // health.
    for (int i = 0; i < enemyCount; ++i) {
      out.writeShort(enemyX[i]);
      out.writeShort(enemyY[i]);
      out.write(entityType[i]);
      out.write(dir[i]);
      out.write(enemyState[i]);
      out.writeShort(enemyHealth[i]);
    }

    // Item states for indices 1 to 18 are written; index 0 is not saved.
    for (byte b = 1; b <= 18; ++b) {
      out.write(itemTable[b].state);
    }

    out.writeBoolean(finished);
    out.write(energy);
    for (byte b = 0; b < 2; ++b) {
      out.writeShort(bonusX[b]);
      out.writeShort(bonusY[b]);
    }

    out.write(flags);
    byte[] bytes = byteStream.toByteArray();
    RecordStore store;
    // Any slot other than 0 or 1 goes to "file2".
    if (saveSlot == 0)
      store = RecordStore.openRecordStore("file0", true);
    else if (saveSlot == 1)
      store = RecordStore.openRecordStore("file1", true);
    else
      store = RecordStore.openRecordStore("file2", true);
    if (store != null) {
      RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, true);
      recordEnumeration.reset();
      int id;
      // Each store keeps one record: the first one found is overwritten, and one is added only
      // when the store is empty.
      if (recordEnumeration.hasNextElement()) {
        id = recordEnumeration.nextRecordId();
        store.setRecord(id, bytes, 0, bytes.length);
      } else
        store.addRecord(bytes, 0, bytes.length);
      recordEnumeration.destroy();
      store.closeRecordStore();
      recordEnumeration.destroy();
      store.closeRecordStore();
    }
    } catch (Exception e) {
    }
  }
  
  
  /** 地图记录变量 */
  protected byte[][] baseMap; // 底层地图
  
  public byte[][] tileMap;   // 地表地图
  
  public byte[][] collisionMap; //碰撞数据表
  public byte rows = 12;
  public byte cols = 12;
  
  DataInputStream mapReader;
  /** 地图加载和移动 */
  public void loadMap(byte map) {//地图加载
    
    System.out.println("readmap " + map);
    if (mapId == 6) {
      bigDamage = 30;
    } else {
      bigDamage = 10;
    }
    // 释放上一个地图所使用的资源
    baseMap = null;
    tileMap = null;
    collisionMap = null;
    mapReader = null;

    energy = 0;
    for (int i1 = 0; i1 < maxItems; i1++) {
      this.dir[i1] = (byte)(Math.abs(this.random.nextInt()) % 4 + 1);
    }
    for (int i2 = 0; i2 < maxItems; i2++) {
      this.enemyState[i2] = 0;
    }
    for (int i3 = 0; i3 < maxItems; i3++) {
      this.enemyTimer[i3] = 0;
    }

    System.gc();

    // 声明并初始化用于读取文件头信息的缓冲区
    byte[] buf = new byte[8];
    try {
      // 创建输入流
      mapReader = new DataInputStream(getClass().getResourceAsStream("/" + "map".concat(String.valueOf(map)).concat(".map")));
      // 读取地图基本文件
      mapReader.read(buf);
      // The 8-byte header holds the row count at byte 0 and the column count at byte 3; rows and
      // cols are bytes, so a map is at most 127 by 127.
      rows = buf[0]; // 读取行数
      cols = buf[3]; // 读取列数
      baseMap = new byte[rows][cols];
      tileMap = new byte[rows][cols];
      collisionMap = new byte[rows][cols];
      // The three layers follow the header in this order, each rows×cols bytes stored row by row.
      for (byte i = 0; i < rows; i++) // 读取底层数据
       mapReader.read(baseMap[i]);
      
      for (byte j = 0; j < rows; j++) // 读取表层数据
       mapReader.read(tileMap[j]);
      
      for (byte k = 0; k < rows; k++) // 读取碰撞数据
       mapReader.read(collisionMap[k]);
      
      mapReader.close(); // 关闭流
    } catch (Exception e) {
      // 如果发生异常，则打印错误信息
      e.printStackTrace();
      System.out.println("error in reading map");
    }
    

    colliCount = 0;
    for (byte b = 0; b < colliCount; b = (byte)(b + 1)) {
      this.colliList[colliCount] = null;
    }
    
    System.gc();
    for (byte i4 = 0; i4 < rows; i4 = (byte)(i4 + 1)) {
      for (byte i5 = 0; i5 < cols; i5 = (byte)(i5 + 1)) {
        // Cell value 127 is solid: its box starts 5 px below the 18 px tile top and is 14 px high,
        // e.g. row 2, col 3 gives a box at (54, 41). More than 40 such cells overflows colliList.
        if ((collisionMap)[i4][i5] == 127) {
          this.colliList[colliCount] = new CollisionBox((short)(i5 * 18), (short)(i4 * 18 + 5), 18, 14);
          colliCount++;
        }
      }
    }
    
    System.out.println("colliCount: " + colliCount);
    
    enemyCount = 0;
    energy = 0;
    stepCounter = 0;
    actionState = 0;
    for (byte i6 = 0; i6 < rows; i6 = (byte)(i6 + 1)) {
      for (byte i7 = 0; i7 < cols; i7 = (byte)(i7 + 1)) {
        // Codes 17 to 21 become entities and are cleared from tileMap; at most maxItems (20) fit.
        // Type 19 starts with dialogY health, which is 'x', i.e. 120.
        if ((tileMap)[i6][i7] == 17) {
          this.enemyX[enemyCount] = (short)(i7 * 18);
          this.enemyY[enemyCount] = (short)(i6 * 18);
          this.entityType[enemyCount] = 17;
          this.enemyHealth[enemyCount] = guardHp;
          enemyCount++;
          
          (tileMap)[i6][i7] = 0;
        } else if ((tileMap)[i6][i7] == 18) {
          
          this.enemyX[enemyCount] = (short)(i7 * 18);
          this.enemyY[enemyCount] = (short)(i6 * 18);
          this.entityType[enemyCount] = 18;
          this.enemyHealth[enemyCount] = bigItemValue;
          enemyCount++;
          
          (tileMap)[i6][i7] = 0;
        } else if ((tileMap)[i6][i7] == 19) {
          
          this.enemyX[enemyCount] = (short)(i7 * 18);
          this.enemyY[enemyCount] = (short)(i6 * 18);
          this.entityType[enemyCount] = 19;
          this.enemyHealth[enemyCount] = dialogY;
          enemyCount++;
          
          (tileMap)[i6][i7] = 0;
        } else if ((tileMap)[i6][i7] == 20) {
          
          this.enemyX[enemyCount] = (short)(i7 * 18);
          this.enemyY[enemyCount] = (short)(i6 * 18);
          this.entityType[enemyCount] = 20;
          this.enemyHealth[enemyCount] = dialogX;
          enemyCount++;
          
          (tileMap)[i6][i7] = 0;
        } else if ((tileMap)[i6][i7] == 21) {
          
          this.enemyX[enemyCount] = (short)(i7 * 18);
          this.enemyY[enemyCount] = (short)(i6 * 18);
          this.entityType[enemyCount] = 21;
          this.enemyHealth[enemyCount] = stepLimit;
          enemyCount++;
          
          (tileMap)[i6][i7] = 0;
        } else if ((tileMap)[i6][i7] == 30) {
          
          // Code 30 marks bonus spots; bonusX holds only two.
          this.bonusX[energy] = (short)(i7 * 18);
          this.bonusY[energy] = (short)(i6 * 18);
          energy++;
          
          (tileMap)[i6][i7] = 0;
        }
      }
    }
  }
  
  
  /**
   * 绘制指定行中位于玩家上方且在屏幕范围内的敌人
   */
  public void paintRowAboveLimit(Graphics g, int b) {
    g.setClip(0, 0, 176, 208);
    for (int i = 0; i < enemyCount; ++i) {
      // Only enemies in row b that lie above the player's y and near the screen are drawn;
      // paintRowBelowLimit draws the rest of the row, so one row is split around the player.
      if (enemyX[i] - cameraX >= -18 && enemyX[i] - cameraX <= 208 && enemyY[i] - cameraY >= -18 && enemyY[i] - cameraY <= 228 && enemyY[i] / 18 == b && enemyY[i] < playerY2 && enemyState[i] != 3)
        drawSprite(g, i);
    }
  }
  
  /**
   * 绘制指定行中不在玩家上方的敌人
   */
  public void paintRowBelowLimit(Graphics g, int b) {
    g.setClip(0, 0, 176, 208);
    for (int i = 0; i < enemyCount; ++i) {
      if (enemyY[i] / 18 == b && enemyY[i] >= playerY2 && enemyState[i] != 3) drawSprite(g, i);
    }
  }

  /**
   * Returns null when the image cannot be created, so callers must check.
   */
  public static Image loadImage2(String path) {
    try {
      final Image image = Image.createImage(path);
      return image;
    } catch (final Exception e) {
      System.out.println("Load " + path + "Error! Please check!");
      e.printStackTrace();
      return null;
    }
  }
  
  Random random = new Random();
  
  public short playerX2; //玩家位置2
  
  public short playerY2;
  
  byte saveSlot = 0; //存档位号
  
  byte enemyCount = 0; //敌人数量
  
  /**
   * maxItems must stay declared before the arrays sized from it, because field initializers run in
   * textual order.
   */
  byte maxItems = 20; //每个场景最多实体数量
  
  short[] enemyX = new short[maxItems]; //敌人横坐标
  
  short[] enemyY = new short[maxItems]; //敌人纵坐标
  
  byte[] entityType = new byte[maxItems]; //实体类型表
  
  byte[] enemyState = new byte[maxItems]; //敌人状态表
  
  byte[] extraData; //额外数据
  
  byte[] dir = new byte[maxItems];
  
  short[] enemyHealth = new short[maxItems]; //敌人血量
  
  byte[] enemyTimer = new byte[maxItems]; //敌人计时器
  
  public short health = 100; //玩家血量
  
  public short baseAttack = 50; //玩家基础攻击
  
  int score = 0; //经验
  
  byte attackBonus = 10; //攻击增量
  
  int bossBar = 100;
  
  public byte facing = 2; //玩家朝向
  
  byte level = 1; //玩家等级
  
  byte bonusState = 0; //奖金状态
  
  byte helmetSlot = 0;
  
  byte armorSlot = 0;
  
  byte actionType;
  
  Item[] itemTable = new Item[itemCount + 1]; //道具列表
  
  byte blinkTicks = 0; //闪烁计时
  
  byte subState = 0;
  
  byte mapId = 1;
  
  int tickCount = 0;
  
  byte maxLevel = 16; //最大等级
  
  byte[] flags = new byte[50];
  
  protected boolean isInitialized = false;
  
  byte guardHp = 80;
  
  short bigItemValue = 1000;
  
  byte dialogY = (byte)'x';
  
  short dialogX = 200;
  
  short stepLimit = 300;
  
  byte bigDamage = 10;
  
  static int cameraX;
  
  static int cameraY;
  
  byte stepCounter;
  
  public byte actionState = 0;
  
  boolean finished = false;
  
  byte mode = 0;
  
  byte pendingState = 0;
  boolean dayMode = false;
  byte energy = 0;
  short[] bonusX = new short[2];
  short[] bonusY = new short[2];
  
  public CollisionBox[] colliList = new CollisionBox[40];
  public byte colliCount = 0;
}
