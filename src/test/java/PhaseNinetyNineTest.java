/*
 * Checks both pages of phase 99. Key 0 opens the purchase page, where a refused purchase changes
 * no money or items and 返回 resumes play. Zero health opens the game-over page, whose key leads
 * through a wipe to a fresh main menu and then a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PhaseNinetyNineTest {

   @Test
   public void keyZeroOpensThePurchasePageWhere确定GrantsNothingAnd返回ResumesPlay() throws Exception {
      GameCanvas c = Player.newGame();
      int before = c.money;
      int items = c.itemList.size();
      Player.press('0');
      assertEquals(99, c.phase);
      assertEquals(1, c.game.page);
      // Billing refuses here, so the count of item 7 stays at 1 and does not grow by 3.
      Player.confirm();
      assertEquals("购买未成功", c.game.notice);
      assertEquals(before, c.money);
      assertEquals(items, c.itemList.size());
      assertEquals(1, c.itemTable[7].count);
      Player.cancel();
      assertEquals(0, c.phase);
      short x = c.playerX;
      Player.hold(Player.key(Canvas.LEFT), 3);
      assertTrue("play goes on", c.playerX < x);
   }

   @Test
   public void healthZeroLeadsToTheGameOverPageAndAKeyToTheMainMenu() throws Exception {
      GameCanvas c = Player.newGame();
      c.facing = 3;
      short x = c.playerX;
      c.health = 0;
      // Holding LEFT at zero health runs one step, which ends in phase 99 without a move.
      Player.hold(Player.key(Canvas.LEFT), 1);
      assertEquals(99, c.phase);
      assertEquals("the fallen hero takes no step", x, c.playerX);
      assertEquals(2, c.game.page);
      assertTrue(c.gameLost);
      Player.confirm();
      Player.until(() -> c.sceneCode == 3 && c.wipeStage == 0, 60);
      assertFalse(c.gameLost);
      assertEquals(0, c.menuIndex);
      assertFalse(c.fromGame);
      Player.fire();
      Player.until(() -> c.sceneCode == 1 && c.wipeStage == 0, 60);
      assertEquals("a new game starts", 100, c.health);
   }
}
