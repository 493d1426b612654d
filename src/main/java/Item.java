/**
 * One kind of item and how many the hero holds. Ids 1-6 are weapons (value adds attack), 7 and 9
 * restore HP, 8 and 10 restore MP, 11-14 are helmets and 15-18 clothes (value adds defence).
 * The tables are indexed by id; entry 0 is unused.
 */
public class Item {
   static String[] names = {"", "长剑", "紫晶宝剑", "铁剑", "钢剑", "青锋剑", "玄铁剑",
         "回天妙药", "生灵药水", "疗伤药水", "还灵药水",
         "鹿皮帽", "寒铁盔", "铜盔", "银盔", "布衣", "武士服", "皮甲", "锁子甲"};
   /** Selling pays buyBase; buying costs buyBase * priceScale. */
   static short[] buyBase = {0, 20, 30, 40, 50, 60, 70, 15, 15, 30, 30, 10, 20, 30, 40, 10, 20, 30, 40};
   static short[] effectValue = {0, 3, 5, 7, 9, 11, 13, 60, 30, 120, 60, 2, 4, 6, 8, 3, 5, 7, 9};
   static byte priceScale = 2;
   byte itemId;
   String name;
   short price;
   short value;
   byte count;

   public Item(byte id) {
      this.itemId = id;
      this.name = names[id];
      this.price = buyBase[id];
      this.value = effectValue[id];
   }
}
