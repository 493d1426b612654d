import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas's helper ("menu"): rectangle tests, random numbers, cutting one cell out of a sheet,
 * and the sound-settings panel.
 */
public class CollisionGrid {
   GameCanvas canvas;
   Random random = new Random();
   Image panelImage;

   public CollisionGrid(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Loading stage 30: the image behind the two sound options.
    */
   public void load() {
      this.panelImage = GameCanvas.loadImageFile("/panel.png");
   }

   /**
    * Strict overlap: boxes that only touch along an edge do not overlap.
    */
   public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   /** 0 to n - 1. */
   public int randomInt(int n) {
      return Math.abs(this.random.nextInt() % n);
   }

   /**
    * Screen coordinates: shows the w by h cell of the sheet at (sx, sy) in the box at (x, y).
    */
   public void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
      g.setClip(x, y, w, h);
      g.drawImage(img, x - sx, y - sy, 0);
   }

   /**
    * The same as drawRegion in world coordinates.
    */
   public void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
      this.drawRegion(g, img, x - GameCanvas.cameraX, y - GameCanvas.cameraY, w, h, sx, sy);
   }

   /**
    * The tile mirrored left-right.
    */
   public void drawSprite(Graphics g, Image img, int x, int y) {
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, 20);
   }

   public void drawText(Graphics g, String text, int x, int y, int colour) {
      this.canvas.clipToScreen(g);
      g.setColor(colour);
      g.drawString(text, x, y, 20);
   }

   /**
    * The sound-settings panel behind the options 开 and 关.
    */
   public void draw(Graphics g) {
      this.canvas.clipToScreen(g);
      g.drawImage(this.panelImage, 24, 44, 0);
   }
}
