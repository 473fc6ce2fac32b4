/*
 * Builds boards either by dealing with chosen options or by clearing the board and placing cards
 * by hand, then plays them with the Harness helpers press, select and frame while the game thread
 * is stopped, so every frame runs on the test thread. tableau holds the seven piles.
 * foundations[0] is the stock, foundations[1] the waste and foundations[2 + suit] the suit piles,
 * as the deal, draw and collect tests assert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Deals, moves, the stock, collecting, winning and the in-game menu, driven
 * through keys and frames.
 */
public class PlayTest extends Harness {
   /**
    * A negative key code that the tests press to open the side menu, while the game moves
    * themselves use number keys.
    */
   static final int RIGHT_ARROW = -4;

   /** Sets the six game options: easy deal, draw three, 1, 3, 5 passes, hard. */
   static void options(boolean easy, boolean three, boolean one, boolean threePasses,
         boolean five, boolean hard) throws Exception {
      start();
      // Every flag is set explicitly, on or off, so options left by earlier tests on the shared
      // canvas cannot change the deal. deckStart + i maps the six flags onto consecutive option
      // rows.
      boolean[] on = { easy, three, one, threePasses, five, hard };
      for (int i = 0; i < on.length; i++) {
         canvas.toggleOption(canvas.deckStart + i, on[i]);
      }
   }

   @Test
   public void dealsSevenPilesAndTheStock() throws Exception {
      options(false, false, false, false, false, false);
      newGame();
      boolean[] dealt = new boolean[52];
      for (int p = 0; p < 7; p++) {
         Vector pile = canvas.tableau[p];
         // Pile p holds 7 - p cards with only its top card face up: 28 cards on the piles plus 24
         // in the stock makes 52.
         assertEquals(7 - p, pile.size());
         for (int j = 0; j < pile.size(); j++) {
            Card c = (Card) pile.elementAt(j);
            assertEquals(j == pile.size() - 1, c.faceUp);
            // cardId + rank gives back the code suit * 13 + rank, from 0 to 51, so a repeated code
            // would mean the deck holds a card twice.
            assertFalse(dealt[c.cardId + c.rank]);
            dealt[c.cardId + c.rank] = true;
         }
      }
      assertEquals(24, canvas.foundations[0].size());
      assertFalse(((Card) canvas.foundations[0].elementAt(0)).faceUp);
   }

   @Test
   public void hardModeDealsFiveAPile() throws Exception {
      options(false, false, false, false, false, true);
      newGame();
      for (int p = 0; p < 7; p++) {
         // Hard mode puts 5 cards on each of the 7 piles, which is 35, and leaves 17 for the
         // stock, again 52 in all.
         assertEquals(5, canvas.tableau[p].size());
      }
      assertEquals(17, canvas.foundations[0].size());
   }

   @Test
   public void easyDealPutsHigherRanksUnderLowerOnes() throws Exception {
      options(true, false, false, false, false, false);
      newGame();
      for (int p = 0; p < 7; p++) {
         Vector pile = canvas.tableau[p];
         assertEquals(7 - p, pile.size());
         for (int j = 1; j < pile.size(); j++) {
            // Under easy deal the ranks never rise going up a pile, so each card lies on a card of
            // equal or higher rank.
            assertTrue(((Card) pile.elementAt(j - 1)).rank >= ((Card) pile.elementAt(j)).rank);
         }
         assertTrue(((Card) pile.lastElement()).faceUp);
      }
   }

   /** Pile 0 a black 8, pile 1 a red 7, pile 2 a red 8, one card in the stock. */
   static void smallBoard() throws Exception {
      options(false, false, false, false, false, false);
      newGame();
      clearBoard();
      canvas.foundations[0].addElement(card(2, 4, false));
      canvas.tableau[0].addElement(card(0, 7, true));
      canvas.tableau[1].addElement(card(1, 6, true));
      canvas.tableau[2].addElement(card(3, 7, true));
   }

