/*
 * Choosing the main menu's last entry, index 6, must stop the loop thread within five seconds and
 * end the MIDlet, so that the host leaves it.
 */
import static org.junit.Assert.assertFalse;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class ExitTest {

   @Test
   public void exitEndsTheMidlet() throws Exception {
      GameCanvas c = Player.mainMenu();
      c.menuIndex = 6;
      Player.fire();
      c.gameThread.join(5000);
      assertFalse(c.running);
      assertFalse(c.gameThread.isAlive());
      assertFalse("the host shows its launcher", MIDletBridge.getCurrentMIDlet() instanceof Game);
   }
}
