import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The background music: one looping MIDI file from the resource root.
 */
public class Music {
   Game game;
   /** A name such as "tou.mid"; read when the player is created. */
   String file = "tou.mid";
   Player player;

   public Music(Game game) {
      this.game = game;
   }

   /**
    * 0 starts file looping while the sound setting is on, 2 stops it, 3 closes the player so
    * that the next 0 starts the current file.
    */
   public void control(int command) {
      try {
         if(command == 0) {
            if(this.game.canvas == null || this.game.canvas.musicVolume == 0) {
               return;
            }
            if(this.player == null) {
               this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + this.file), "audio/midi");
               this.player.setLoopCount(-1);
            }
            this.player.start();
         } else if(command == 2) {
            if(this.player != null) {
               this.player.stop();
            }
         } else if(command == 3) {
            if(this.player != null) {
               this.player.close();
               this.player = null;
            }
         }
      } catch (Exception e) {
         System.out.println("music " + this.file + " error: " + e);
      }
   }
}
