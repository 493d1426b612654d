import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The dialogue box at the foot of the screen. Scripts live in /dialog.txt, one line per id.
 * UP shows the next page, FIRE or DOWN ends the dialogue.
 */
public class DialogBox {
   GameCanvas canvas;
   int scriptId;
   Vector pages = new Vector();
   int page;
   byte linesPerPage = 3;

   public DialogBox(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Reads line id of the script file and cuts it into lines that fit the box.
    */
   public void loadScript(int id) {
      String text = "";
      try {
         InputStream in = this.getClass().getResourceAsStream("/dialog.txt");
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         for(int b = in.read(); b >= 0; b = in.read()) {
            data.write(b);
         }
         in.close();
         String all = new String(data.toByteArray(), "UTF-8");
         int start = 0;
         for(int line = 0; line < id && start >= 0; ++line) {
            start = all.indexOf('\n', start);
            start = start < 0 ? -1 : start + 1;
         }
         if(start >= 0) {
            int end = all.indexOf('\n', start);
            text = all.substring(start, end < 0 ? all.length() : end).trim();
         }
      } catch (Exception e) {
         System.out.println("load dialog " + id + " error");
      }

      this.pages.removeAllElements();
      String current = "";
      for(int index = 0; index < text.length(); ++index) {
         String next = current + text.charAt(index);
         if(this.canvas.font.stringWidth(next) > 116) {
            this.pages.addElement(current);
            next = "" + text.charAt(index);
         }
         current = next;
      }
      this.pages.addElement(current);
   }

   /** Opens the loaded script at its first page. */
   public void show() {
      this.page = 0;
   }

   public void advance() {
      if((this.page + 1) * this.linesPerPage < this.pages.size()) {
         ++this.page;
      } else {
         this.close();
      }
   }

   /**
    * Back to the story (phase 3) after a story dialogue, else back to play (phase 0).
    */
   public void close() {
      this.canvas.phase = (byte)(this.canvas.inStory ? 3 : 0);
      this.canvas.inStory = false;
   }

   public void paint(Graphics g) {
      this.canvas.drawBox(g, 0, 110, 127, 49, false);
      this.canvas.clipToScreen(g);
      g.setColor(0xFFFFFF);
      for(int line = 0; line < this.linesPerPage && this.page * this.linesPerPage + line < this.pages.size(); ++line) {
         g.drawString((String)this.pages.elementAt(this.page * this.linesPerPage + line), 6, 115 + line * (this.canvas.fontHeight + 2), 20);
      }
   }
}
