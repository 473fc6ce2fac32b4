import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode and drives its
 * canvas the way the game is driven: keys, frames and commands.
 */
public class Harness {
   static GameData data;

   static SolitaireCanvas canvas;

   static Graphics screen;

   /** The options as the start left them */
   static boolean[] startOptions;

   /**
    * Starts the MIDlet on the first call, waits for the load and enters the
    * main menu with a key.
    */
   static synchronized SolitaireCanvas start() throws Exception {
      // The MIDlet is started once for all tests. Tests share its canvas and state, so each test
      // sets up the board it needs.
      if (canvas == null) {
         // With the system class loader, the MIDlet's GameData is the class the tests see, so the
         // cast below holds and the statics are shared.
         Headless.main(new String[] { "--usesystemclassloader", "GameData" });
         data = (GameData) MIDletBridge.getCurrentMIDlet();
         canvas = data.canvas;
         // Cloned so that options toggled by later tests do not change these values.
         startOptions = (boolean[]) canvas.getOptions().clone();
         waitFor("load", () -> canvas.loaded);
         canvas.keyPressed(Canvas.KEY_NUM5);
         canvas.keyReleased(Canvas.KEY_NUM5);
         settle();
         screen = Image.createImage(176, 176).getGraphics();
      }
      return canvas;
   }

   /**
    * Deals a new game from the main menu, shows it and stops the game thread.
    */
   static SolitaireCanvas newGame() throws Exception {
      start();
      canvas.enterState(SolitaireCanvas.STATE_MENU);
      settle();
      canvas.startNewGame();
      canvas.hasSave = true;
      canvas.enterState(SolitaireCanvas.STATE_GAME);
      settle();
      // With the thread stopped, only frame() advances the game, one frame per call.
      stopGameThread();
      return canvas;
   }

   /** Stops the game thread so that the test runs the frames. */
   static void stopGameThread() throws InterruptedException {
      // The reference is taken before stopThreads, which can clear the field, so that the join
      // still has a thread.
      Thread t = canvas.gameThread;
      canvas.stopThreads();
      if (t != null) {
         t.join();
      }
   }

   /** One frame: game logic, then the board is painted. */
   static void frame() {
      // Each frame counts as 83 ms of game time.
      canvas.updateGame(83);
      canvas.paintBoard(screen);
   }

   /** Presses a key for one frame. */
   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
      frame();
      // The key is released after the frame, so updateGame sees it held.
      canvas.keyReleased(keyCode);
   }

   /** Presses select as a single tap, not as the second of a double tap. */
   static void select() {
      // -1 puts the last tap far back, out of reach of the double tap time.
      canvas.lastTapTime = -1L;
      press(Canvas.KEY_NUM5);
   }

   /** Empties the board: piles, stock, waste and foundations. */
   static void clearBoard() {
      for (int i = 0; i < 7; i++) {
         canvas.tableau[i].removeAllElements();
      }
      // Index 0 is the stock, 1 the waste and 2 to 5 the suit foundations.
      for (int i = 0; i < 6; i++) {
         canvas.foundations[i].removeAllElements();
      }
      canvas.selection.removeAllElements();
      // This keeps undo from bringing back the board that was just cleared.
      canvas.clearSnapshot();
   }

   /** A card of the game's images: suits 0 and 2 black, 1 and 3 red. */
   static Card card(int suit, int rank, boolean faceUp) {
      return new Card(suit * 13 + rank, canvas.cardWidth, canvas.cardHeight,
            faceUp, canvas.cardBack, canvas.cardFace);
   }

   /** Puts the cursor on the top card of a pile. */
   static void cursorOn(int pile) {
      canvas.onTableau = true;
      canvas.curPile = pile;
      // An empty pile puts the cursor at 0.
      canvas.curCard = Math.max(0, canvas.tableau[pile].size() - 1);
      frame();
   }

   interface Condition {
      boolean holds();
   }

   /** Waits up to 10 s for a condition that another thread makes true. */
   static void waitFor(String what, Condition c) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Waits for the canvas to enter a state. */
   static void waitState(int state) throws InterruptedException {
      waitFor("state " + state, () -> canvas.getState() == state);
      settle();
   }

   /** Waits until the display has shown what the game last asked for. */
   static void settle() throws InterruptedException {
      boolean[] done = { false };
      // callSerially runs after the display's pending work. The array lets the lambda set the
      // flag.
      Display.getDisplay(data).callSerially(() -> done[0] = true);
      waitFor("display", () -> done[0]);
   }
}
