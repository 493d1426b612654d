/**
 * A rectangle in pixels: a solid map cell (loadMap) or the loading bar (paint, scene 0).
 */
public class CollisionBox {
   public int x;
   public int y;
   public int width;
   public int height;

   public CollisionBox(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
   }
}
