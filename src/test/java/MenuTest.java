/*
 * Drives the one canvas that Harness.start creates through menu selections, command actions and
 * show and hide notices, then waits for the state each action should reach before checking what is
 * shown. Tests share that canvas, so each one first puts it into a known state with start,
 * menuWithoutGame or newGame instead of relying on what an earlier test left. Menu entries are
 * picked by label and passed to commandAction the way the List's own select command would be.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The start, the main menu and its forms, the options, pausing and sounds.
 */
public class MenuTest extends Harness {
   /** Selects a main menu entry the way the List reports it. */
   static void choose(String label) {
      // Labels are compared with ==, so the label passed must be the very String object the menu
      // was built with, as the canvas's label fields are; an equal but separate string falls
      // through to the AssertionError.
      List menu = canvas.mainMenu;
      for (int i = 0; i < menu.size(); i++) {
         if (menu.getString(i) == label) {
            menu.setSelectedIndex(i, true);
            canvas.commandAction(List.SELECT_COMMAND, menu);
            return;
         }
      }
      throw new AssertionError("no entry " + label);
   }

   /** Shows the main menu with no game to resume. */
   static void menuWithoutGame() throws Exception {
      start();
      // The slots and both cached save flags are reset together, so no game saved by an earlier
      // test makes the menu offer a resume.
      canvas.clearSaves();
      canvas.hasSave = false;
      canvas.saveChecked = false;
      canvas.enterState(SolitaireCanvas.STATE_MENU);
      settle();
   }

   @Test
   public void startLoadsEverythingAndLabelsTheMenu() throws Exception {
      start();
      assertTrue(canvas.loaded);
      assertEquals(100, canvas.loadProgress);
      assertNotNull(canvas.selectorImage);
      // The loading screen that startApp shows takes string 0 as its title.
      assertEquals(data.getString(0), ((Form) data.display).getTitle());
      // the default options: music on, sound off, draw three on, easy deal off
      assertTrue(startOptions[0]);
      assertFalse(startOptions[1]);
      // deckStart is the first game option: easy deal sits there and draw three just after it, the
      // same order PlayTest.options assumes.
      assertTrue(startOptions[canvas.deckStart + 1]);
      assertFalse(startOptions[canvas.deckStart]);
      // Each of these ids must have a line in strings.txt, since getString returns whatever the
      // Hashtable holds for a missing id, which is null.
      int[] ids = { 0, 1, 2, 3, 4, 9, 10, 12, 13, 19, 21, 31, 35, 40, 41, 42, 200,
            201, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213 };
      for (int i = 0; i < ids.length; i++) {
         assertNotNull("string " + ids[i], data.getString(ids[i]));
      }
   }

   @Test
   public void menuWithoutAGameOffersStartAndNoNewGame() throws Exception {
      menuWithoutGame();
      List menu = canvas.mainMenu;
      assertSame(menu, canvas.currentDisplayable);
      // With no game the menu holds exactly these six entries, in this order, and the first one,
      // string 31, is the label the resume entry carries.
      int[] ids = { 31, 2, 19, 1, 10, 9 };
      assertEquals(ids.length, menu.size());
      for (int i = 0; i < ids.length; i++) {
         assertSame(data.getString(ids[i]), menu.getString(i));
      }
      choose(canvas.resumeLabel);
      waitState(SolitaireCanvas.STATE_GAME);
      stopGameThread();
      // A fresh default deal gives the last pile a single card, so a size of 1 shows that choosing
      // the entry dealt a new game.
      assertEquals(1, canvas.tableau[6].size());
   }

   @Test
   public void newGameAsksFirstAndNoGoesBack() throws Exception {
      newGame();
      canvas.enterState(SolitaireCanvas.STATE_GAME_MENU);
      settle();
      // In the in-game menu the first two entries are strings 0 and 40.
      assertSame(data.getString(0), canvas.mainMenu.getString(0));
      assertSame(data.getString(40), canvas.mainMenu.getString(1));
      // The extra card marks the board: if No keeps the game, pile 6 still holds two cards, while
      // a new deal leaves it with one.
      canvas.tableau[6].addElement(card(0, 0, true));
      choose(canvas.newGameLabel);
      assertSame(canvas.confirmForm, canvas.currentDisplayable);
      canvas.commandAction(canvas.noCommand, canvas.confirmForm);
      waitState(SolitaireCanvas.STATE_MENU);
      assertEquals(2, canvas.tableau[6].size());
      choose(canvas.newGameLabel);
      canvas.commandAction(canvas.yesCommand, canvas.confirmForm);
      waitState(SolitaireCanvas.STATE_GAME);
      stopGameThread();
      assertEquals(1, canvas.tableau[6].size());
   }

   @Test
   public void theMenusBackCommandReturnsToTheRunningGame() throws Exception {
      newGame();
      canvas.enterState(SolitaireCanvas.STATE_GAME_MENU);
      settle();
      // On the in-game menu, exitCommand returns to the running game, and the canvas itself must
      // be the displayed screen again.
      canvas.commandAction(canvas.exitCommand, canvas.mainMenu);
      waitState(SolitaireCanvas.STATE_GAME);
      stopGameThread();
      assertSame(canvas, canvas.currentDisplayable);
   }

