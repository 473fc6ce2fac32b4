import javax.microedition.lcdui.Graphics;

/**
 * A short frame effect: a frame around a run of cards that slides from where
 * the run was to where it is drawn now.
 */
public class FlyingCard {
   // Frames the effect lasts
   static final int FRAMES = 4;

   SolitaireCanvas canvas;

   int x;

   int y;

   int pile;

   int card;

   int width;

   int height;

   boolean inRange;

   int frame;

   /**
    * Creates the effect.
    * 
    * @param canvas
    *           the game canvas
    * @param x
    *           start x
    * @param y
    *           start y
    * @param pile
    *           tableau pile of the card it moves to
    * @param card
    *           index of that card in the pile
    * @param width
    *           frame width
    * @param height
    *           frame height
    * @param inRange
    *           true for a run under the cursor, false for a card picked up
    */
   public FlyingCard(SolitaireCanvas canvas, int x, int y, int pile, int card,
         int width, int height, boolean inRange) {
      this.canvas = canvas;
      this.x = x;
      this.y = y;
      this.pile = pile;
      this.card = card;
      this.width = width;
      this.height = height;
      this.inRange = inRange;
   }

   /**
    * Returns true while the effect still has frames to show
    */
   public boolean isActive() {
      // frame runs from 0 up to FRAMES, and draw does nothing once it gets there.
      return frame < FRAMES;
   }

   /**
    * Draws the next frame of the effect
    */
   public void draw(Graphics g) {
      if (!isActive()) {
         return;
      }
      // frame is raised before the move, so the four frames close 1/4, 2/4, 3/4 and then all of
      // the gap left. A 64 pixel gap is covered as 16, 40, 58, 64.
      frame++;
      // If the pile no longer holds that card, the frame stays where it is.
      if (card < canvas.tableau[pile].size()) {
         Card target = (Card) canvas.tableau[pile].elementAt(card);
         x += (target.x - x) * frame / FRAMES;
         y += (target.y - y) * frame / FRAMES;
      }
      g.setColor(inRange ? 0xFFFF00 : 0xFFFFFF);
      // drawRect covers width + 1 pixels, so the - 1 matches the card size.
      g.drawRect(x, y, width - 1, height - 1);
   }
}
