/*
 * Boots the game through the Player driver and checks three things. Reaching the main menu
 * releases the boot image, loads every game image and starts the title music. Up and down step the
 * menu entry and wrap at both ends. The resource pack returns an entry's exact bytes by name, and
 * null for a name it lacks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

   @Test
   public void startReachesTheMainMenuWithEveryImageLoaded() throws Exception {
      GameCanvas c = Player.mainMenu();
      // The boot image must already be dropped once the menu is showing.
      assertNull("boot images released", c.cacheImage);
      // The position in this array is the number printed when an image is missing.
      Object[] loaded = {c.logoImage, c.glowImage, c.effectSheet, c.imgAttack34, c.imgGrass, c.imgFloor,
            c.arrowImage, c.menu.panelImage, c.digitFont, c.shadowImage, c.imgWDaoguang, c.effectImage,
            c.heroSheet, c.imgAttacked, c.imgBullet};
      for(int i = 0; i < loaded.length; ++i) {
         assertNotNull("image " + i, loaded[i]);
      }
      // Only sprite tiles 1 to 10 are checked; slot 0 is not asserted.
      for(int i = 1; i <= 10; ++i) {
         assertNotNull("tile " + i, c.imgSprites[i]);
      }
      for(int i = 0; i < 4; ++i) {
         assertNotNull("shot " + i, c.dragonImages[i]);
      }
      // Only these front-image slots are expected to be filled, so 0 and 14 to 16 are skipped.
      int[] front = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23};
      for(int i = 0; i < front.length; ++i) {
         assertNotNull("front " + front[i], c.frontImages[front[i]]);
      }
      assertEquals("title music", "tou.mid", c.game.music.file);
   }

   @Test
   public void upAndDownMoveTheMainMenuEntryAndWrap() throws Exception {
      GameCanvas c = Player.mainMenu();
      assertEquals(0, c.menuIndex);
      Player.down();
      assertEquals(1, c.menuIndex);
      Player.up();
      Player.up();
      // From entry 1, the first up reaches 0 and the second wraps to 6, the last entry; the next
      // down wraps back to 0.
      assertEquals(6, c.menuIndex);
      Player.down();
      assertEquals(0, c.menuIndex);
   }

   @Test
   public void thePackGivesAnEntrysBytesAndNullForAnUnknownName() throws Exception {
      GameCanvas c = Player.mainMenu();
      // A pack must be selected before any entry is read from it.
      c.selectResourceFile("/ll.bin");
      byte[] mbox = c.readResource("mbox.png");
      Image image = Image.createImage(mbox, 0, mbox.length);
      // A 100 by 60 image shows that the bytes decode as the intended picture and not a
      // neighbouring entry.
      assertEquals(100, image.getWidth());
      assertEquals(60, image.getHeight());
      // an earlier entry after a later one: the pack is read again from its start
      byte[] flash = c.readResource("flash.png");
      assertEquals(36, Image.createImage(flash, 0, flash.length).getHeight());
      InputStream in = getClass().getResourceAsStream("/ll.bin");
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      for(int b = in.read(); b >= 0; b = in.read()) {
         all.write(b);
      }
      // ISO-8859-1 turns each byte into exactly one char, so the index indexOf finds is also the
      // byte offset in the pack.
      String pack = new String(all.toByteArray(), "ISO-8859-1");
      int at = pack.indexOf(new String(mbox, "ISO-8859-1"));
      // The returned bytes must be an exact slice of the pack file.
      assertArrayEquals(mbox, java.util.Arrays.copyOfRange(all.toByteArray(), at, at + mbox.length));
      assertNull(c.readResource("nothing.png"));
   }
}