   @Test
   public void helpAndAboutShowTheirTextAndGoBack() throws Exception {
      menuWithoutGame();
      choose(canvas.helpLabel);
      waitState(SolitaireCanvas.STATE_HELP);
      assertSame(canvas.helpForm, canvas.currentDisplayable);
      // The help form's first item carries string 200 as its text.
      assertEquals(data.getString(200), ((StringItem) canvas.helpForm.get(0)).getText());
      canvas.commandAction(canvas.backCommand, canvas.helpForm);
      waitState(SolitaireCanvas.STATE_MENU);
      choose(canvas.aboutLabel);
      waitState(SolitaireCanvas.STATE_ABOUT);
      assertTrue(((StringItem) canvas.aboutForm.get(0)).getText().startsWith(data.getString(42)));
   }

   @Test
   public void optionsSwitchOffTheirGroupAndShowIt() throws Exception {
      menuWithoutGame();
      choose(canvas.optionsLabel);
      waitState(SolitaireCanvas.STATE_OPTIONS);
      List list = canvas.optionsList;
      // The options list has eight rows, and the pass counts sit at deckStart + 2 and deckStart +
      // 3.
      assertEquals(8, list.size());
      int onePass = canvas.deckStart + 2, threePasses = canvas.deckStart + 3;
      for (int row : new int[] { onePass, threePasses }) {
         list.setSelectedIndex(row, true);
         // Select is sent only when a row is off, because selecting toggles it. Turning three
         // passes on must then turn one pass off, since the pass counts act as a group.
         if (!canvas.isOptionOn(row)) {
            canvas.commandAction(List.SELECT_COMMAND, list);
         }
      }
      assertTrue(canvas.isOptionOn(threePasses));
      assertFalse(canvas.isOptionOn(onePass));
      // Icon 6 marks a row that is on and icon 5 a row that is off.
      assertSame(canvas.menuIcons[6], list.getImage(threePasses));
      assertSame(canvas.menuIcons[5], list.getImage(onePass));
      // Selecting the chosen pass row once more switches it off, so the group can end up with no
      // row on.
      canvas.commandAction(List.SELECT_COMMAND, list);
      assertFalse(canvas.isOptionOn(threePasses));
   }

   @Test
   public void hidingTheGameReturnsToTheMenu() throws Exception {
      newGame();
      // startThread gives hideNotify a running thread to stop. After showNotify the in-game menu
      // appears, and slot 6 must then hold data.
      canvas.startThread();
      canvas.hideNotify();
      assertNull(canvas.gameThread);
      canvas.showNotify();
      waitState(SolitaireCanvas.STATE_GAME_MENU);
      assertSame(canvas.mainMenu, canvas.currentDisplayable);
      assertNotNull(data.loadSlot(6));
   }

   @Test
   public void hidingTheLoadLetsItFinish() throws Exception {
      menuWithoutGame();
      // loaded is cleared so that entering STATE_LOAD runs the load again. Waiting for the splash
      // image makes sure the hide comes in the middle of the load, which must still finish while
      // the canvas is hidden.
      canvas.loaded = false;
      canvas.enterState(SolitaireCanvas.STATE_LOAD);
      settle();
      waitFor("splash", () -> canvas.splashImage != null);
      canvas.hideNotify();
      waitFor("load", () -> canvas.loaded);
      canvas.showNotify();
      canvas.keyPressed(Canvas.KEY_NUM5);
      canvas.keyReleased(Canvas.KEY_NUM5);
      waitState(SolitaireCanvas.STATE_MENU);
   }

   /** The player slot of a sound, or -1 */
   static int slot(int id) {
      // Searches only the first playerCount entries of playerIds, so a released sound is no longer
      // found.
      for (int i = 0; i < canvas.playerCount; i++) {
         if (canvas.playerIds[i] == id) {
            return i;
         }
      }
      return -1;
   }

   @Test
   public void soundsArePreparedWithinTheLimitAndReleasedAtTheEnd() throws Exception {
      start();
      // preparePlayer returns the slot it filled for sound 160. After music is turned on, sounds
      // are stopped and 161 is played, the player of 160 must be gone and only one player may
      // remain prepared.
      int first = canvas.preparePlayer(160);
      assertNotNull(canvas.players[first]);
      canvas.toggleOption(0, true);
      canvas.stopSounds(0);
      canvas.playSound(1, 161, 1, false);
      int second = slot(161);
      assertNotNull(canvas.players[second]);
      assertNull(canvas.players[first]);
      assertEquals(1, canvas.preparedCount);
      // The end-of-media event must free the slot of 161, so the search returns -1.
      canvas.playerUpdate(canvas.players[second], PlayerListener.END_OF_MEDIA, null);
      assertEquals(-1, slot(161));
   }
}
