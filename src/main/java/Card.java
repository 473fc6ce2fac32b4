import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A playing card: its suit and rank, whether it shows its face, and where it
 * was last drawn.
 */
public class Card {
   // Frames a card takes to fly to its foundation
   static final int FLIGHT_STEPS = 4;

   /** The chosen card back style, 0 to 6 */
   public static int backStyle;

   /** The suit times 13: cardId / 13 is the suit */
   public int cardId;

   /** 0 (ace) to 12 (king) */
   public int rank;

   /** 0 for suits 0 and 2, 1 for suits 1 and 3 */
   public int color;

   /** Whether the face shows */
   public boolean faceUp;

   /** Whether the card is picked up: it is drawn raised */
   public boolean selected;

   /** Where the card was last drawn */
   public int x;

   public int y;

   /** Frames left in the flight to the target, or -1 once the card has settled */
   public int stepsLeft = -1;

   int width;

   int height;

   int targetX;

   int targetY;

   Image backs;

   Image faces;

   /**
    * Creates a card.
    * 
    * @param code
    *           suit * 13 + rank
    * @param width
    *           card width
    * @param height
    *           card height
    * @param faceUp
    *           whether the face shows
    * @param backs
    *           the back styles side by side
    * @param faces
    *           the faces, 13 ranks across and 4 suits down
    */
   public Card(int code, int width, int height, boolean faceUp, Image backs,
         Image faces) {
      // Code 40 gives rank 1, cardId 39 and suit 3. cardId keeps only the suit part, so cardId +
      // rank rebuilds the code.
      rank = code % 13;
      cardId = code - rank;
      color = cardId / 13 % 2;
      this.width = width;
      this.height = height;
      this.faceUp = faceUp;
      this.backs = backs;
      this.faces = faces;
   }

   /**
    * Draws the card at the given place, or a step further on its flight to a
    * foundation.
    */
   public void draw(Graphics g, int x, int y) {
      // During a flight the given place is ignored. Each draw covers the remaining distance
      // divided by the draws left, so going from 0 to 10 takes the steps 2, 4, 7 and 10.
      if (stepsLeft >= 0) {
         // the last step lands exactly on the target
         x = this.x + (targetX - this.x) / (stepsLeft + 1);
         y = this.y + (targetY - this.y) / (stepsLeft + 1);
         stepsLeft--;
      }
      // The resting place is stored before the raise. This way a selected card does not creep 3
      // pixels each frame, and a flight starts from the unraised place.
      this.x = x;
      this.y = y;
      if (selected) {
         x -= 3;
         y -= 3;
      }
      if (faceUp) {
         // The column comes from the rank and the row from the suit.
         g.drawRegion(faces, rank * width, cardId / 13 * height, width, height,
               0, x, y, Graphics.LEFT | Graphics.TOP);
      } else {
         drawBack(g, x, y, backStyle);
      }
   }

   /**
    * Draws a card back.
    * 
    * @param style
    *           back style, 0 to 6
    */
   public void drawBack(Graphics g, int x, int y, int style) {
      g.drawRegion(backs, style * width, 0, width, height, 0, x, y,
            Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Sends the card flying from where it was last drawn to the given place.
    */
   public void moveTo(int x, int y) {
      targetX = x;
      targetY = y;
      // Three, plus the draw at zero, makes FLIGHT_STEPS draws before isMoving turns false.
      stepsLeft = FLIGHT_STEPS - 1;
   }

   /**
    * Returns true while the card is on its way to a foundation
    */
   public boolean isMoving() {
      return stepsLeft != -1;
   }

   /**
    * Turns the card face up or face down.
    */
   public void setFaceUp(boolean up) {
      faceUp = up;
   }

   /**
    * Returns an independent copy of the card
    */
   public Card snapshot() {
      // The copy shares both images. It starts unselected and settled, whatever state the original
      // is in.
      Card copy = new Card(cardId + rank, width, height, faceUp, backs, faces);
      copy.x = x;
      copy.y = y;
      return copy;
   }
}
