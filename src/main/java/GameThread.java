/**
 * The game loop: one step a frame, then the paint, then the one-shot keys are cleared. It moves
 * the canvas from scene to scene and calls the canvas's own methods.
 */
public class GameThread extends Thread {
   GameCanvas canvas;
   Game game;
   /**
    * Milliseconds per frame: a step and paint that take 30 ms leave a 50 ms sleep, and one that
    * takes over 80 ms still sleeps 1 ms.
    */
   int frameTime = 80;

   public GameThread(GameCanvas canvas, Game game) {
      this.canvas = canvas;
      this.game = game;
   }

   public void run() {
      // next waits until animFrame exceeds its count, so scene -3 lasts 21 steps, -2 lasts 16 and
      // -1 lasts 26.
      this.canvas.sceneCode = -3;
      while(this.canvas.running) {
         long start = System.currentTimeMillis();
         try {
            this.step();
            // Choosing the main menu's last entry calls destroyApp, which clears running inside
            // the step, so the loop ends before painting again.
            if(!this.canvas.running) {
               return;
            }
            this.canvas.repaint();
            // serviceRepaints waits for the paint, so the frame shows this step's state before
            // resetKeys clears its keys.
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
      // While paused only the cancel key does anything: it resumes play and calls control(0);
      // wipes and scenes all wait.
      if(c.blockInput) {
         if(c.cancelKey == 1) {
            c.blockInput = false;
            this.game.music.control(0);
         }
         return;
      }

      // A wipe in progress takes every step, so no scene reads keys until the wipe has finished.
      if(c.wipeStage != 0) {
         this.overlay();
      } else if(c.sceneCode == -3) {
         this.next(20, (byte)-2);
      } else if(c.sceneCode == -2) {
         this.next(15, (byte)-1);
      } else if(c.sceneCode == -1) {
         this.next(25, (byte)0);
      } else if(c.sceneCode == 0) {
         // animFrame runs from 0 to 48 here, 49 calls in all, because next set it to 0 on entering
         // scene 0.
         c.loadImagesForStage(c.animFrame);
         if(++c.animFrame > 48) {
            c.sceneCode = 3;
            c.playMusic();
         }
      } else if(c.sceneCode == 3) {
         this.mainMenu();
      } else if(c.sceneCode == 11) {
         this.sound();
      } else if(c.sceneCode == 10 || c.sceneCode == 7) {
         this.slots();
      } else if(c.sceneCode == 8 || c.sceneCode == 9) {
         this.text();
      } else if(c.sceneCode == 1) {
         // In play the cancel key pauses only in phase 0, and updateStage runs only if update left
         // phase at 0.
         if(c.phase == 0 && c.cancelKey == 1) {
            c.pause();
         } else {
            c.update();
            if(c.phase == 0) {
               c.updateStage();
            }
         }
      }
   }

   /**
    * The column wipe: wipeStage 3 closes the screen, 2 makes the change behind it, 1 opens it.
    */
   void overlay() {
      GameCanvas c = this.canvas;
      if(c.wipeStage == 3) {
         // Each stage lasts 8 steps, and wipeWidth must be 0 when a wipe starts; the ends of
         // stages 2 and 1 set it back to 0.
         if(++c.wipeWidth >= 8) {
            c.wipeStage = 2;
         }
      } else if(c.wipeStage == 2) {
         // Behind the shut screen, nextScene 1 loads the map and enters play, and 3 returns to the
         // menu; any other value changes no scene.
         if(c.nextScene == 1) {
            c.loadMap(c.mapId);
            c.updateState();
            c.sceneCode = 1;
         } else if(c.nextScene == 3) {
            c.sceneCode = 3;
            c.playMusic();
         }
         c.wipeWidth = 0;
         c.wipeStage = 1;
      } else if(++c.wipeWidth >= 8) {
         c.wipeWidth = 0;
         c.wipeStage = 0;
         if(c.nextScene == 1) {
            this.mapMusic();
         }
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
      if(c.upPressed == 1) {
         // The seven entries, 0 to 6, wrap round at both ends.
         c.menuIndex = (byte)(c.menuIndex == 0 ? 6 : c.menuIndex - 1);
      } else if(c.downPressed == 1) {
         c.menuIndex = (byte)(c.menuIndex == 6 ? 0 : c.menuIndex + 1);
      } else if(c.firePressed == 1 || c.confirmKey == 1) {
         if(c.menuIndex == 0) {
            // A game left through the menu is continued directly, with no wipe and no reload;
            // otherwise initGameData runs and a wipe leads into the map.
            if(c.fromGame) {
               c.fromGame = false;
               c.sceneCode = 1;
               this.mapMusic();
            } else {
               c.initGameData();
               c.nextScene = 1;
               c.wipeStage = 3;
            }
         } else if(c.menuIndex == 1) {
            c.sceneCode = 11;
         } else if(c.menuIndex == 2 || c.menuIndex == 3) {
            c.loadSaveSlots();
            c.slotIndex = 0;
            c.sceneCode = (byte)(c.menuIndex == 2 ? 10 : 7);
         } else if(c.menuIndex == 4) {
            c.wrapText(c.helpText, c.screenWidth - 10);
            c.sceneCode = 8;
         } else if(c.menuIndex == 5) {
            c.wrapText(c.aboutTitle, c.screenWidth - 10);
            c.sceneCode = 9;
         } else {
            this.game.destroyApp(true);
            this.game.notifyDestroyed();
         }
      }
   }

   /** 声音设置: 开 or 关. */
   void sound() {
      GameCanvas c = this.canvas;
      if(c.upPressed == 1 || c.downPressed == 1) {
         c.soundChoice = (byte)(1 - c.soundChoice);
      } else if(c.confirmKey == 1) {
         // musicVolume is set before control(0), which starts nothing while the volume is 0;
         // choice 0 is 开.
         c.musicVolume = (byte)(c.soundChoice == 0 ? 1 : 0);
         this.game.music.control(c.musicVolume == 1 ? 0 : 2);
      } else if(c.cancelKey == 1) {
         c.sceneCode = 3;
      }
   }

   /** 读取进度 (scene 10) and 保存进度 (scene 7): three slots. */
   void slots() {
      GameCanvas c = this.canvas;
      if(c.upPressed == 1 && c.slotIndex > 0) {
         --c.slotIndex;
      } else if(c.downPressed == 1 && c.slotIndex < 2) {
         ++c.slotIndex;
      } else if(c.cancelKey == 1) {
         c.sceneCode = 3;
      } else if(c.confirmKey == 1 && c.sceneCode == 10 && c.slotUsed[c.slotIndex] == 1) {
         c.saveSlot = c.slotIndex;
         c.mapId = c.slotMapIds[c.saveSlot];
         c.loadMap(c.mapId);
         c.loadGame();
         c.fromGame = false;
         c.sceneCode = 1;
         this.mapMusic();
      } else if(c.confirmKey == 1 && c.sceneCode == 7 && c.fromGame) {
         c.saveSlot = c.slotIndex;
         c.saveGame();
         c.loadSaveSlots();
      }
   }

   /** The current map's music: playMusic picks it while nextScene is 1. */
   void mapMusic() {
      // nextScene is 1 only for this call and goes back to 0 afterwards.
      this.canvas.nextScene = 1;
      this.canvas.playMusic();
      this.canvas.nextScene = 0;
   }

   /** 帮助 and 关于我们: the wrapped text scrolls. */
   void text() {
      GameCanvas c = this.canvas;
      if(c.upPressed == 1) {
         c.scrollUp();
      } else if(c.downPressed == 1) {
         c.scrollDown();
      } else if(c.cancelKey == 1) {
         c.sceneCode = 3;
      }
   }
}
