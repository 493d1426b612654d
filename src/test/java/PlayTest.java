/*
 * Plays the real game a step at a time from a new game: the start cell, a wall, exits, melee,
 * skills and MP, equipping, the shop, pause, and the return from the main menu. Cells are 18
 * pixels, so playerX / 18 is a column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

   @Test
   public void aNewGameStartsOnMapOneAtTheStartCellWithItsDialogueAndMusic() throws Exception {
      GameCanvas c = Player.mainMenu();
      Player.fire();
      Player.until(() -> c.sceneCode == 1 && c.phase == 1, 120);
      assertEquals(1, c.mapId);
      assertEquals(5, c.playerY / 18);
      assertEquals(4, c.playerX / 18);
      assertEquals(0, c.dialog.scriptId);
      assertEquals(0, c.nextScene);
      assertEquals("normol.mid", c.game.music.file);
      Player.fire();
      assertEquals("the opening dialogue returns to play", 0, c.phase);
   }

   @Test
   public void aSolidCellStopsTheHero() throws Exception {
      GameCanvas c = Player.newGame();
      // the wall of solid cells at column 7, rows 4 to 6 (the lowest box: x 126, y 113)
      Player.hold(Player.key(Canvas.RIGHT), 14);
      assertEquals("the feet end where the cell starts", 126 - 15, c.playerX);
      assertEquals(99, c.playerY);
      // y 132 lies below the lowest box of the wall, which starts at y 113.
      c.playerY = 132;
      Player.hold(Player.key(Canvas.RIGHT), 3);
      assertTrue("below the wall the way is free", c.playerX > 126 - 15);
   }

   @Test
   public void anExitLandsOnTheNextMapsArrivalCellAndAShutOneTurnsTheHeroRound() throws Exception {
      GameCanvas c = Player.newGame();
      // Column 25 near the foot of map 1, where walking down reaches exit 46.
      c.playerX = 25 * 18;
      c.playerY = 10 * 18 - 4;
      Player.hold(Player.key(Canvas.DOWN), 4);
      Player.until(() -> c.phase == 1, 25);
      assertEquals("exit 46 is shut until flags[3] is 92", 4, c.dialog.scriptId);
      // The shut exit turns the hero to face up (1) and opens dialogue 4.
      assertEquals(1, c.facing);
      Player.fire();
      assertEquals(0, c.phase);

      // With flags[2] at 92, walking up from y 4 in column 25 leads to map 2, arriving at column
      // 15, row 13, on a map 16 columns wide.
      c.flags[2] = 92;
      c.playerX = 25 * 18;
      c.playerY = 4;
      Player.hold(Player.key(Canvas.UP), 4);
      Player.until(() -> c.mapId == 2 && c.wipeStage == 0 && c.nextScene == 0, 60);
      assertEquals(1, c.sceneCode);
      assertEquals(13, c.playerY / 18);
      assertEquals(15, c.playerX / 18);
      assertEquals(16, c.cols);
      assertEquals("normol.mid", c.game.music.file);
   }

   @Test
   public void aMeleeKillScores() throws Exception {
      GameCanvas c = Player.newGame();
      int enemy = 0;
      assertEquals(17, c.entityType[enemy]);
      // Enemy 0, with 5 health, stands one cell to the right of the hero, who faces right (4).
      c.enemyX[enemy] = (short)(c.playerX + 18);
      c.enemyY[enemy] = c.playerY;
      c.enemyHealth[enemy] = 5;
      c.facing = 4;
      Player.fire();
      Player.until(() -> c.enemyState[0] == 3, 40);
      // The kill scores 30, and the level stays at 1.
      assertEquals(30, c.score);
      assertEquals(1, c.level);
   }

   @Test
   public void aSkillCostsItsMpAndMpComesBack() throws Exception {
      GameCanvas c = Player.newGame();
      assertEquals(50, c.mp);
      c.frameCounter = 1;
      // Key 7 costs 10 MP, taking it from 50 to 40, and puts the hero in action state 8.
      Player.press('7');
      assertEquals(40, c.mp);
      assertEquals(8, c.actionState);
      c.mp = 3;
      // Ten steps pass before the next try, made with 3 MP, which is below the cost.
      Player.frames(10);
      Player.press('7');
      assertEquals("too little MP casts nothing", "内力不足", c.message);
      Player.until(() -> c.mp > 3, 100);
   }

   @Test
   public void equippingFromTheItemsMenuChangesDefence() throws Exception {
      GameCanvas c = Player.newGame();
      // One 寒铁盔 (id 12) goes into the bag, and the next step works out defence with the current
      // helmet.
      c.itemTable[12].count = 1;
      c.refreshItemList();
      Player.frames(1);
      byte before = c.defense;
      Player.confirm();
      assertEquals(2, c.phase);
      Player.down();
      Player.down();
      Player.fire();
      for(int i = 0; i < 4; ++i) {
         Player.down();
      }
      assertEquals(12, c.chosenItemId);
      Player.confirm();
      assertEquals(12, c.helmetSlot);
      assertEquals("鹿皮帽 goes back to the bag", 1, c.itemTable[11].count);
      // Defence should rise by the difference in value, 4 - 2 = 2, one step later.
      Player.frames(1);
      assertEquals(before + Item.effectValue[12] - Item.effectValue[11], c.defense);
   }

   @Test
   public void buyingTakesMoneyAndSellingGivesItBack() throws Exception {
      GameCanvas c = Player.newGame();
      // Column 6, row 8 is below the shop, and one step up opens it as phase 4.
      c.playerX = 6 * 18;
      c.playerY = 8 * 18;
      Player.hold(Player.key(Canvas.UP), 1);
      assertEquals(4, c.phase);
      // Two confirms buy item 1 for 20 × 2 = 40, taking money from 100 to 60; selling it later
      // pays back 20, leaving 80.
      Player.confirm();
      Player.confirm();
      assertEquals(100 - Item.buyBase[1] * Item.priceScale, c.money);
      assertEquals(1, c.itemTable[1].count);
      Player.cancel();
      assertEquals(0, c.phase);
      Player.hold(Player.key(Canvas.UP), 1);
      Player.down();
      assertEquals("sell", 2, c.menuTab);
      Player.confirm();
      Player.confirm();
      assertEquals(100 - Item.buyBase[1] * Item.priceScale + Item.buyBase[1], c.money);
      assertEquals(0, c.itemTable[1].count);
   }

   @Test
   public void pauseStopsPlayAndResumeGoesOn() throws Exception {
      GameCanvas c = Player.newGame();
      // The cancel key pauses, and the held LEFT then moves nothing because step returns early.
      Player.cancel();
      assertTrue(c.blockInput);
      short x = c.playerX;
      Player.hold(Player.key(Canvas.LEFT), 5);
      assertEquals(x, c.playerX);
      Player.cancel();
      assertFalse(c.blockInput);
      Player.hold(Player.key(Canvas.LEFT), 5);
      assertTrue(c.playerX < x);
   }

   @Test
   public void theMenuEntryThenContinueKeepsMapAndPosition() throws Exception {
      GameCanvas c = Player.newGame();
      Player.hold(Player.key(Canvas.LEFT), 5);
      short x = c.playerX;
      MenuTest.toMainMenu(c);
      // The menu plays tou.mid; three ups go from 保存进度 (3) to entry 0, and fire continues the game
      // without a wipe.
      assertEquals("tou.mid", c.game.music.file);
      for(int i = 0; i < 3; ++i) {
         Player.up();
      }
      assertEquals(0, c.menuIndex);
      Player.fire();
      assertEquals(1, c.sceneCode);
      assertEquals(1, c.mapId);
      assertEquals(x, c.playerX);
      assertEquals("the map's music again", "normol.mid", c.game.music.file);
      Player.hold(Player.key(Canvas.RIGHT), 3);
      assertTrue("play goes on", c.playerX > x);
   }
}
