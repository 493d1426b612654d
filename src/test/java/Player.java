import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Game MIDlet in MicroEmulator's headless mode (once a JVM: surefire forks one for
 * each test class) and drives its canvas the way a player does, in step with the game loop.
 */
class Player {
   static GameCanvas canvas;

   static GameCanvas start() throws Exception {
      if(canvas == null) {
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
         long end = System.currentTimeMillis() + 30000;
         while(canvas == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if(midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
               canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(50);
         }
      }
      return canvas;
   }

   /**
    * Starts the game and waits for the main menu; a game an earlier test left is put back there.
    */
   static GameCanvas mainMenu() throws Exception {
      start();
      until(() -> canvas.sceneCode > 0 && canvas.subState == 0, 30000);
      until(Player::sleeping, 5000);
      canvas.sceneCode = 3;
      canvas.gameMode = 0;
      canvas.phase = 0;
      canvas.exitRequested = false;
      canvas.blockInput = false;
      frames(1);
      return canvas;
   }

   interface Condition {
      boolean holds();
   }

   static void until(Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(1);
      }
   }

   static boolean sleeping() {
      StackTraceElement[] stack = canvas.gameThread.getStackTrace();
      return stack.length > 0 && stack[0].getMethodName().equals("sleep");
   }

   /** Waits until the loop has run n whole frames. */
   static void frames(int n) throws Exception {
      for(int i = 0; i < n; ++i) {
         until(Player::sleeping, 5000);
         until(() -> !sleeping(), 5000);
      }
      until(Player::sleeping, 5000);
   }

   /** Presses and releases a key between two frames, then lets one frame see it. */
   static void press(int keyCode) throws Exception {
      until(Player::sleeping, 5000);
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      frames(1);
   }

   /** Holds a key down for n frames. */
   static void hold(int keyCode, int n) throws Exception {
      until(Player::sleeping, 5000);
      canvas.keyPressed(keyCode);
      frames(n);
      canvas.keyReleased(keyCode);
   }

   /** 新的游戏 from the main menu, through the wipe, with the opening dialogue closed. */
   static GameCanvas newGame() throws Exception {
      mainMenu();
      fire();
      until(() -> canvas.sceneCode == 1 && canvas.subState == 0 && canvas.mode2 == 0, 10000);
      frames(1);
      if(canvas.phase == 1) {
         fire();
      }
      return canvas;
   }

   static int key(int gameAction) {
      return canvas.getKeyCode(gameAction);
   }

   static void up() throws Exception {
      press(key(Canvas.UP));
   }

   static void down() throws Exception {
      press(key(Canvas.DOWN));
   }

   static void fire() throws Exception {
      press(-5);
   }

   /** Left soft key: 确定, the in-game menu. */
   static void confirm() throws Exception {
      press(-6);
   }

   /** Right soft key: 返回, pause. */
   static void cancel() throws Exception {
      press(-7);
   }
}