   @Test
   public void runsMoveOntoTheOtherColourOneRankHigher() throws Exception {
      smallBoard();
      Card red7 = (Card) canvas.tableau[1].elementAt(0);
      cursorOn(1);
      select();
      assertTrue(red7.selected);
      // Key 4 moves the cursor left, from pile 1 to pile 0, the black 8.
      press(Canvas.KEY_NUM4);
      select();
      assertEquals(2, canvas.tableau[0].size());
      assertSame(red7, canvas.tableau[0].lastElement());
      assertEquals(0, canvas.tableau[1].size());
      assertFalse(red7.selected);

      // red on red is refused and goes back; the empty pile 1 is skipped
      select();
      press(Canvas.KEY_NUM6);
      // The cursor jumps from pile 0 to pile 2, and after the refused drop it returns to pile 0,
      // where the card stayed.
      assertEquals(2, canvas.curPile);
      select();
      assertSame(red7, canvas.tableau[0].lastElement());
      assertEquals(1, canvas.tableau[2].size());
      assertEquals(0, canvas.curPile);
      assertFalse(red7.selected);
   }

   @Test
   public void onlyAKingGoesOnAnEmptyPile() throws Exception {
      smallBoard();
      Card king = card(1, 12, true);
      canvas.tableau[3].addElement(king);
      cursorOn(3);
      select();
      press(Canvas.KEY_NUM6);
      // Unlike the held red 7, the cursor holding a king stops on the empty pile 4, the nearest
      // pile to the right.
      assertEquals(4, canvas.curPile);
      select();
      assertSame(king, canvas.tableau[4].elementAt(0));
      assertEquals(0, canvas.tableau[3].size());
   }

   @Test
   public void anAceGoesStraightToItsFoundation() throws Exception {
      smallBoard();
      Card hidden = card(0, 9, false);
      Card ace = card(2, 0, true);
      canvas.tableau[3].addElement(hidden);
      canvas.tableau[3].addElement(ace);
      cursorOn(3);
      select();
      // One select on the ace of suit 2 sends it straight to foundations[4], that is 2 + 2, and
      // nothing stays held.
      assertSame(ace, canvas.foundations[4].lastElement());
      assertEquals(0, canvas.selection.size());
      frame();
      // The face-down card under the ace turns up only on the following frame, not during the
      // select.
      assertTrue(hidden.faceUp);
   }

   @Test
   public void aDoubleTapSendsACardToItsFoundation() throws Exception {
      smallBoard();
      canvas.foundations[3].addElement(card(1, 0, true));
      canvas.foundations[3].addElement(card(1, 1, true));
      Card three = card(1, 2, true);
      canvas.tableau[3].addElement(three);
      cursorOn(3);
      // select clears lastTapTime, so this press counts as a first tap. The plain press after it
      // is the second tap, which moves the 3 of suit 1 onto the ace and 2 in foundations[3].
      select();
      press(Canvas.KEY_NUM5);
      assertSame(three, canvas.foundations[3].lastElement());
      assertEquals(0, canvas.tableau[3].size());
      assertEquals(0, canvas.selection.size());
   }

   /** Deals the whole stock with select on the top row. */
   static void dealAll() {
      // Key 1 moves the cursor to the top row, and region 0 is the stock. Eight selects empty even
      // a full 24-card stock drawn three at a time, since 24 / 3 = 8.
      press(Canvas.KEY_NUM1);
      assertFalse(canvas.onTableau);
      assertEquals(0, canvas.curRegion);
      for (int i = 0; i < 8; i++) {
         select();
      }
   }

   @Test
   public void drawThreeDealsThreeAndOnePassDoesNotTurnOver() throws Exception {
      options(false, true, true, false, false, false);
      newGame();
      press(Canvas.KEY_NUM1);
      select();
      assertEquals(3, canvas.foundations[1].size());
      assertTrue(((Card) canvas.foundations[1].elementAt(0)).faceUp);
      assertEquals(21, canvas.foundations[0].size());
      // The 100 ms sleep between frames must show up as at least 100 ms more play time.
      long time = canvas.playTimeMs;
      Thread.sleep(100);
      frame();
      frame();
      assertTrue(canvas.playTimeMs >= time + 100);
      dealAll();
      assertEquals(0, canvas.foundations[0].size());
      // With one pass, a select on the empty stock leaves it empty, and all 24 cards stay in the
      // waste.
      select();
      assertEquals(0, canvas.foundations[0].size());
      assertEquals(24, canvas.foundations[1].size());
   }

