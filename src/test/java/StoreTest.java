/*
 * Tests that a saved game, the options and the high scores survive a simulated restart. Each test
 * writes through the game, then restartStore clears what GameData holds in memory and rereads the
 * record store, so the assertions see only what was stored. board() turns the piles and cursor
 * into a string so a layout can be compared after resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Saving and resuming, the options and the high scores, kept in the record
 * store across starts.
 */
public class StoreTest extends Harness {
   /** Drops what GameData holds in memory and reads the record store again. */
   static void restartStore() {
      data.settings = new Hashtable();
      data.slots = new byte[GameData.SLOT_COUNT][];
      data.scoreCount = 0;
      data.readStore();
   }

   /**
    * Writes one token per card, with + for face up and - for face down, and a bar after each pile.
    * It ends with the cursor pile, so equal strings mean the same layout and cursor.
    */
   static String board() {
      StringBuffer b = new StringBuffer();
      Vector[][] all = { canvas.tableau, canvas.foundations };
      for (int k = 0; k < all.length; k++) {
         for (int i = 0; i < all[k].length; i++) {
            for (int j = 0; j < all[k][i].size(); j++) {
               Card c = (Card) all[k][i].elementAt(j);
               b.append(c.cardId + c.rank).append(c.faceUp ? '+' : '-');
            }
            b.append('|');
         }
      }
      return b.append(canvas.curPile).append(canvas.onTableau).toString();
   }

   @Test
   public void theMenuSavesTheGameAndAStartOffersToContinueIt() throws Exception {
      newGame();
      press(Canvas.KEY_NUM1);
      select();
      press(PlayTest.RIGHT_ARROW);
      press(Canvas.KEY_NUM8);
      press(Canvas.KEY_NUM5);
      assertEquals(SolitaireCanvas.STATE_GAME_MENU, canvas.getState());
      String saved = board();

      restartStore();
      // Clearing the save flags and the tableau makes the menu look for the save in the store, and
      // makes the resumed board come only from that save.
      canvas.hasSave = false;
      canvas.saveChecked = false;
      canvas.resetTableau();
      canvas.enterState(SolitaireCanvas.STATE_MENU);
      settle();
      assertSame(data.getString(13), canvas.resumeLabel);
      MenuTest.choose(canvas.resumeLabel);
      waitState(SolitaireCanvas.STATE_GAME);
      stopGameThread();
      assertEquals(saved, board());
   }

   @Test
   public void optionsComeBackAfterAStart() throws Exception {
      start();
      int hard = canvas.deckStart + 5;
      canvas.toggleOption(hard, true);
      canvas.saveOptions();
      restartStore();
      canvas.toggleOption(hard, false);
      canvas.loadOptions();
      assertEquals(true, canvas.isOptionOn(hard));
      canvas.toggleOption(hard, false);
   }

   @Test
   public void theTableKeepsTheFiveBestScoresBestFirst() throws Exception {
      start();
      data.scoreCount = 0;
      int[] scores = { 5000, 7000, 6000, 4000, 3000 };
      for (int i = 0; i < scores.length; i++) {
         assertEquals(SolitaireCanvas.STATE_INFO, data.addHighScore(scores[i]));
      }
      // The table is full and 3000 ties the lowest, so it is not added; 8000 then pushes the old
      // 3000 out.
      assertEquals(SolitaireCanvas.STATE_MENU, data.addHighScore(3000));
      assertEquals(SolitaireCanvas.STATE_INFO, data.addHighScore(8000));
      restartStore();
      int[] best = { 8000, 7000, 6000, 5000, 4000 };
      assertEquals(best.length, data.scoreCount);
      for (int i = 0; i < best.length; i++) {
         assertEquals(best[i], data.scoreValues[i]);
         assertNotNull(data.scoreDates[i]);
      }
   }
}
