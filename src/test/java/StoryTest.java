/*
 * Plays the opening story by setting the canvas's public fields and driving keys through Player.
 * Each test starts a new game and places the hero, or jumps maps with a wipe. It then advances
 * frames and closes dialogues while checking script ids, story flags, positions and the final
 * return to the menu. The helpers share a loop: fire while a dialogue is open, otherwise step one
 * frame, and each wait is bounded so a stuck story fails instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {

   /** Closes each dialogue that opens until the condition holds, at most 300 steps. */
   static void playUntil(GameCanvas c, Player.Condition condition) throws Exception {
      // The counter bounds the wait; the assertion fails the test at step 300.
      for(int i = 0; !condition.holds(); ++i) {
         assertTrue("not within 300 steps", i < 300);
         // Phase 1 is the open-dialogue state, so fire closes it; any other phase just advances a
         // frame.
         if(c.phase == 1) {
            Player.fire();
         } else {
            Player.frames(1);
         }
      }
   }

   /**
    * Strikes the story's first creature from the cell to its left until a blow lands (its own
    * blows cut a swing short).
    */
   static void strikeTheCreature(GameCanvas c, int health) throws Exception {
      // The second-to-last entity is treated as the story's first creature.
      int creature = c.enemyCount - 2;
      // The health is overwritten with a known value so that the loop can tell a landed blow by
      // any change from it.
      c.enemyHealth[creature] = (short)health;
      // 18 pixels is one cell, so the creature stands one cell to the hero's right on the same
      // row.
      c.enemyX[creature] = (short)(c.playerX + 18);
      c.enemyY[creature] = c.playerY;
      c.facing = 4;
      // At most 20 swings, each a fire followed by 3 frames.
      for(int i = 0; i < 20 && c.enemyHealth[creature] == health; ++i) {
         Player.fire();
         Player.frames(3);
      }
   }

   /** Takes the hero to a map through the wipe, as an exit does. */
   static void goTo(GameCanvas c, int map, int x, int y) throws Exception {
      // The map and position are set first, then nextScene and wipeStage start the wipe that loads
      // them; the wait ends only when both are back to 0.
      c.mapId = (byte)map;
      c.playerX = (short)x;
      c.playerY = (short)y;
      c.nextScene = 1;
      c.wipeStage = 3;
      Player.until(() -> c.wipeStage == 0 && c.nextScene == 0, 60);
   }

   @Test
   public void crossingMapOnesTriggerRunsItsStoryUntilExit42OpensAfterTheFight() throws Exception {
      GameCanvas c = Player.newGame();
      // 12 * 18 - 4 = 212 is 4 pixels short of column 12, so holding right for 4 steps carries the
      // hero onto the trigger that sets flags[2].
      c.playerX = 12 * 18 - 4;
      c.playerY = 10 * 18;
      Player.hold(Player.key(Canvas.RIGHT), 4);
      assertTrue(c.flags[2] > 0);
      assertEquals("on the map's bottom row the hero is drawn where he stands", c.playerY - c.cameraY - 7, c.camY);
      assertEquals("the two creatures join", 18, c.entityType[c.enemyCount - 2]);
      Player.until(() -> c.phase == 1, 120);
      // 16 * 18 = 288, column 16.
      assertEquals("the camera panned and the hero walked", 16 * 18, c.playerX);
      assertEquals(1, c.dialog.scriptId);
      Player.fire();
      // Closing a story dialogue returns to phase 3, not to play.
      assertEquals("a story dialogue goes back to the story", 3, c.phase);
      playUntil(c, () -> c.phase == 0 && c.storyFight);
      assertEquals("the second creature left", 3, c.enemyState[c.enemyCount - 1]);

      // With health 791, the first blow that lands opens dialogue 3.
      strikeTheCreature(c, 791);
      Player.until(() -> c.phase == 1, 60);
      assertEquals(3, c.dialog.scriptId);
      playUntil(c, () -> c.phase == 0);
      assertTrue(c.flags[2] > 90);

      // 25 * 18 = 450 with y = 4 puts the hero at the top edge, so walking up leaves for map 2.
      c.playerX = 25 * 18;
      c.playerY = 4;
      Player.hold(Player.key(Canvas.UP), 4);
      Player.until(() -> c.mapId == 2 && c.wipeStage == 0, 60);
   }

   @Test
   public void mapThreeAndMapFiveScenesOpenExit46OfMapOne() throws Exception {
      GameCanvas c = Player.newGame();
      // Entering this map-3 trigger the first time runs script 5 and sets flags[3] to 91.
      goTo(c, 3, 10 * 18 - 4, 7 * 18);
      Player.hold(Player.key(Canvas.RIGHT), 3);
      Player.until(() -> c.phase == 1, 60);
      assertEquals(5, c.dialog.scriptId);
      assertEquals("the hero walked to row 5, column 7", 7 * 18, c.playerX);
      playUntil(c, () -> c.phase == 0);
      assertEquals(91, c.flags[3]);

      goTo(c, 5, 5 * 18, 3 * 18);
      Player.hold(Player.key(Canvas.DOWN), 4);
      Player.until(() -> c.phase == 1, 60);
      assertEquals(7, c.dialog.scriptId);
      Player.fire();
      Player.until(() -> c.phase == 1, 60);
      assertEquals(10, c.dialog.scriptId);
      playUntil(c, () -> c.phase == 0);

      // The same trigger run again after the map-5 scenes plays script 9 instead and raises
      // flags[3] to 92.
      goTo(c, 3, 10 * 18 - 4, 7 * 18);
      Player.hold(Player.key(Canvas.RIGHT), 3);
      Player.until(() -> c.phase == 1, 60);
      assertEquals(9, c.dialog.scriptId);
      playUntil(c, () -> c.phase == 0);
      assertEquals(92, c.flags[3]);

      // After both visits, walking down from column 25 of map 1 leads to map 6.
      goTo(c, 1, 25 * 18, 10 * 18 - 4);
      Player.hold(Player.key(Canvas.DOWN), 4);
      Player.until(() -> c.mapId == 6 && c.wipeStage == 0, 60);
   }

   @Test
   public void mapSevensTeacherAddsSkillThreeAndTheOtherPersonSpeaks() throws Exception {
      GameCanvas c = Player.newGame();
      goTo(c, 7, 5 * 18, 5 * 18);
      // The hero faces the teacher so that fire opens dialogue 11.
      c.facing = 1;
      Player.fire();
      assertEquals(1, c.phase);
      assertEquals(11, c.dialog.scriptId);
      Player.fire();
      Player.until(() -> c.phase == 0, 25);
      assertEquals(3, c.skillSlots[2]);
      assertEquals("习得万剑决", c.message);

      // This menu walk picks row 3, which sets chosenSkill to 3 and goes back to play.
      Player.confirm();
      Player.down();
      Player.fire();
      Player.down();
      Player.down();
      assertEquals(3, c.menuRow);
      Player.confirm();
      assertEquals(3, c.chosenSkill);
      assertEquals(0, c.phase);
      // frameCounter is set to 1 before '7' is pressed, and the skill then costs 25 of the 50 mp.
      c.frameCounter = 1;
      Player.press('7');
      assertEquals(50 - 25, c.mp);
      Player.until(() -> c.swordsFlying, 25);

      // 8 * 18 = 144 is column 8, where fire reaches the other person's script 6.
      c.playerX = 8 * 18;
      c.facing = 1;
      Player.fire();
      assertEquals(6, c.dialog.scriptId);
      Player.fire();
      assertEquals("another dialogue goes back to play", 0, c.phase);
   }

   @Test
   public void mapSixsFightAfterTheSkillEndsTheGameOnTheMainMenu() throws Exception {
      GameCanvas c = Player.newGame();
      // Setting flags[23] to 2 stands for the skill already learned, which this fight requires.
      c.flags[23] = 2;
      goTo(c, 6, 4 * 18, 9 * 18 + 4);
      Player.hold(Player.key(Canvas.DOWN), 3);
      Player.until(() -> c.flags[5] > 0, 25);
      // flags[5] reaching 4 with play resumed marks the fight's start.
      playUntil(c, () -> c.phase == 0 && c.flags[5] == 4);
      assertTrue("exits shut during the fight", c.storyFight);
      strikeTheCreature(c, 101);
      // The won fight ends in scene 3 on the main menu at entry 0, not marked as coming from a
      // game, with the title music back.
      playUntil(c, () -> c.sceneCode == 3 && c.wipeStage == 0);
      assertEquals(0, c.menuIndex);
      assertFalse(c.fromGame);
      assertEquals("tou.mid", c.game.music.file);
   }
}