   @Test
   public void threePassesTurnTheWasteOverTwice() throws Exception {
      options(false, false, false, true, false, false);
      newGame();
      press(Canvas.KEY_NUM1);
      for (int pass = 0; pass < 3; pass++) {
         // Drawing one at a time, each pass takes 24 selects. The select on the empty stock after
         // passes one and two turns the waste back over face down, while after the third pass the
         // stock stays empty.
         for (int i = 0; i < 24; i++) {
            select();
         }
         assertEquals(0, canvas.foundations[0].size());
         select();
         assertEquals(pass < 2 ? 24 : 0, canvas.foundations[0].size());
         if (pass < 2) {
            assertFalse(((Card) canvas.foundations[0].lastElement()).faceUp);
         }
      }
   }

   @Test
   public void collectingTheLastCardsWinsAndEntersTheScore() throws Exception {
      options(false, false, false, false, false, false);
      newGame();
      clearBoard();
      // Each suit s gets ace to queen on foundations[2 + s] and its king on pile s, so the four
      // kings are the only cards left to collect.
      for (int s = 0; s < 4; s++) {
         for (int r = 0; r < 12; r++) {
            canvas.foundations[2 + s].addElement(card(s, r, true));
         }
         canvas.tableau[s].addElement(card(s, 12, true));
      }
      // The score table is emptied so the win becomes its first entry.
      data.scoreCount = 0;
      cursorOn(0);
      press(Canvas.KEY_NUM0);
      assertTrue(canvas.collecting);
      // The king of suit 0 is already on its foundation but is still flying there, so isMoving
      // must be true.
      Card king = (Card) canvas.foundations[2].lastElement();
      assertEquals(12, king.rank);
      assertTrue(king.isMoving());
      // The loop is capped at 20 frames, so a collect that never ends fails on the asserts below
      // instead of hanging the test.
      for (int i = 0; i < 20 && !SolitaireCanvas.restartRequested; i++) {
         frame();
      }
      assertFalse(king.isMoving());
      assertTrue(SolitaireCanvas.restartRequested);
      // The thread is started again so the restart request can carry the game on to the info
      // screen.
      canvas.startThread();
      waitState(SolitaireCanvas.STATE_INFO);
      assertEquals(1, data.scoreCount);
      assertEquals(6000, data.scoreValues[0]);

      // the won game is not offered again
      canvas.handleCommand(canvas.backCommand, canvas.currentDisplayable);
      waitState(SolitaireCanvas.STATE_MENU);
      assertSame(data.getString(31), canvas.resumeLabel);
   }

   @Test
   public void undoBringsBackTheBoardBeforeTheLastMove() throws Exception {
      smallBoard();
      cursorOn(1);
      select();
      press(Canvas.KEY_NUM4);
      select();
      assertEquals(2, canvas.tableau[0].size());
      // After a move, the side menu offers four items, and the item first highlighted undoes the
      // move: both piles and the cursor go back to where they were.
      press(RIGHT_ARROW);
      assertTrue(canvas.sideMenuOpen);
      assertEquals(4, canvas.sideMenuItems.size());
      press(Canvas.KEY_NUM5);
      assertFalse(canvas.sideMenuOpen);
      assertEquals(1, canvas.tableau[0].size());
      assertEquals(1, canvas.tableau[1].size());
      assertEquals(1, canvas.curPile);
   }

   @Test
   public void theChosenCardBackIsKept() throws Exception {
      smallBoard();
      press(RIGHT_ARROW);
      // With no move made the side menu has three items, and a select on the first highlighted
      // item starts the choice of card back.
      assertEquals(3, canvas.sideMenuItems.size());
      press(Canvas.KEY_NUM5);
      assertTrue(canvas.choosingBack);
      // Key 6 moves to the next back, wrapping at slotCount. The choice is stored as setting "bs",
      // written as a decimal string.
      int next = (canvas.menuSel + 1) % canvas.slotCount;
      press(Canvas.KEY_NUM6);
      press(Canvas.KEY_NUM5);
      assertFalse(canvas.choosingBack);
      assertEquals(next, Card.backStyle);
      assertEquals("" + next, data.readSetting("bs"));
   }
}
