import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It owns the music and the one GameCanvas, and draws the screens of phase 99.
 */
public class Game extends MIDlet {
   /** What the purchase page offers. */
   static final String OFFER = "回天妙药 ×3";
   Music music;
   GameCanvas canvas;
   /** The page phase 99 shows: 1 the purchase page, 2 the game-over page. */
   byte page;
   /** What the purchase page says after 确定. */
   String notice;

   protected void startApp() {
      if(this.canvas == null) {
         this.music = new Music(this);
         this.canvas = new GameCanvas(this, Display.getDisplay(this));
      }
      this.canvas.showCanvas();
   }

   protected void pauseApp() {
      this.canvas.pause();
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.running = false;
      this.music.control(2);
      this.music.control(3);
   }

   /** Key 0 in play: the page to buy special items. */
   public void openPurchasePage() {
      this.page = 1;
      this.notice = null;
      this.music.control(2);
   }

   /** Health reached 0: the game-over page. */
   public void onGameOver() {
      this.page = 2;
      this.canvas.gameLost = true;
      this.music.control(2);
   }

   /**
    * Each frame of phase 99. On the purchase page 确定 asks billing and 返回 goes back to play; on
    * the game-over page a soft key goes back to the main menu.
    */
   public void updatePage() {
      GameCanvas c = this.canvas;
      if(this.page == 1) {
         if(c.confirmKey == 1) {
            if(Billing.buy(OFFER)) {
               c.itemTable[7].count += 3;
               c.refreshItemList();
               this.notice = "购买成功";
            } else {
               this.notice = "购买未成功";
            }
         } else if(c.cancelKey == 1) {
            c.phase = 0;
            this.music.control(0);
         }
      } else if(c.confirmKey == 1 || c.cancelKey == 1) {
         c.resetFlags();
         c.phase = 0;
         c.nextScene = 3;
         c.wipeStage = 3;
      }
   }

   /** Each paint of phase 99. */
   public void draw(Graphics g) {
      GameCanvas c = this.canvas;
      g.setFont(c.font);
      c.drawBox(g, 0, 0, 127, 159, false);
      int bottom = c.screenHeight - c.fontHeight - 2;
      if(this.page == 1) {
         c.drawOutlinedText(g, "购买特殊道具", 999, 20, 0, 0xF7FBD6);
         c.drawOutlinedText(g, OFFER, 999, 50, 0, 0xF7F404);
         if(this.notice != null) {
            c.drawOutlinedText(g, this.notice, 999, 90, 0, 0xFFFFFF);
         }
         c.drawOutlinedText(g, "确定", 2, bottom, 0, 0xF7FBD6);
      } else {
         c.drawOutlinedText(g, "游戏失败", 999, (c.screenHeight - 15) / 2, 0, 0xF7FBD6);
         c.drawOutlinedText(g, "确定", 2, bottom, 0, 0xF7FBD6);
      }
      c.drawOutlinedText(g, "返回", c.screenWidth - c.font.stringWidth("返回") - 2, bottom, 0, 0xF7FBD6);
   }
}
