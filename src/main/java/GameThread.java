/**
 * The game loop: one step a frame, then the paint, then the one-shot keys are cleared. It moves
 * the canvas from scene to scene and calls the canvas's own methods.
 */
public class GameThread extends Thread {
   GameCanvas canvas;
   Game game;
   int frameTime = 80;

   public GameThread(GameCanvas canvas, Game game) {
      this.canvas = canvas;
      this.game = game;
   }

   public void run() {
      this.canvas.sceneCode = -3;
      while(this.canvas.running) {
         long start = System.currentTimeMillis();
         try {
            this.step();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         } catch (Exception e) {
            e.printStackTrace();
         }
         this.canvas.resetKeys();
         long rest = this.frameTime - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 0 ? rest : 1);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   void step() {
      GameCanvas c = this.canvas;
      if(c.blockInput) {
         if(c.cancelKey == 1) {
            c.blockInput = false;
            this.game.music.control(0);
         }
         return;
      }

      if(c.sceneCode == -3) {
         this.next(20, (byte)-2);
      } else if(c.sceneCode == -2) {
         this.next(15, (byte)-1);
      } else if(c.sceneCode == -1) {
         this.next(25, (byte)0);
      } else if(c.sceneCode == 0) {
         c.loadImagesForStage(c.animFrame);
         if(++c.animFrame > 48) {
            c.sceneCode = 3;
            c.playMusic();
         }
      } else if(c.sceneCode == 3) {
         this.mainMenu();
      }
   }

   /** A boot screen shows for the given number of frames, then the next scene starts. */
   void next(int frames, byte scene) {
      if(++this.canvas.animFrame > frames) {
         this.canvas.animFrame = 0;
         this.canvas.sceneCode = scene;
      }
   }

   void mainMenu() {
      GameCanvas c = this.canvas;
      if(c.comboCount == 1) {
         c.gameMode = (byte)(c.gameMode == 0 ? 6 : c.gameMode - 1);
      } else if(c.dashCount == 1) {
         c.gameMode = (byte)(c.gameMode == 6 ? 0 : c.gameMode + 1);
      }
   }
}
