/*
 * Drives the main menu one loop step at a time through four cases: a save into slot 0 and then a
 * load over changed state, the refusals for an empty slot and for saving with no game, the sound
 * setting across a map change, and scrolling help. Each test starts through Player.mainMenu or
 * Player.newGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

   /** From play through 菜单 to the main menu, which then points at 保存进度. */
   static void toMainMenu(GameCanvas c) throws Exception {
      // The left soft key opens the in-game menu, and three downs reach its fourth entry.
      Player.confirm();
      for(int i = 0; i < 3; ++i) {
         Player.down();
      }
      Player.fire();
      // The return runs through a wipe, so this waits up to 60 steps for the menu with the screen
      // open.
      Player.until(() -> c.sceneCode == 3 && c.wipeStage == 0, 60);
   }

   @Test
   public void aSaveThenALoadRestoresTheSavedStateOverAChangedOne() throws Exception {
      GameCanvas c = Player.newGame();
      Player.hold(Player.key(Canvas.LEFT), 3);
      c.money = 77;
      c.itemTable[2].count = 3;
      c.level = 4;
      c.enemyX[1] = 200;
      short x = c.playerX;
      toMainMenu(c);
      assertEquals(3, c.menuIndex);
      Player.fire();
      assertEquals(7, c.sceneCode);
      Player.confirm();
      // Slot 0, since entering a slot scene sets slotIndex to 0.
      assertEquals("the slot's label turns to 覆盖", 1, c.slotUsed[0]);
      Player.cancel();

      Player.up();
      Player.fire();
      assertEquals(10, c.sceneCode);
      // Each value is changed after the save, so only a real load can bring back the asserted
      // ones.
      c.money = 5;
      c.itemTable[2].count = 0;
      c.level = 1;
      c.playerX = 30;
      c.mapId = 3;
      c.enemyX[1] = 0;
      Player.confirm();
      assertEquals(1, c.sceneCode);
      assertEquals(1, c.mapId);
      assertEquals(28, c.cols);
      assertEquals(x, c.playerX);
      assertEquals(77, c.money);
      assertEquals(3, c.itemTable[2].count);
      assertEquals(4, c.level);
      assertEquals(200, c.enemyX[1]);
      assertEquals("normol.mid", c.game.music.file);
      Player.hold(Player.key(Canvas.RIGHT), 3);
      assertTrue("play goes on", c.playerX > x);
   }

   @Test
   public void aLoadFromAnEmptySlotChangesNothingAndSavingNeedsAGame() throws Exception {
      GameCanvas c = Player.mainMenu();
      c.menuIndex = 3;
      Player.fire();
      assertEquals(7, c.sceneCode);
      Player.down();
      Player.down();
      // Player.mainMenu cleared fromGame, so this save is refused.
      Player.confirm();
      assertEquals("no game in progress, nothing saved", 0, c.slotUsed[2]);
      Player.cancel();
      Player.up();
      Player.fire();
      assertEquals(10, c.sceneCode);
      Player.down();
      Player.down();
      assertEquals(2, c.slotIndex);
      // A marker: a refused load from empty slot 2 leaves mapId at 4.
      c.mapId = 4;
      Player.confirm();
      assertEquals(10, c.sceneCode);
      assertEquals(4, c.mapId);
   }

   @Test
   public void soundOffKeepsThePlayerStoppedAcrossAMapChangeAndOnPlaysAgain() throws Exception {
      GameCanvas c = Player.mainMenu();
      c.menuIndex = 1;
      Player.fire();
      assertEquals(11, c.sceneCode);
      // Down toggles the choice to 关, and confirm sets the volume to 0 and stops the player.
      Player.down();
      Player.confirm();
      assertEquals(0, c.musicVolume);
      Player.cancel();
      Player.up();
      assertEquals(0, c.menuIndex);
      Player.fire();
      Player.until(() -> c.sceneCode == 1 && c.wipeStage == 0 && c.nextScene == 0, 60);
      assertEquals("normol.mid", c.game.music.file);
      assertNull(c.game.music.player);
      // Neither entering the map nor showNotify may create a player while the sound is off.
      c.showNotify();
      assertNull(c.game.music.player);

      toMainMenu(c);
      c.menuIndex = 1;
      Player.fire();
      Player.up();
      Player.confirm();
      assertEquals(1, c.musicVolume);
      assertEquals(javax.microedition.media.Player.STARTED, c.game.music.player.getState());
   }

   @Test
   public void helpScrollsAndGoesBack() throws Exception {
      GameCanvas c = Player.mainMenu();
      c.menuIndex = 4;
      Player.fire();
      assertEquals(8, c.sceneCode);
      assertTrue(c.lineCount > c.linesPerPage);
      Player.down();
      assertEquals(1, c.scrollTop);
      Player.up();
      Player.up();
      assertEquals(0, c.scrollTop);
      Player.cancel();
      assertEquals(3, c.sceneCode);
   }
}
