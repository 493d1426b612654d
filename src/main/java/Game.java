import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It owns the music and the one GameCanvas, and draws the screens of phase 99.
 */
public class Game extends MIDlet {
   Music music;
   GameCanvas canvas;

   protected void startApp() {
      if(this.canvas == null) {
         this.music = new Music(this);
         this.canvas = new GameCanvas(this, Display.getDisplay(this));
      }
      this.canvas.showCanvas();
   }

   protected void pauseApp() {
      this.canvas.pause();
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.running = false;
      this.music.control(2);
      this.music.control(3);
   }

   /** Key 0 in play. */
   public void exit() {
   }

   /** Health reached 0. */
   public void onGameOver() {
   }

   /** Each frame of phase 99. */
   public void exitGame() {
   }

   /** Each paint of phase 99. */
   public void draw(Graphics g) {
   }
}
