/**
 * A shot in flight: an enemy's missile (bullets) or one of the skill-3 sword shots.
 */
public class Projectile {
   public int posX;
   public int posY;
   /** 1 up, 2 down, 3 left, 4 right. */
   public byte direction;
   public boolean active;

   public Projectile(int x, int y, byte direction, boolean active) {
      this.posX = x;
      this.posY = y;
      this.direction = direction;
      this.active = active;
   }
}
