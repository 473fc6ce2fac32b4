import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SolitaireCanvas extends GameCanvas implements PlayerListener,
      Runnable, CommandListener {
   // Application states
   static final int STATE_MENU = 1;

   static final int STATE_GAME = 2;

   static final int STATE_INFO = 3;

   static final int STATE_HELP = 4;

   static final int STATE_ABOUT = 5;

   static final int STATE_OPTIONS = 6;

   static final int STATE_LOAD = 7;

   static final int STATE_GAME_MENU = 8;

   static final int STATE_SPLASH = 9;

   // Text anchor: centered on the given x position
   static final int TEXT_CENTER = 1;

   public GameData gameData;

   private Graphics screenGraphics;

   public int[] cachedXs;

   public int[] cachedYs;

   public int viewWidth;

   public int viewHeight;

   public int viewX;

   public int viewY;

   public boolean running = true;

   private final static int[] bitMasks = { 0x0001, 0x0002, 0x0004, 0x0008,
         0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800,
         0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000,
         0x100000, 0x200000, 0x400000, 0x800000, 0x1000000 };

   protected Thread gameThread;

   private int frameDelay;

   public static boolean restartRequested;

   public static boolean pendingLoad;

   public byte[] dataBlob;

   Thread introThread;

   public Image splashImage;

   public Image progressBar;

   public Image cursorImage;

   public int loadProgress;

   boolean loaded;

   int state = STATE_LOAD;

   int nextState = STATE_LOAD;

   boolean hasSave;

   protected int barColor;

   protected int barX;

   protected int barY;

   protected int barWidth;

   protected int barHeight;

   protected int backgroundColor;

   int buttonX;

   int buttonY;

   int margin;

   int buttonHeight;

   boolean blinkOn;

   private int[] keyCodes = { KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3,
         KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9,
         KEY_STAR, KEY_POUND, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48,
         35 };

   // additional masks for the first twelve key codes
   private int[] extraKeyMasks = { 0x00800000, 0x00050000, 0x00040000,
         0x00060000, 0x00010000, 0x00100000, 0x00020000, 0x00090000,
         0x00080000, 0x000A0000, 0x00400000, 0x01000000 };

   // Commands
   public Command hintCommand;

   public Command cancelCommand;

   protected int musicIndex = -1;

   protected int sfxIndex = -1;

   protected int helpIndex = -1;

   protected int optionsIndex = -1;

   String[] optionNames;

   boolean[] optionValues;

   private Vector queue = new Vector();

   long elapsedMs;

   long lastFrameTime;

   boolean onScreen;

   Displayable currentDisplayable;

   protected long keysDown;

   protected long keysPressed;

   int pausedState;

   static final String[] mediaExtensions = { "mid", "wav", "amr", "mmf", "spf",
         "mp3", };

   static final String[] mimeTypes = { "audio/midi", "audio/x-wav",
         "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };

   Player[] players;

   InputStream[] playerStreams;

   int[] playerMime;

   short[] playerIds;

   short[] playCounts;

   boolean[] playerActive;

   int playerCapacity;

   int playerCount;

   public int maxVoices;

   public int preparedCount;

   public int cacheLimit;

   public int cachedBytes;

   boolean releaseByDeallocate;

   boolean soundBusy;

   // Menu labels
   String resumeLabel;

   String newGameLabel;

   String titleText;

   String helpLabel;

   String aboutLabel;

   String statsLabel;

   String optionsLabel;

   String exitLabel;

   public Command backCommand;

   public Command yesCommand;

   public Command noCommand;

   public Command menuCommand;

   public Command exitCommand;

   Form aboutForm;

   Form helpForm;

   Form confirmForm;

   List optionsList;

   public List mainMenu;

   Image[] menuIcons;

   protected Thread actionThread;

   protected int pendingState;

   public void attachData(GameData data) {
      this.gameData = data;
      setFullScreenMode(true);
      setViewport(0, 0, getWidth(), getHeight());
      screenGraphics = getGraphics();
   }

   /**
    * Repaints the screen and flushes the off-screen buffer
    */
   public void refresh() {
      try {
         paintBoard(screenGraphics);
         flushGraphics();
      } catch (Exception e) {
         screenGraphics = getGraphics();
      }
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
   }

   /**
    * Set the view port
    * 
    * @param x
    *           X position
    * @param y
    *           Y position
    * @param width
    *           width of the view port
    * @param height
    *           height of the view port
    */
   public void setViewport(int x, int y, int width, int height) {
      viewX = x;
      viewY = y;
      // The cached coordinates are dropped only when the size changes, not on a move.
      if (width != viewWidth || height != viewHeight) {
         cachedYs = null;
         cachedXs = null;
      }
      viewWidth = width;
      viewHeight = height;
   }

   /**
    * Get game screen width
    */
   public int getWidth() {
      return super.getWidth();
   }

   /**
    * Get game screen height
    */
   public int getHeight() {
      // The height is fixed at 176 whatever the device reports, and all layout is based on it.
      return 176;
   }

   /**
    * Called when the user changes an option
    * 
    * @param index
    *           of the option
    * @param on
    *           new state of the option
    */
   public void onOptionToggled(int index, boolean on) {
   }

   /**
    * Initialize loading process
    * 
    * @param data
    *           the application data
    */
   public void initLoading(GameData data) throws IOException {
      attachData(data);
      dataBlob = GameData.loadResource(5);

      barColor = 0xFFFFFF;
      backgroundColor = 0x000000;
      // progress bar
      margin = 10;
      barX = getWidth() / 3;
      barY = getHeight() - 20;
      barWidth = getWidth() / 3;
      barHeight = 6;
      // the cursor
      buttonHeight = 7;
      buttonX = getWidth() - margin;
      buttonY = getHeight() - buttonHeight;
      keyCodes[14] = -4;
      keyCodes[15] = -1;
      keyCodes[16] = -61;
      keyCodes[17] = -62;
      keyCodes[18] = -59;
      keyCodes[19] = -60;
      keyCodes[20] = -26;

      initOptions();
   }

   /**
    * Initializes the option flags.
    * 
    * @return The number of flags
    */
   int initOptions() {
      int index = 0;
      musicIndex = index++;
      sfxIndex = index++; // custom options
      index += optionNames == null ? 0 : optionNames.length;
      optionValues = new boolean[index];
      return index;
   }

   /**
    * Returns the current option flags
    */
   public boolean[] getOptions() {
      return optionValues;
   }

   /**
    * Loads the user options from the persistent store
    */
   void loadOptions() {
      String flags = gameData.readSetting("cfg");
      if (flags == null) { // Default options
         flags = "1111";
      }
      // Allow for the number of option changes
      for (int i = 0; i < Math.min(flags.length(), optionValues.length); i++) {
         optionValues[i] = flags.charAt(i) == '1';
      }
      applyOptions(optionValues);
   }

   /**
    * Saves the current options.
    */
   void saveOptions() {
      String flags = "";
      for (int i = 0; i < optionValues.length; i++) {
         flags += optionValues[i] ? '1' : '0';
      }
      gameData.saveSetting("cfg", flags, true);
   }

   /**
    * This method is used to add user options/settings to the options menu.
    * 
    * @return The first index of the custom option flags.
    */
   public int setOptionNames(String[] names) {
      optionNames = names;

      // Reinitialize option flags
      boolean[] oldFlags = optionValues;
      int count = initOptions();
      // Old flags copy over index by index, so setting names must only add slots after the
      // built-in ones.
      for (int i = 0; i < oldFlags.length; i++) {
         optionValues[i] = oldFlags[i];
      }
      applyOptions(optionValues);
      // Returns the index of the first custom option. With 2 built-ins and 6 names it is 2.
      return count - names.length;
   }

   /**
    * Applies option changes to the application state.
    */
   public void applyOptions(boolean[] options) {
      // Options apply from last to first, so the built-in ones settle last.
      for (int i = options.length - 1; i >= 0; i--) {
         toggleOption(i, options[i]);
      }
   }

   /**
    * Changes the value of a user option/setting.
    * 
    * @param optionIndex
    *           The option setting to change
    * @param on
    *           Whether the option is on or off
    */
   public void setOption(int optionIndex, boolean on) {
      optionValues[optionIndex] = on;
      // Handle predefined options
      if (optionIndex == musicIndex) {
         gameData.musicOn = on;
         if (on && sfxIndex != -1 && gameData.sfxOn) {
            toggleOption(sfxIndex, false);
         }
         if (!on) {
            stopSounds(1);
         }
      } else if (optionIndex == sfxIndex) {
         gameData.sfxOn = on;
         if (on && musicIndex != -1 && gameData.musicOn) {
            toggleOption(musicIndex, false);
         }
         if (!on) {
            stopSounds(0);
         }

      } else if (optionIndex == helpIndex) {
         gameData.helpOn = on;

      } else if (optionIndex == optionsIndex) {
         gameData.optionsOn = on;
         onOptionToggled(0, on);

      }
   }

   /**
    * Gets the state of an user option/setting.
    * 
    * @param optionIndex
    *           The option setting to query
    * @return Whether the option is on or off
    */
   public boolean isOptionOn(int optionIndex) {
      return optionValues[optionIndex];
   }

   /**
    * Create and return an image, either from an image file or from the
    * resource data.
    * 
    * @param aResourceID
    *           number identifying the resource
    * @return a new Image object
    */
   public Image loadImage(int aResourceID) throws IOException {
      try {
         // Resources load first from "/_" plus the uppercase hex id plus ".png", and otherwise
         // from packed data. Id 0x1A reads "/_1A.png".
         return Image.createImage("/_"
               + Integer.toHexString(aResourceID).toUpperCase() + ".png");
      } catch (Exception failed) { // failed loading from image file, fetch
         // data instead
         byte[] ary = GameData.loadResource(aResourceID);
         if (ary != null) {
            return Image.createImage(ary, 0, ary.length);
         }
         throw new IOException();
      }
   }

   /**
    * Set game speed
    * 
    * @param fps
    *           frames per second
    */
   public void setFrameRate(int fps) {
      // fps must not be zero. 12 fps gives an 83 ms frame.
      frameDelay = 1000 / fps;
   }

   /**
    * Thread body for the intro and the game threads
    */
   public void runLoop() {
      Thread t = Thread.currentThread();
      if (t == introThread) {
         if (!loaded) {
            loadSplash();
            try {
               initCardSizes();
               loaded = true;
            } catch (Exception unused) {
            }
            if (cancelCommand != null) {
               addCommand(cancelCommand);
            }
         }
         int time = 0;
         // Stopping the intro just means clearing introThread, and the loop checks identity each
         // tick. After 20 ticks of 250 ms (5 s) it enters the menu.
         while (Thread.currentThread() == introThread) {
            try {
               Thread.sleep(250);
            } catch (Exception ok) {
            }
            blinkOn = !blinkOn;
            // repaint cursor
            refresh();
            if (++time == 20) {
               enterState(STATE_MENU);
               return;
            }
         }
      } else if (t == gameThread) {
         // The lock is shared with paintGame, so the loading images are never dropped while a
         // frame is being painted.
         synchronized (this) {
            // release loading resources
            cursorImage = null;
            progressBar = null;
            System.gc();
         }
         runGameLoop();
      }
   }

   /**
    * Set current loading progress
    * 
    * @param i
    *           a number between 0 and 100
    */
   public void setProgress(int i) {
      loadProgress = i;
      refresh();
   }

   /**
    * Draws the screen of states other than loading.
    */
   public void paintExtra(Graphics graphics) {
   }

   /**
    * Draws the splash screen
    */
   private final void drawSplash(Graphics graphics) {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, getWidth(), getHeight());

      if (splashImage != null) {
         graphics.drawImage(splashImage,
               (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage
                     .getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      }
   }

   /**
    * Draws the loading screen or the screen of the current state
    */
   public synchronized void paintGame(Graphics graphics) {
      graphics.setClip(0, 0, getWidth(), getHeight());
      if (state == STATE_LOAD) {
         if (splashImage != null) {
            drawSplash(graphics);
         }
         if (loaded) {
            if (progressBar != null) {
               graphics.drawImage(progressBar, barX, barY, Graphics.LEFT | Graphics.TOP);
            }
            paintHud(graphics);
         } else if (loadProgress > 0) {
            graphics.setColor(barColor);
            // The bar width is (progress - 1) percent of barWidth, so 100 fills 99%.
            graphics.fillRect(barX, barY, (loadProgress - 1) * barWidth
                  / 100, barHeight);
            graphics.setColor(backgroundColor);
            graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
         }
      } else {
         paintExtra(graphics);
      }
   }

   /**
    * Draw pulsing cursor image
    * 
    * @param graphics
    *           current Graphics object
    */
   public void drawCursor(Graphics graphics) {
      if (blinkOn && hintCommand == null) {
         for (int i = 0; i < 5; i++) {
            graphics.setColor(backgroundColor);
            graphics.drawLine(buttonX + i + 1, buttonY + i + 1, buttonX + 9 - i,
                  buttonY + i + 1);
            graphics.setColor(barColor);
            graphics.drawLine(buttonX + i, buttonY + i, buttonX + 8 - i, buttonY
                  + i);
         }

      } else if (cursorImage != null) {
         graphics.drawImage(cursorImage, buttonX, buttonY, Graphics.LEFT | Graphics.TOP);
      }
   }

   /**
    * Load game intro screens
    */
   public void loadSplash() {
      try {
         splashImage = loadImage(0);
         refresh();
         Thread.sleep(2000);
      } catch (Exception ok) {
      }
      try {
         splashImage = loadImage(2);
         // background behind the progress bar
         progressBar = Image.createImage(barWidth, barHeight);
         Graphics g = progressBar.getGraphics();
         g.setColor(backgroundColor);
         g.fillRect(0, 0, barWidth, barHeight);
         // Offsets put the centred splash at the same place inside the small buffer, so it hides
         // the bar or cursor region.
         g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2
               - barX, (getHeight() - splashImage.getHeight()) / 2 - barY,
               Graphics.LEFT | Graphics.TOP);
         // background behind the cursor
         cursorImage = Image.createImage(margin, buttonHeight);
         Graphics g2 = cursorImage.getGraphics();
         g2.setColor(backgroundColor);
         g2.fillRect(0, 0, margin, buttonHeight);
         g2.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2
               - buttonX, (getHeight() - splashImage.getHeight()) / 2 - buttonY,
               Graphics.LEFT | Graphics.TOP);
         refresh();
      } catch (Exception ok) {
      }
   }

   /**
    * Passes the value of computeScore() to the application data
    * 
    * @return the state to enter next
    */
   public int submitScore() {
      return gameData.addHighScore(computeScore());
   }

   /**
    * Game thread (executed when state is game)
    */
   public void runGameLoop() {
      lastFrameTime = System.currentTimeMillis();
      if (pausedState == STATE_GAME) { // from resume
         pausedState = -1;
         if (!pendingLoad) {
            enterState(STATE_GAME_MENU);
            return;
         }
         pendingLoad = false;
      }
      while (Thread.currentThread() == gameThread) {
         long m = System.currentTimeMillis();
         // The frame time is narrowed to int, so a gap over about 24 days would wrap.
         long frameTime = (int) (m - lastFrameTime);
         lastFrameTime = m;
         elapsedMs += frameTime;
         // The blink toggles every 250 ms of elapsed game time.
         blinkOn = (elapsedMs / 250L & 1L) == 0L;
         if (restartRequested) {
            // On restart, the computed score passes through addHighScore, and the result becomes
            // the next state.
            enterState(submitScore());
            nextState = STATE_MENU;
            return;
         }
         // Process frame
         try {
            updateFrame(frameTime);
         } catch (Exception e) {
            return;
         }
         keysPressed = 0;
         // Refresh canvas
         refresh();
         // Sleep process
         try {
            if (frameDelay > 0) {
               // Sleep for whatever remains of the frame, but at least 5 ms, so other threads get
               // time even on slow frames.
               Thread.sleep(Math.max(5, frameDelay
                     - (System.currentTimeMillis() - m)));
               continue;
            }
            Thread.yield();
         } catch (Exception ok) {
         }
      }
   }

   public int getState() {
      return state;
   }

   /**
    * Shows a displayable
    * 
    * @param displayable
    *           the displayable to show
    */
   public void showDisplay(Displayable displayable) {
      Display display = Display.getDisplay(gameData);
      currentDisplayable = displayable;
      onScreen = displayable == this;
      if (display != null) {
         display.setCurrent(displayable);
      }
   }

   /**
    * Enters a new state
    * 
    * @param aState
    *           state to be entered
    */
   public void changeState(int aState) {
      // nextState keeps the state being left, so back/no returns there. Some branches below
      // overwrite it.
      nextState = state;
      stopThreads(); // stop current thread
      // clear status
      keysPressed = keysDown = 0;
      restartRequested = false;

      switch (aState) {
      case STATE_MENU:
         if (cancelCommand != null) {
            removeCommand(cancelCommand);
            addCommand(hintCommand);
         }
         // fall-through
      case STATE_GAME_MENU:
         splashImage = null; // release memory
         // Build main menu
         buildMainMenu();

         // Display main menu
         showMainMenu();
         break;
      case STATE_GAME:
         // Entering the game loads a save or deals a new one only if no game is in memory.
         if (!hasSave) {
            if (!hasSaveGame()) {
               startNewGame();
            } else {
               onStart();
            }
         }
         nextState = STATE_GAME_MENU;
         showGame();
         hasSave = true;
         startThread();
         break;
      case STATE_INFO:
         showInfo();
         break;
      case STATE_HELP:
         showHelp();
         break;
      case STATE_ABOUT:
         showAbout();
         break;
      case STATE_OPTIONS:
         showOptions();
         break;
      case STATE_SPLASH:
         try {
            splashImage = loadImage(-1);
         } catch (Exception ignore) {
         }
         // state is set early so the refresh draws the splash as the load state.
         state = aState;
         refresh();
         // fall-through
      case STATE_LOAD:
         showDisplay(this);
         introThread = new Thread(this);
         introThread.start();
         break;
      default:
         break;
      }
      state = aState;
   }

   /**
    * Called when a saved game is resumed
    */
   public void onStart() {
   }

   /**
    * Dispatches key events.
    * 
    * @param keys
    *           key mask
    */
   public void dispatchKeys(long keys) {
      handleKeyPress(keys);
   }

   /**
    * Process user input for the current frame
    * 
    * @param keys
    *           key mask
    */
   public void handleKeyPress(long keys) {
      if (state == STATE_LOAD) {
         if (loaded) {
            enterState(STATE_MENU);
         }
      } else if (state == STATE_GAME
            && ((keys & 0x4000L) > 0 || (keys & 0x2000L) > 0)) {
         enterState(STATE_GAME_MENU);
      }
   }

   /**
    * Get the mask of the keys held down
    */
   public long getKeysDown() {
      return keysDown;
   }

   /**
    * Translate key code to key mask
    */
   int mapKeyToMask(int aKeyCode) {
      int mask = 0;
      for (int i = 0; i < keyCodes.length; i++) {
         // A key code may map to several bits. 0 appears in the table, so code 0 sets three bits.
         if (aKeyCode == keyCodes[i]) {
            mask |= bitMasks[i];
         }
      }
      // The first twelve codes also get direction-like high bits, so digit keys steer the cursor.
      for (int i = 0; i < extraKeyMasks.length; i++) {
         if (aKeyCode == keyCodes[i]) {
            mask |= extraKeyMasks[i];
         }
      }
      return mask;
   }

   public void keyPressed(int keyCode) {
      int mask = mapKeyToMask(keyCode);
      keysPressed |= mask;
      keysDown |= mask;
      if (mask != 0) {
         handleKey(mask);
      }
   }

   /**
    * Handles a released key.
    * 
    * @param keyCode
    *           code received by the event
    */
   public void releaseKey(int keyCode) {
      int mask = mapKeyToMask(keyCode);
      keysDown &= ~mask;
      if (mask != 0) {
         onKeyReleased(mask);
      }
   }

   public void keyRepeated(int keyCode) {
   }

   /**
    * Starts the game thread
    */
   void startThread() {
      gameThread = new Thread(this);
      gameThread.setPriority(Thread.MIN_PRIORITY);
      gameThread.start();
   }

   /**
    * Enters the previous state again
    */
   public void enterPreviousState() {
      enterState(nextState);
   }

   /**
    * Stop threads
    */
   public void stopThreads() {
      gameThread = null;
      introThread = null;
   }

   /**
    * Quit application
    */
   public void quit() {
      gameData.destroyApp(true);
   }

   /**
    * Restarts the thread of the state that was active when the canvas was
    * hidden.
    */
   public void showNotify() {
      // On show, only a paused game or intro restarts its thread. Other states need no thread.
      if (pausedState != STATE_LOAD && pausedState != STATE_SPLASH) {
         if (pausedState == STATE_GAME && gameThread == null) {
            startThread();
         }
      } else {
         introThread = new Thread(this);
         introThread.start();
         pausedState = -1;
      }
   }

   /**
    * Stops the threads and remembers the current state
    */
   public void pauseGame() {
      if (onScreen) {
         stopThreads();
         pausedState = state;
         onScreen = false;
      }
   }

   /**
    * Convenience method
    * 
    * @param aStringID
    *           a number identifying the string
    */
   public String getText(int aStringID) {
      return gameData.getString(aStringID);
   }

   /**
    * Ends the running game
    */
   public void requestRestart() {
      hasSave = false;
      restartRequested = true;
   }

   /**
    * Turns the hint and cancel commands into key presses
    * 
    * @param c
    *           command just selected
    * @param d
    *           displayable object attached to the command
    */
   public void onCommand(Command c, Displayable d) {
      if (c == hintCommand || c == cancelCommand) {
         handleKeyPress(0x4000L);
      }
   }

   /**
    * Initializes loading and the sound players.
    */
   public void initSounds(GameData data) throws IOException {
      initLoading(data);
      gameData = data;
      growPlayerArrays(5);
      maxVoices = 1;
      releaseByDeallocate = false;
      cacheLimit = 32000;
   }

   /**
    * Play sound
    * 
    * @param type
    *           sound type
    * @param soundID
    *           sound resource
    * @param loopCount
    *           number of loops
    * @param interrupt
    *           not used
    */
   public void playSound(int type, int soundID, int loopCount,
         boolean interrupt) {
      playSoundVolume(type, soundID, loopCount, interrupt, 100);
   }

   /**
    * Play sound with a configurable volume
    * 
    * @param type
    *           sound type
    * @param soundID
    *           sound resource
    * @param loopCount
    *           number of loops
    * @param force
    *           not used
    * @param volume
    *           sound volume from 0 to 100
    */
   public void playSoundVolume(int type, int soundID, int loopCount,
         boolean force, int volume) {
      // Type 0 is sound effects and types 1 and up are music. Both gates use the options.
      // soundBusy blocks a second sound until the first stops.
      if ((type == 0 && !gameData.sfxOn)
            || (type >= 1 && !gameData.musicOn)) {
         return;
      }
      if (!(gameData.sfxOn || gameData.musicOn)) {
         return;
      }
      if (soundBusy) {
         return;
      }
      try {
         // This always marks the slot active, so playerUpdate releases the player after it ends.
         int index = preparePlayer(soundID);
         playerActive[index] = true;
         players[index].setLoopCount(loopCount);

         try { // some devices may have volume control disabled
            VolumeControl vc = (VolumeControl) players[index]
                  .getControl("VolumeControl");
            vc.setLevel(volume);
         } catch (Exception ok) {
         }

         try {
            players[index].setMediaTime(0);
         } catch (Exception ok) {
         }
         players[index].start();
         playCounts[index]++; // used for prefetch()
         soundBusy = true;
      } catch (Exception failed) {
      }
   }

   /**
    * Stop sounds
    * 
    * @param type
    *           not used, all players are stopped
    */
   public void stopSounds(int type) {
      for (int i = 0; i < playerCount; i++) {
         if (players[i] != null) {
            try {
               players[i].stop();
            } catch (MediaException ok) {
            }
         }
      }
      soundBusy = false;
   }

   /**
    * Stop all sounds
    */
   public void stopAllSound() {
      stopSounds(0);
   }

   /**
    * Player listener event
    * 
    * @param player
    *           sender player
    * @param event
    *           event name
    * @param eventData
    *           event data
    */
   public void playerUpdate(Player player, String event, Object eventData) {
      if (event.equals(PlayerListener.END_OF_MEDIA)
            || event.equals(PlayerListener.STOPPED)
            || event.equals(PlayerListener.DEVICE_UNAVAILABLE)
            || event.equals(PlayerListener.CLOSED)) {
         int index = 0;
         // The player is found by identity so its slot can be freed when playback ends.
         for (; index < playerCount && players[index] != player; index++) {
         }
         if (index < playerCount) { // some players might already have been
            // freed
            if (playerActive[index]) {
               playerActive[index] = false;
               releasePlayer(playerIds[index]);
            }
         }
         soundBusy = false;
      }
   }

   /**
    * Pre-load a player for later use
    * 
    * @param anID
    *           a number identifying the media resource in question
    * @return index number for the player specified
    */
   public int preparePlayer(int anID) throws MediaException, IOException {
      int index = findPlayer(anID);
      if (index == -1) {
         index = allocatePlayer();
         playerIds[index] = (short) anID;
         playCounts[index] = 0;
      }
      // retrieve the stream
      if (playerStreams[index] == null) {
         byte[] ary = GameData.loadResource(anID);
         int type;
         if (ary == null) { // look for a media file
            for (type = 0; type < mediaExtensions.length; type++) {
               ary = GameData.readFile("/_"
                     + Integer.toHexString(anID).toUpperCase() + "."
                     + mediaExtensions[type]);
               if (ary != null) { // specific mime type is known
                  break;
               }
            }
            if (ary == null) {
               throw new IOException();
            }
         } else {
            // Packed resources give their format as a media offset minus 3. The result must index
            // mimeTypes.
            type = gameData.getMediaOffset() - 3;
         }
         cachedBytes += ary.length; // add length
         playerStreams[index] = new ByteArrayInputStream(ary);
         playerMime[index] = type;
      }
      // The stream is rewound for every play so that createPlayer and replays read from byte 0.
      playerStreams[index].reset(); // rewind the stream
      // create the player for the first time
      if (players[index] == null) {
         players[index] = Manager.createPlayer(playerStreams[index],
               mimeTypes[playerMime[index]]);
         players[index].addPlayerListener(this); // get notified if the audio ends
      }
      prefetchPlayer(index);
      return index;
   }

   /**
    * Free a previously prepared player
    * 
    * @param anID
    *           sound resource
    */
   public void releasePlayer(int anID) {
      int index = findPlayer(anID);
      if (index != -1) {
         try {
            closePlayer(index, false);
            if (playerStreams[index] != null) { // give its bytes back to the cache budget
               playerStreams[index].reset();
               cachedBytes -= playerStreams[index].available();
            }
            playerStreams[index] = null;
            playerIds[index] = 0; // clear reference
            // playerCount shrinks only when the last slot is freed. Gaps in the middle are
            // refilled by allocatePlayer.
            if (index == playerCount - 1) { // last entry?
               playerCount--;
            }
         } catch (Exception ok) {
         }
      }
   }

   /**
    * Enlarge the size of the supported number of media players
    * 
    * @param slots
    *           number of slots to allocate
    */
   private void growPlayerArrays(int slots) { // arrays are initially set to
      // null
      Player[] tmpPlayers = players;
      boolean[] tmpActive = playerActive;
      short[] tmpIds = playerIds;
      short[] tmpPlayCounts = playCounts;
      InputStream[] tmpStreams = playerStreams;
      int[] tmpMime = playerMime;
      // recreate arrays with new capacity
      players = new Player[slots];
      playerIds = new short[slots];
      playerActive = new boolean[slots];
      playCounts = new short[slots];
      playerStreams = new InputStream[slots];
      playerMime = new int[slots];
      if (tmpPlayers != null) {
         // copy old entries into the new arrays
         System
               .arraycopy(tmpPlayers, 0, players, 0, playerCount);
         System.arraycopy(tmpActive, 0, playerActive, 0,
               playerCount);
         System.arraycopy(tmpIds, 0, playerIds, 0, playerCount);
         System.arraycopy(tmpPlayCounts, 0, playCounts, 0, playerCount);
         System.arraycopy(tmpStreams, 0, playerStreams, 0, playerCount);
         System.arraycopy(tmpMime, 0, playerMime, 0, playerCount);
      }
      playerCapacity = slots;
   }

   /**
    * Looks for a previously prepared player slot
    * 
    * @param anID
    *           a number identifying the media resource in question
    * @return index number for the player specified
    */
   private int findPlayer(int anID) {
      int index = 0;
      for (; index < playerCount && playerIds[index] != anID; index++) {
      }
      if (index < playerCount) {
         return index;
      }
      return -1;
   }

   /**
    * Allocates a new player slot
    * 
    * @return index number for the newly allocated player
    */
   private int allocatePlayer() {
      int index = 0;
      // first look for a free (zero) slot
      for (; index < playerCount && playerIds[index] > 0; index++) {
      } // reached the end?
      if (index == playerCount) {
         if (playerCount == playerCapacity) {
            growPlayerArrays(playerCapacity + 5);
         }
         playerCount++;
      }
      return index;
   }

   /**
    * Prefetch a player, closing the least used players when the voice or
    * memory limits are reached
    * 
    * @param index
    *           player index to be prefetched
    */
   private void prefetchPlayer(int index) {
      int state = players[index].getState();
      if (state != Player.PREFETCHED && state != Player.STARTED) {
         // This evicts the least-played prepared player until both the voice limit and the byte
         // budget allow another prefetch. With maxVoices 1, only one player stays prepared at a
         // time.
         while (preparedCount >= maxVoices || cachedBytes > cacheLimit) {
            int i = -1, min = Integer.MAX_VALUE;
            for (int j = 0; j < playerCount; j++) {
               if (index != j) {
                  if (players[j] != null) { // skip null players and the
                     // specified index
                     int otherState = players[j].getState();
                     if (otherState == Player.PREFETCHED
                           || otherState == Player.STARTED
                           || cachedBytes > cacheLimit) {
                        if (playCounts[j] < min) {
                           i = j;
                           min = playCounts[j];
                        }
                     }
                  }
               }
            }
            // With no candidate left, the method returns without prefetching. The caller still
            // starts the player.
            if (i == -1) { // found nothing to close
               return;
            }
            closePlayer(i, releaseByDeallocate);
         }
         try {
            players[index].prefetch();
            ++preparedCount;
         } catch (Exception ignore) {
         }
      }
   }

   /**
    * Close a player keeping the internal state coherent
    * 
    * @param index
    *           player index to be closed
    * @param usingDeallocate
    *           stop and deallocate the player instead of closing it
    */
   private void closePlayer(int index, boolean usingDeallocate) {
      int state = players[index].getState();
      if (state == Player.PREFETCHED || state == Player.STARTED) {
         --preparedCount;
      }
      // Over budget, a player is always closed outright, even when deallocate was requested.
      if (cachedBytes > cacheLimit) {
         usingDeallocate = false;
      }
      if (usingDeallocate) {
         try {
            players[index].stop();
            players[index].deallocate();
         } catch (Exception ok) {
         }
      } else {
         players[index].close();
         players[index] = null;
      }
      // drop the cached stream when over the memory limit
      if (cachedBytes > cacheLimit) {
         try {
            playerStreams[index].reset();
            cachedBytes -= playerStreams[index].available();
            playerStreams[index] = null;
         } catch (Exception ignore) {
         }
      }
   }

   /**
    * Initialize menu items
    */
   public void buildMenus(GameData data) throws IOException {
      initSounds(data);
      buildCommands();
      titleText = data.getString(0);
      // build main menu
      helpLabel = data.getString(2);
      optionsLabel = data.getString(19);
      statsLabel = data.getString(1);
      exitLabel = data.getString(9);
      newGameLabel = data.getString(40);
      buildConfirmForm();
      menuIcons = new Image[7];
      for (int i = 0; i < menuIcons.length; i++) {
         menuIcons[i] = loadIconSafe(6 + i);
      }

      buildHelpForm(data.getString(200));
      // build about form
      aboutLabel = data.getString(10);
      aboutForm = new Form(data.getString(10));
      aboutForm
            .append(data.getString(42)
                  + data.getAppProperty("MIDlet-Version")
                  + "\n(2004/12/08 18:23h)");
      aboutForm.setCommandListener(this);
      aboutForm.addCommand(backCommand);
   }

   /**
    * Prebuilds form for confirming the new game option
    */
   public void buildConfirmForm() {
      confirmForm = new Form(gameData.getString(40));
      confirmForm.append(gameData.getString(41));
      confirmForm.addCommand(yesCommand);
      confirmForm.addCommand(noCommand);
      confirmForm.setCommandListener(this);
   }

   /**
    * Build main menu
    */
   public void buildMainMenu() {
      boolean savegame = hasSaveGame();
      mainMenu = new List(gameData.getString(201), List.IMPLICIT);
      resumeLabel = gameData.getString(hasSave ? 0 : savegame ? 13 : 31);
      mainMenu.append(resumeLabel, menuIcons[0]);
      // append new game option if there is a game to resume
      if (savegame || hasSave) {
         mainMenu.append(newGameLabel, menuIcons[0]);
      }

      // add any additional game-specific options
      Vector items = getExtraMenuItems();
      if (items != null) {
         for (int i = 0; i < items.size() / 3; i++) {
            int flags = ((Integer) items.elementAt(i * 3 + 2)).intValue();
            if ((!hasSave && (flags & 0x01) == 0x01)
                  || (hasSave && (flags & 0x02) == 0x02)) {
               mainMenu.append((String) items.elementAt(i * 3),
                     (Image) items.elementAt(i * 3 + 1));
            }
         }
      }
      mainMenu.append(helpLabel, menuIcons[1]);
      mainMenu.append(optionsLabel, menuIcons[2]);
      mainMenu.append(statsLabel, menuIcons[3]);
      mainMenu.append(aboutLabel, menuIcons[1]);
      mainMenu.append(exitLabel, menuIcons[4]);

      mainMenu.setCommandListener(this);
      if (menuCommand != null) {
         mainMenu.addCommand(menuCommand);
      }
      mainMenu.addCommand(exitCommand);
   }

   /**
    * Override this method to add extra menu items to the main menu
    * 
    * @return A vector of items with 3 elements each: menu entry, item icon and
    *         visibility flags (0x01: shown without a running game, 0x02: shown
    *         with a running game), or null for no extra items.
    */
   public Vector getExtraMenuItems() {
      return null;
   }

   Image loadIconSafe(int anID) {
      try {
         return loadImage(anID);
      } catch (Exception ok) {
      }
      return null;
   }

   /**
    * Show current main menu
    */
   public void showMainMenu() {
      showDisplay(mainMenu);
   }

   /**
    * Show the game view
    */
   public void showGame() {
      showDisplay(this);
   }

   /**
    * Display help view
    */
   public void showHelp() {
      showDisplay(helpForm);
   }

   /**
    * Display about view
    */
   public void showAbout() {
      showDisplay(aboutForm);
   }

   /**
    * Show options screen
    */
   public void showOptions() {
      optionsList = new List(gameData.getString(19), List.IMPLICIT);
      if (musicIndex != -1) {
         optionsList.append(gameData.getString(3), null);
      }
      if (sfxIndex != -1) {
         optionsList.append(gameData.getString(4), null);
      }
      if (helpIndex != -1) {
         optionsList.append(gameData.getString(5), null);
      }
      if (optionsIndex != -1) {
         optionsList.append(gameData.getString(6), null);
      }
      // custom options
      if (optionNames != null) {
         for (int i = 0; i < optionNames.length; i++) {
            optionsList.append(optionNames[i], null);
         }
      }
      optionsList.setCommandListener(this);
      optionsList.addCommand(backCommand);
      applyOptions(optionValues);
      showDisplay(optionsList);
   }

   /**
    * Sets the on/off state of a game option and updates its icon.
    * 
    * @param optionIndex
    * @param on
    */
   public void setOptionFlag(int optionIndex, boolean on) {
      setOption(optionIndex, on);
      if (optionsList != null) {
         // List rows are assumed to line up with option indexes. This only holds while all four
         // built-in indexes are set.
         String label = optionsList.getString(optionIndex);
         optionsList
               .set(optionIndex, label, on ? menuIcons[6] : menuIcons[5]);
      }
   }

   /**
    * Bubble up the selected menu option
    * 
    * @param label
    *           label of the menu entry just selected
    */
   public void onMenuAction(String label) {
   }

   /**
    * Handle user selection
    * 
    * @param command
    *           just selected (or a neutral object in the case of a List)
    * @param d
    *           displayable object
    */
   public void handleCommand(Command command, Displayable d) {
      onCommand(command, d);
      if (command == backCommand || command == noCommand) {
         changeStateAsync(nextState);

      } else if (command == yesCommand) {
         if (d == confirmForm) {
            // initiate a new game
            startNewGame();
            hasSave = true;
            changeStateAsync(STATE_GAME);
         } else {
            enterState(STATE_MENU);
         }
      }
      if (d == optionsList && command == List.SELECT_COMMAND) {
         int id = optionsList.getSelectedIndex();
         toggleOption(id, !isOptionOn(id));

      } else if (d == mainMenu) {
         if (command == exitCommand) {
            // Exit with a running game returns to it rather than quitting.
            if (hasSave) {
               changeStateAsync(STATE_GAME);
            } else {
               quit();
            }
            return;
         }
         int selected = mainMenu.getSelectedIndex();
         String label = mainMenu.getString(selected);

         // Labels are matched by reference against the stored strings, so every entry must come
         // from these fields.
         if (label == resumeLabel) {
            changeStateAsync(STATE_GAME);
         } else if (label == newGameLabel) {
            nextState = STATE_MENU;
            showDisplay(confirmForm);
         } else if (label == helpLabel) {
            changeStateAsync(STATE_HELP);
         } else if (label == statsLabel) {
            changeStateAsync(STATE_INFO);
         } else if (label == aboutLabel) {
            changeStateAsync(STATE_ABOUT);
         } else if (label == optionsLabel) {
            changeStateAsync(STATE_OPTIONS);
         } else if (label == exitLabel) {
            quit();
         } else {
            // notify subclasses
            onMenuAction(label);
         }
      }
   }

   /**
    * Changes to a new state in a separate thread
    * 
    * @param state
    *           The new state
    */
   void changeStateAsync(int state) {
      pendingState = state;
      actionThread = new Thread(this);
      actionThread.start();
   }

   /**
    * Changes the state when run by the action thread; otherwise runs the
    * intro or game loop.
    */
   public void run() {
      // One Runnable serves three threads. The action thread changes state and the others run the
      // intro or game loop.
      if (Thread.currentThread() == actionThread) {
         enterState(pendingState);
      } else {
         runLoop();
      }
   }

   public void initFromData(GameData data) throws IOException {
      buildMenus(data);
   }

   /**
    * Show player info screen
    */
   public void showInfo() {
      Form form = new Form(gameData.getString(1));
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < gameData.scoreCount; i++) {
         buf.append(i + 1);
         buf.append(". ");
         buf.append(gameData.scoreDates[i]);
         buf.append(" ");
         buf.append(gameData.scoreValues[i]);
         buf.append("\n");
      }
      Item item = new StringItem(null, buf.toString());
      item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
      form.append(item);
      form.addCommand(backCommand);
      form.setCommandListener(this);
      showDisplay(form);
   }

   /**
    * Builds the help form
    * 
    * @param aMessage
    *           string to display
    */
   public void buildHelpForm(String aMessage) {
      helpForm = new Form(gameData.getString(2));
      Item item = new StringItem(null, aMessage);
      item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
      helpForm.append(item);
      helpForm.setCommandListener(this);
      helpForm.addCommand(backCommand);
   }

   /**
    * Creates the commands
    */
   public void buildCommands() {
      gameData.display.removeCommand(gameData.statusCommand);
      gameData.statusCommand = new com.siemens.mp.lcdui.Command(
            getText(21), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
      gameData.display
            .addCommand(gameData.statusCommand);
      // affirmative answer
      yesCommand = new com.siemens.mp.lcdui.Command(getText(35),
            Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
      // negative answer
      noCommand = new Command(gameData.getString(12), Command.BACK, 0);
      // back
      backCommand = new com.siemens.mp.lcdui.Command(getText(35),
            Command.BACK, 0, Resource.getCenterKeyIcon(1));
      exitCommand = new Command("", Command.BACK, 0);
   }

   /**
    * Handles a command
    * 
    * @param c
    *           command just selected
    * @param d
    *           associated displayable object
    */
   public void onCommandAction(Command c, Displayable d) {
      handleCommand(c, d);
   }

   /**
    * Defines custom game settings and speed
    */
   public void restoreSettings(GameData data) throws IOException {
      initFromData(data);
      String[] names = new String[6];
      for (int i = 0; i < names.length; i++) {
         names[i] = getText(208 + i);
      }
      deckStart = setOptionNames(names);
      targetFps = 12;
      setFrameRate(targetFps);
      String s = data.readSetting("bs");
      if (s == null || s.equals("")) {
         Card.backStyle = 0;
      } else {
         Card.backStyle = Integer.parseInt(s);
      }
   }

   /**
    * Changes an option, switching off the options that exclude it
    * 
    * @param optionIndex
    *           option index
    * @param toggled
    *           new state
    */
   public void toggleOption(int optionIndex, boolean toggled) {
      // Exclusive groups: offsets 0 and 1 exclude each other, and 2, 3 and 4 exclude each other.
      // Each switch-off goes through setOptionFlag, so the list icons stay in step.
      if (toggled) {
         // disable options that are exclusive
         if (optionIndex == deckStart + 1) {
            toggleOption(deckStart, false);
         }
         if (optionIndex == deckStart) {
            toggleOption(deckStart + 1, false);
         }
         if (optionIndex == deckStart + 2) {
            toggleOption(deckStart + 3, false);
            toggleOption(deckStart + 4, false);
         } else if (optionIndex == deckStart + 3) {
            toggleOption(deckStart + 2, false);
            toggleOption(deckStart + 4, false);
         } else if (optionIndex == deckStart + 4) {
            toggleOption(deckStart + 2, false);
            toggleOption(deckStart + 3, false);
         }
      }
      setOptionFlag(optionIndex, toggled);
   }

   /**
    * Enters a new state calling changeState()
    * 
    * @param state
    *           state to enter
    */
   public void enterState(int state) {
      if (state == STATE_LOAD) {
         playSound(-1, 160, 1, false);
      }
      if (state == STATE_MENU) {
         loopStarted = false;
      }
      if (state == STATE_GAME_MENU) {
         sideMenuOpen = false;
         saveGame();
      }
      if (state == STATE_GAME) {
         loopStarted = false;
      }
      changeState(state);
   }

   /**
    * Handles a pressed key mask
    */
   public void handleKey(long keys) {
      if ((keys & 0x4000L) > 0 && getState() == STATE_GAME
            && !choosingBack) { // toggle side menu
         toggleSideMenu();
      } else if ((choosingBack && (keys & 0x4000L) > 0 && getState() == STATE_GAME)
            || (keys & 0x2000L) > 0) {
         enterState(STATE_GAME_MENU);
      } else {
         dispatchKeys(keys);
      }
   }

   /**
    * Create the tiles of the side menu box
    */
   public void buildMenuBox() {
      try {
         // find the longest side menu entry
         int widest = 0;
         for (int k = 0; k < sideMenuItems.size(); k++) {
            widest = Math.max(((String) sideMenuItems.elementAt(k)).length() * charWidth, widest);
         }
         // The box gets 3 extra tiles in each direction for the borders. For example, a longest
         // entry of 8 chars * 7 = 56 gives 56 / 8 + 3 = 10 columns.
         int cols = widest / cellSize + 3;
         int rows = sideMenuItems.size() * (lineHeight + 3) / cellSize + 3;
         menuBox = new TileGrid(cols, rows, tileImage, cellSize, cellSize);
         int type = 0x01; // top-left
         for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
               if (y == 0) {
                  if (x == cols - 1) {
                     type = 0x02; // top-right
                  } else if (x > 0) {
                     type = 0x05; // top
                  }
               } else if (y == rows - 1) {
                  if (x == 0) {
                     type = 0x04; // bottom-left
                  } else if (x == cols - 1) {
                     type = 0x03; // bottom-right
                  } else {
                     type = 0x07; // bottom
                  }
               } else if (x == 0) {
                  type = 0x08; // left
               } else if (x == cols - 1) {
                  type = 0x06; // right
               } else {
                  type = 0x09; // center
               }
               menuBox.setTile(x, y, type);
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }
   }

   /**
    * Toggle side menu
    */
   public void toggleSideMenu() {
      if (!sideMenuOpen) {
         // show side menu
         sideMenuItems = new Vector();
         sideMenuOpen = true;
         ticks = 0;
         selectedIndex = 0;
         // the undo entry is only offered when a snapshot exists
         int i = savedTableau != null ? 0 : 1;
         for (; i < 4; i++) {
            sideMenuItems.addElement(getText(203 + i));
         }
         buildMenuBox();
      } else {
         sideMenuOpen = false;
      }
   }

   /**
    * Returns true if there is a game that can be resumed
    */
   public boolean hasSaveGame() {
      if (saveChecked) {
         return saveExists;
      }
      // the saved game is only loaded once
      saveChecked = true;
      saveExists = loadSaveGame();
      // On the first call this returns false when the save is marked finished. Later calls return
      // saveExists alone, which stays true until a win clears it.
      if (saveExists && !gameFinished) {
         return true;
      }
      return false;
   }

   /**
    * Reset all piles and options
    */
   public void resetTableau() {
      // Foundations index 0 is the stock and 1 is the waste. Indexes 2 to 5 hold one suit each,
      // chosen by cardId / 13.
      foundations = new Vector[6];
      for (int i = 0; i < foundations.length; i++) {
         foundations[i] = new Vector();
      }
      tableau = new Vector[7];
      for (int i = 0; i < tableau.length; i++) {
         tableau[i] = new Vector();
      }
      selection = new Vector();
      tableauHeights = new int[tableau.length];

      // The deck options come in exclusive groups that toggleOption enforces. Offsets 0/1 pick the
      // deal mode or fan, 2/3/4 pick the pass limits 1/3/5, and 5 picks hard mode. With none of 2
      // to 4 set, the number of passes is unlimited (-1).
      dealMode = isOptionOn(deckStart) ? 0 : 1;
      maxFan = baseFan = isOptionOn(deckStart + 1) ? 3 : 1;
      talonLevel = -1;
      if (isOptionOn(deckStart + 2)) {
         talonLevel = 1;
      } else if (isOptionOn(deckStart + 3)) {
         talonLevel = 3;
      } else if (isOptionOn(deckStart + 4)) {
         talonLevel = 5;
      }
      talonMode = talonLevel;

      // hard mode
      hardMode = isOptionOn(deckStart + 5);
      if (hardMode) {
         // Entries 0 to 6 are tableau sizes and entry 7 is the stock. Both sets add up to 52:
         // 5*7+17 and 28+24.
         pileLimits = new int[] { 5, 5, 5, 5, 5, 5, 5, 17 };
      } else {
         pileLimits = new int[] { 7, 6, 5, 4, 3, 2, 1, 24 };
      }
      stopAllSound();
   }

   /**
    * Initialize a new game
    */
   public void startNewGame() {
      resetTableau();
      dealCards(isOptionOn(deckStart) ? 0 : 1);
      curPile = 0;
      curCard = tableau[0].size() - 1;
      onTableau = true;
      stockEmpty = false;
      tableauEmpty = false;
      lastMoveTime = playTimeMs = animTicks = 0;
      clearSaves();
      savedFoundations = null;
      savedTableau = null;
      choosingBack = false;
      gameFinished = false;
      this.introShown = false;
      loopStarted = false;
   }

   /**
    * Discard the saved game
    */
   public void clearSaves() {
      for (int i = 0; i < GameData.SLOT_COUNT; i++) {
         gameData.saveSlot(i, null, false);
      }
      gameData.saveSetting("cx", null, false);
      gameData.saveSetting("cy", null, false);
      gameData.saveSetting("csx", null, false);
      gameData.saveSetting("tc", null, false);
      gameData.saveSetting("oc", null, false);
      gameData.saveSetting("cr", null, false);
      gameData.saveSetting("ta", null, false);
      gameData.saveSetting("cpt", null, false);
      gameData.saveSetting("bcpt", null, false);
      gameData.saveSetting("cr", null, true);
   }

   /**
    * Deal cards
    * 
    * @param mode
    *           0 = cards dealt rank by rank to random piles, 1 = random deal
    */
   public void dealCards(int mode) {
      boolean validCells[] = new boolean[52];
      int pileIndex = 0;
      int validPile = 0;
      if (mode == 0) {
         // Mode 0 deals ranks from king down to ace, one card of each suit per rank, to a random
         // one of 12 targets. Targets 7 to 11 all feed the stock, which raises its chance of being
         // picked.
         for (int i = 12; i >= 0; i--) {
            for (int j = 0; j < 4; j++) {
               int tablePile = GameData.randomIndex(12);

               // random pile to deal to
               while ((tablePile < 7 && tableau[tablePile].size() == pileLimits[tablePile])
                     || (tablePile >= 7 && foundations[0].size() == pileLimits[7])) {
                  tablePile = GameData.randomIndex(12);
               }
               // lastCard is true only when the card fills its pile. It is passed to Card as the
               // face-up flag for the top card.
               boolean lastCard = (tablePile >= 7 ? false
                     : tableau[tablePile].size() == pileLimits[tablePile] - 1);
               Card card = new Card((j * 13 + i), cardWidth, cardHeight,
                     lastCard, cardBack, cardFace);
               // random insertion for stock
               if (tablePile >= 7) {
                  foundations[0].insertElementAt(card, GameData
                        .randomIndex(foundations[0].size() + 1));
               } else {
                  tableau[tablePile].addElement(card);
               }
            }
         }
      } else if (mode == 1) {
         // dealing pile by pile
         int card = 0;
         int j = 0;
         for (; j < validCells.length; j++) {
            // This rejection sampling chooses a card that has not been dealt yet. It slows down
            // near the end of the deck but always finishes.
            while (validCells[card = GameData.randomIndex(52)])
               ;
            validCells[card] = true;
            if (validPile < 7) {
               Card dealt = new Card(card, cardWidth, cardHeight,
                     pileIndex >= pileLimits[validPile] - 1, cardBack, cardFace);
               tableau[validPile].addElement(dealt);
               // Piles fill in order 0 to 6 up to pileLimits. Once validPile reaches 7, the
               // remaining cards go to the stock in deal order.
               if (++pileIndex == pileLimits[validPile]) {
                  pileIndex = 0;
                  validPile++;
               }
            } else { // add to stock
               foundations[0].addElement(new Card(card, cardWidth,
                     cardHeight, false, cardBack, cardFace));
            }
         }
      }
   }

   /**
    * Moves the cursor from the top row to the tableau pile below it
    */
   public void autoSelectPile() {
      // This is the inverse of moveToTopRow. Regions 2 to 5 map back to piles 3 to 6.
      curPile = curRegion + (curRegion > 1 ? 1 : 0);
      onTableau = true;
      if (tableau[curPile].size() == 0) {
         moveCursor(2);
      }
      // find top-most face-up card
      for (curCard = 0; curCard < tableau[curPile].size()
            && !((Card) tableau[curPile].elementAt(curCard)).faceUp; curCard++)
         ;
      if (curCard < tableau[curPile].size() - 1) {
         if (selection.size() == 0) {
            Card card = (Card) tableau[curPile].elementAt(curCard);
            addFlyingCard(card, curPile, curCard, tableau[curPile].size()
                  - curCard, true);
         }
      }
   }

   /**
    * Update game logic
    */
   public void updateGame(long frameTime) {
      if (getState() != STATE_GAME) {
         return;
      }
      if (!this.introShown) {
         playSound(1, 166, 1, false);
         this.introShown = true;
      }
      if (!loopStarted) {
         playSound(0, 161, -1, false);
         loopStarted = true;
      }
      long keyMask = getKeysDown();
      if (sideMenuOpen) {
         ticks++;
         if (keyReady && keyMask != 0) {
            keyReady = false;
            if ((keyMask & 0x40000L) > 0) { // previous entry
               if (--selectedIndex < 0) {
                  selectedIndex = sideMenuItems.size() - 1;
               }
            } else if ((keyMask & 0x80000L) > 0) { // next entry
               if (++selectedIndex == sideMenuItems.size()) {
                  selectedIndex = 0;
               }
            } else if ((keyMask & 0x100000L) > 0) {
               sideMenuOpen = false;
               int i = savedTableau != null ? 0 : 1;
               // Index 0 - i matches undo only when the entry is there. Otherwise it is -1, which
               // never matches.
               if (selectedIndex == 0 - i) {
                  // undo the last move
                  if (savedTableau != null) {
                     restoreSnapshot();
                  }
               } else if (selectedIndex == 1 - i) {
                  // card back selection
                  wrapText(getText(207), screenWidth);
                  backCard = new Card(0, cardWidth, cardHeight, false, cardBack,
                        cardFace);
                  choosingBack = true;
               } else if (selectedIndex == 2 - i) {
                  enterState(STATE_GAME_MENU);
               }
            }
         }
         return;
      }
      animTicks++;
      if (choosingBack) {
         if (keyReady && keyMask != 0) {
            keyReady = false;
            if ((keyMask & 0x10000L) > 0) {
               if (--menuSel < 0) {
                  menuSel = slotCount - 1;
               }
            } else if ((keyMask & 0x20000L) > 0) {
               if (++menuSel == slotCount) {
                  menuSel = 0;
               }
            } else if ((keyMask & 0x100000L) > 0) {
               // save the chosen card back
               Card.backStyle = menuSel;
               gameData.saveSetting("bs", "" + menuSel, true);
               keysDown = 0;
               choosingBack = false;
            }
         }
         return;
      }
      // count game time, skipping pauses longer than half a second
      if (lastMoveTime > 0
            && (System.currentTimeMillis() - lastMoveTime) < 500) {
         playTimeMs += System.currentTimeMillis() - lastMoveTime;
      }
      lastMoveTime = System.currentTimeMillis();
      int oldPile = curPile;
      // While collecting is on, keys are ignored until the auto-collect animation and every collect
      // step have finished.
      if (keyReady && keyMask != 0 && !collecting) {
         keyReady = false;
         // 0x8002 covers the bits of num1 and the up key, entries 1 and 15 of the key table.
         // Pressing one of them with nothing held moves the cursor to the top row or deals.
         if ((keyMask & 0x8002L) > 0 && selection.size() == 0) {
            if (onTableau && (cursorCard == null || !cursorCard.selected)) {
               onTableau = false;
            } else if (curRegion == 0) {
               if (baseFan != maxFan) {
                  maxFan = baseFan;
               }
               dealFromStock();
            }
            curRegion = 0;
         } else if ((keyMask & 0x10000L) > 0 && (keyMask & 0xC0000L) == 0) {
            if (!cancelDrag()) {
               moveCursor(2);
            }
         } else if ((keyMask & 0x20000L) > 0 && (keyMask & 0xC0000L) == 0) {
            if (!cancelDrag()) {
               moveCursor(5);
            }
         } else if ((keyMask & 0x40000L) > 0 && (keyMask & 0x30000L) == 0) {
            if (!cancelDrag()) {
               if (onTableau && selection.size() == 0) {
                  if (curCard > 0) {
                     Card card = (Card) tableau[curPile]
                           .elementAt(curCard - 1);
                     if (card.faceUp) {
                        addFlyingCard(card, curPile, --curCard,
                              tableau[curPile].size() - curCard, true);
                     } else {
                        moveToTopRow();
                     }
                  } else {
                     moveToTopRow();
                  }
               } else {
                  autoSelectPile();
               }
            }
         } else if ((keyMask & 0x80000L) > 0 && (keyMask & 0x30000L) == 0) {
            if (!cancelDrag()) {
               if (onTableau) {
                  if (curCard < tableau[curPile].size() - 1) {
                     curCard++;
                     Card card = (Card) tableau[curPile].elementAt(curCard);
                     if (card.faceUp && curCard < tableau[curPile].size() - 1) {
                        addFlyingCard(card, curPile, curCard,
                              tableau[curPile].size() - curCard, true);
                     }
                  }
               } else {
                  autoSelectPile();
               }
            }
         } else if ((keyMask & 0x100000L) > 0) {
            // A second select press within 400 ms counts as a double tap. lastTapTime is refreshed
            // after every select press further down.
            if (System.currentTimeMillis() - lastTapTime <= 400) {
               // double tap: move the card to its foundation
               if ((curCard == tableau[curPile].size() - 1 && onTableau)
                     || (!onTableau && curRegion == 1)) {
                  // A card goes to its foundation only when that pile holds exactly rank cards. An
                  // ace needs 0 and a two needs 1.
                  if (foundations[2 + cursorCard.cardId / 13].size() == cursorCard.rank) {
                     clearSnapshot();
                     snapshotState();
                     moveToFoundation(cursorCard, (onTableau ? tableau[curPile]
                           : foundations[1]));
                     if (!onTableau && maxFan > 1) {
                        if (fanCount == 1) {
                           maxFan = 1;
                        } else {
                           --fanCount;
                        }
                     }
                  }
               } else if (!onTableau && curRegion == 0) {
                  if (baseFan != maxFan) {
                     maxFan = baseFan;
                  }
                  clearSnapshot();
                  dealFromStock();
               }
            } else if (onTableau) {
               if (selection.size() == 0) {
                  originPile = curPile;
                  snapshotState();
                  // pick up the cards from the cursor to the pile's end
                  for (int i = curCard; i < tableau[curPile].size(); i++) {
                     // An ace under the cursor goes to its foundation at once and is not picked
                     // up.
                     if (cursorCard.rank == 0) { // aces go to the foundation
                        moveToFoundation(cursorCard, tableau[curPile]);
                        playSound(1, 165, 1, false);
                        break;
                     }
                     Card card = (Card) tableau[curPile].elementAt(i);
                     card.selected = true;
                     playSound(1, 167, 1, false);
                     selection.addElement(card);
                     draggedPile = tableau[curPile];
                     addFlyingCard((Card) tableau[curPile]
                           .elementAt(curCard), curPile, i, selection
                           .size(), false);
                  }
               } else {
                  placeSelected();
               }
            } else if (curRegion == 0) {
               if (baseFan != maxFan) {
                  maxFan = baseFan;
               }
               clearSnapshot();
               dealFromStock();
            } else if (cursorCard.rank == 0) {
               if (curRegion == 1) {
                  snapshotState();
                  moveToFoundation(cursorCard, foundations[1]);
                  if (fanCount == 1) {
                     maxFan = 1;
                  } else {
                     --fanCount;
                  }
                  playSound(1, 165, 1, false);
               }
            } else if (selection.size() == 0) {
               // pick up the top card of the top row
               snapshotState();
               draggingFromWaste = true;
               cursorCard.selected = true;
               playSound(1, 167, 1, false);
               selection.addElement(cursorCard);
               draggedPile = foundations[curRegion];
               if (maxFan > 1 && fanCount == 1) {
                  maxFan = 1;
               }
            } else {
               placeSelected();
            }
            lastTapTime = System.currentTimeMillis();
         } else if ((keyMask & 1L) > 0) {
            if (selection.size() > 0) {
               placeSelected();
            }
            // This key starts an auto-collect to the foundations and collecting stays on while
            // cards keep moving.
            collecting = collectCards();
         }
      }
      if (collecting) {
         if (flippingCards.size() > 0) {
            for (int i = 0; i < flippingCards.size();) {
               // remove cards that stopped moving
               if (!((Card) flippingCards.elementAt(i)).isMoving()) {
                  flippingCards.removeElementAt(i);
               } else {
                  i++;
               }
            }
         } else {
            // keep collecting cards once the animation has ended
            collecting = collectCards();
         }
         if (!collecting) {
            updateFlags();
         }
         return;
      }
      // carry the selected cards to the new pile
      if (oldPile != curPile && selection.size() > 0) {
         for (int i = 0; i < selection.size(); i++) {
            tableau[oldPile].removeElement(selection.elementAt(i));
            tableau[curPile].addElement(selection.elementAt(i));
         }
      }
      if (selection.size() == 0) {
         for (int i = 0; i < tableau.length; i++) {
            if (tableau[i].size() > 0) {
               ((Card) tableau[i].elementAt(tableau[i].size() - 1))
                     .setFaceUp(true);
            }
         }
      }
      cursorCard = null;
      if (tableau[curPile].size() > 0) {
         curCard = Math.min(tableau[curPile].size() - 1, curCard);
         // This skips face-down cards so the cursor lands on the first face-up card at or after
         // curCard.
         while (!((Card) tableau[curPile].elementAt(curCard)).faceUp) {
            curCard++;
         }
         if (onTableau) {
            cursorCard = ((Card) tableau[curPile].elementAt(curCard));
         }
      }
      if (!onTableau && foundations[curRegion].size() > 0) {
         cursorCard = ((Card) foundations[curRegion]
               .elementAt(foundations[curRegion].size() - 1));
      }
      updateFlags();
      // all cards are on the foundations
      if (stockEmpty && tableauEmpty) {
         playSound(0, 162, 1, false);
         saveExists = false;
         gameFinished = true;
         if (baseFan != maxFan) {
            maxFan = baseFan;
         }
         clearSaves();
         requestRestart();
      }
   }

   /**
    * Moves all cards that fit onto the foundations
    * 
    * @return true if some cards were moved
    */
   public boolean collectCards() {
      boolean result = false;
      flippingCards.removeAllElements();
      // from the tableau
      for (int i = 0; i < tableau.length; i++) {
         if (tableau[i].size() > 0) {
            Card card = ((Card) tableau[i].elementAt(tableau[i].size() - 1));
            if (foundations[2 + card.cardId / 13].size() == card.rank) {
               moveToFoundation(card, tableau[i]);
               playSound(1, 167, 1, false);
               flippingCards.addElement(card);
               result = true;
            }
         }
      }
      // from the waste
      if (foundations[1].size() > 0) {
         Card card = ((Card) foundations[1].elementAt(foundations[1].size() - 1));
         if (foundations[2 + card.cardId / 13].size() == card.rank) {
            moveToFoundation(card, (foundations[1]));
            playSound(1, 167, 1, false);
            flippingCards.addElement(card);
            // When the fanned waste runs out of visible cards, the fan is refilled from what is
            // left, capped at maxFan.
            if (--fanCount == 0) {
               fanCount = Math.min(foundations[1].size(), maxFan);
            }
            result = true;
         }
      }
      if (result) {
         for (int i = 0; i < tableau.length; i++) {
            if (tableau[i].size() > 0) {
               ((Card) tableau[i].elementAt(tableau[i].size() - 1)).faceUp = true;
            }
         }
      }
      for (int i = 0; i < flippingCards.size(); i++) {
         // This is the left edge of the centred seven-column layout, the same one paintBoard uses.
         // Suit s lands in column 3 + s.
         int left = (screenWidth - tableau.length * cardWidth
               - (tableau.length - 1) * cardGap)
               / 2;
         Card card = (Card) flippingCards.elementAt(i);
         card.moveTo(left + (3 + card.cardId / 13) * (cardWidth + cardGap), cardY);
      }
      if (flippingCards.size() > 0) {
         clearSnapshot();
      }
      return result;
   }

   /**
    * Keep a copy of the current state
    */
   public void snapshotState() {
      this.savedTableau = new Vector[tableau.length];
      this.savedFoundations = new Vector[foundations.length];
      for (int i = 0; i < tableau.length; i++) {
         savedTableau[i] = new Vector();
         for (int j = 0; j < tableau[i].size(); j++) {
            savedTableau[i].addElement(((Card) tableau[i].elementAt(j))
                  .snapshot());
         }
      }
      for (int i = 0; i < foundations.length; i++) {
         savedFoundations[i] = new Vector();
         for (int j = 0; j < foundations[i].size(); j++) {
            savedFoundations[i].addElement(((Card) foundations[i]
                  .elementAt(j)).snapshot());
         }
      }
      savedPile = curPile;
      savedRegion = curRegion;
      savedCard = curCard;
      savedFan = fanCount;
   }

   /**
    * Invalidate snapshot
    */
   public void clearSnapshot() {
      this.savedFoundations = null;
      this.savedTableau = null;
   }

   /**
    * Restore saved state
    */
   public void restoreSnapshot() {
      snapshotting = true;
      for (int i = 0; i < tableau.length; i++) {
         tableau[i].removeAllElements();
         for (int j = 0; j < savedTableau[i].size(); j++) {
            tableau[i].addElement(savedTableau[i].elementAt(j));
         }
         savedTableau[i].removeAllElements();
      }
      for (int i = 0; i < foundations.length; i++) {
         foundations[i].removeAllElements();
         for (int j = 0; j < savedFoundations[i].size(); j++) {
            foundations[i].addElement(savedFoundations[i].elementAt(j));
         }
         savedFoundations[i].removeAllElements();
      }
      clearSnapshot();
      cursorCard = null;
      selection.removeAllElements();
      curPile = savedPile;
      curRegion = savedRegion;
      curCard = savedCard;
      fanCount = savedFan;
      snapshotting = false;
   }

   /**
    * Computes the result value from the game time and the options
    */
   public int computeScore() {
      // Score falls by 10 per second of play and never goes below 1000. For example, 90 s gives
      // (600 - 90) * 10 = 5100, and 700 s gives max(100, -100) * 10 = 1000.
      int game = (int) Math.max(100, 600 - (playTimeMs / 1000)) * 10;
      if (maxFan > 1) {
         // A fan above one adds two thirds, so 5100 becomes 8500. Integer division happens after
         // the multiply, so the result is exact to one point.
         game += game * 2 / 3;
      }
      // Fewer passes through the stock earn a larger factor: 1 pass gives x8, 3 give x4, 5 give
      // x2. Unlimited passes (-1) keep the base value.
      switch (talonMode) {
      case 1:
         game *= 8;
         break;
      case 3:
         game *= 4;
         break;
      case 5:
         game *= 2;
         break;
      default:
         break;
      }
      // The multipliers stack. The largest case is 6000 * 5/3 * 8 * 2 = 160000, which stays well
      // inside int range.
      if (hardMode) {
         game *= 2;
      }
      return game;
   }

   /**
    * Called when a key has been released
    */
   public void onKeyReleased(long keys) {
      keyReady = true;
      keysDown = 0;
   }

   /**
    * Key released
    */
   public void keyReleased(int keyCode) {
      keyReady = true;
      releaseKey(keyCode);
   }

   /**
    * Save the entire game
    */
   public void saveGame() {
      // A pick-up in progress has already moved cards into another pile. Restoring the snapshot
      // first keeps a half-finished move out of the save.
      if (selection.size() != 0) {
         restoreSnapshot();
      }
      for (int i = 0; i < foundations.length; i++) {
         byte[] ary = new byte[foundations[i].size()];
         for (int j = 0; j < foundations[i].size(); j++) {
            Card card = (Card) foundations[i].elementAt(j);
            // The card is stored as cardId + rank in one signed byte. loadSaveGame passes this
            // byte straight back to the Card constructor, so the two must stay in agreement.
            ary[j] = (byte) (card.cardId + card.rank);
         }
         gameData.saveSlot(i, ary, false);
      }
      for (int i = 0; i < tableau.length; i++) {
         // Tableau slots hold two bytes per card, the encoded card and then a face-up flag (1 or
         // 0). Foundation slots hold one byte per card.
         byte[] ary = new byte[tableau[i].size() * 2];
         // two values per card
         for (int j = 0; j < tableau[i].size(); j++) {
            Card card = ((Card) tableau[i].elementAt(j));
            ary[j * 2] = (byte) (card.cardId + card.rank);
            ary[j * 2 + 1] = (byte) (card.faceUp ? 1 : 0);
         }
         gameData.saveSlot(i + foundations.length, ary, false);
      }
      // save game state
      gameData.saveSetting("tc", "" + playTimeMs, false);
      gameData.saveSetting("ta", "" + fanCount, false);
      gameData.saveSetting("cx", "" + curPile, false);
      gameData.saveSetting("cy", "" + curCard, false);
      gameData.saveSetting("csx", "" + curRegion, false);
      gameData.saveSetting("oc", onTableau ? "1" : "0", false);
      gameData.saveSetting("cpt", "" + maxFan, false);
      gameData.saveSetting("bcpt", "" + baseFan, false);
      gameData.saveSetting("tl", "" + talonLevel, false);
      gameData.saveSetting("tm", "" + talonMode, false);
      // Only this last write passes true, which writes the store. Every earlier save
      // call passes false.
      gameData.saveSetting("cr", gameFinished ? "1" : "0", true);
   }

   /**
    * Load full game
    * 
    * @return True when loaded successfully
    */
   public boolean loadSaveGame() {
      // Any missing slot or setting throws inside this try, so a partial save gives false rather
      // than a half-filled board.
      resetTableau();
      int i = 0;
      try {
         for (; i < foundations.length; i++) {
            byte[] ary = gameData.loadSlot(i);
            foundations[i].removeAllElements();
            for (int j = 0; j < ary.length; j++) {
               // On load, only stock cards (i == 0) come back face down. The waste and foundations
               // are face up.
               foundations[i].addElement(new Card(ary[j], cardWidth,
                     cardHeight, i > 0, cardBack, cardFace));
            }
         }
         for (int p = 0; p < tableau.length; p++) {
            byte[] ary = gameData.loadSlot(p + foundations.length);
            tableau[p].removeAllElements();
            // two values per card
            for (int j = 0; j < ary.length / 2; j++) {
               tableau[p].addElement(new Card(ary[j * 2], cardWidth,
                     cardHeight, ary[j * 2 + 1] == 1, cardBack, cardFace));
            }
         }
         // load game state
         playTimeMs = Long.parseLong(gameData.readSetting("tc"));
         fanCount = Integer.parseInt(gameData.readSetting("ta"));
         curPile = Integer.parseInt(gameData.readSetting("cx"));
         curCard = Integer.parseInt(gameData.readSetting("cy"));
         curRegion = Integer.parseInt(gameData.readSetting("csx"));
         onTableau = Integer.parseInt(gameData.readSetting("oc")) == 1;
         maxFan = Integer.parseInt(gameData.readSetting("cpt"));
         baseFan = Integer.parseInt(gameData.readSetting("bcpt"));
         talonLevel = Integer.parseInt(gameData.readSetting("tl"));
         talonMode = Integer.parseInt(gameData.readSetting("tm"));
         // The "cr" flag marks a finished game. hasSaveGame treats a save with this flag set as
         // nothing to resume.
         gameFinished = Integer.parseInt(gameData.readSetting("cr")) == 1;
         return true;
      } catch (Exception x) {
         return false;
      }
   }

   /**
    * Check to see if the selected cards can be dropped on the current pile
    * 
    * @return True if the cards can be moved
    */
   public boolean canMoveOnto() {
      // A drop back on the pile the cards came from is always allowed, and so is a waste card put
      // back while the cursor is on the top row.
      if ((curPile == originPile && !draggingFromWaste)
            || (draggingFromWaste && !onTableau)) {
         return true;
      }
      Card first = (Card) selection.elementAt(0);
      // When the pile holds only the selection, it was empty before the pick-up, and only a king
      // (rank 12) may start it.
      if (tableau[curPile].size() == selection.size()) {
         // only kings on empty piles
         return (first.rank == 12);
      }
      // different colors, descending rank
      Card below = (Card) tableau[curPile].elementAt(tableau[curPile].size()
            - 1 - selection.size());
      return (below.color != first.color && first.rank == below.rank - 1);
   }

   /**
    * Unselect the given cards
    * 
    * @param aSelection
    *           cards to clear
    */
   public void clearSelection(Vector aSelection) {
      for (int j = 0; j < aSelection.size(); j++) {
         ((Card) aSelection.elementAt(j)).selected = false;
      }
   }

   /**
    * Move a card to its foundation
    * 
    * @param aCard
    *           card to move
    * @param fromTarget
    *           source pile
    */
   public void moveToFoundation(Card aCard, Vector fromTarget) {
      foundations[2 + aCard.cardId / 13].addElement(aCard);
      fromTarget.removeElement(aCard);
      aCard.selected = false;
      updateFlags();
      selection.removeAllElements();
      if (onTableau) {
         moveCursor(1);
      } else if (fromTarget.size() == 0 && curRegion != 0) {
         moveCursor(2);
      }
   }

   /**
    * Deal out of the stock, or turn the waste over when the stock is empty
    */
   public void dealFromStock() {
      if (foundations[0].size() > 0) {
         // The deal moves up to maxFan cards and never more than the stock holds. fanCount records
         // how many waste cards are spread out for drawing.
         fanCount = Math.min(maxFan, foundations[0].size());
         for (int i = 0; i < fanCount; i++) {
            Card card = (Card) foundations[0].elementAt(foundations[0].size() - 1);
            card.faceUp = true;
            foundations[1].addElement(card);
            foundations[0].removeElement(card);
         }
         if (foundations[0].size() == 0) {
            if (talonLevel == 1) {
               playSound(1, 163, 1, false);
            }
         } else {
            playSound(1, 165, 1, false);
         }
      } else if (talonLevel == -1 || talonLevel > 1) {
         // turn the waste over while passes are left (or unlimited)
         for (int i = foundations[1].size() - 1; i >= 0; i--) {
            Card card = (Card) foundations[1].elementAt(i);
            card.setFaceUp(false);
            foundations[1].removeElementAt(i);
            foundations[0].addElement(card);
         }
         // A countdown of passes: 3 allows two more turn-overs, and at 1 the branch above stops
         // matching.
         if (talonLevel != -1) {
            talonLevel--;
         }
      }
   }

   /**
    * Drops the selected cards on the current pile, or puts them back if the
    * move is not allowed
    */
   public void placeSelected() {
      boolean canMove = false;
      if (onTableau) {
         canMove = canMoveOnto();
      }
      boolean refused = onTableau && !canMove;
      if (refused) {
         for (int i = 0; i < selection.size(); i++) {
            // On a refused tableau move, the cards return to draggedPile. Waste cards are only put
            // back if missing, so they are never duplicated.
            if (draggedPile.indexOf(selection.elementAt(i)) == -1 || onTableau) {
               draggedPile.addElement(selection.elementAt(i));
            }
            tableau[curPile].removeElement(selection.elementAt(i));
         }
         clearSelection(onTableau ? draggedPile : selection);
         // A refused waste card goes back onto the fan, so the visible count grows again.
         if (draggingFromWaste && !canMove && curRegion <= 1) {
            fanCount++;
         }
      }
      if (curPile == originPile && !draggingFromWaste) {
         clearSnapshot();
      }
      clearSelection(onTableau ? tableau[curPile] : draggedPile);
      // After a drop, the cursor stays on the tableau unless the drag came from the waste.
      onTableau = !draggingFromWaste;
      if (onTableau && refused) {
         curPile = originPile;
         curCard = draggedPile.size() - 1;
      }
      selection.removeAllElements();
      if (draggingFromWaste && fanCount == 0) {
         fanCount = Math.min(foundations[1].size(), maxFan);
      }
      draggingFromWaste = false;
      if (!refused) {
         if (draggedPile.size() == 0 && curRegion != 0 && !onTableau) {
            moveCursor(2);
         }
         while (curCard < tableau[curPile].size() - 1) {
            curCard++;
         }
      }
      if (canMove) {
         playSound(1, 165, 1, false);
      } else {
         clearSnapshot();
      }
      // Every drop, accepted or refused, saves the game at once.
      saveGame();
   }

   /**
    * Moves the cursor
    * 
    * @param direction
    *           2 = left, 5 = right, 1 = after a card went to a foundation
    */
   public void moveCursor(int direction) {
      if (direction == 2) {
         if (onTableau) {
            int startPile = curPile;
            // Moving left wraps from pile 0 to pile 6. Empty piles are skipped unless a king is
            // being carried, since only a king may land there.
            curPile = curPile == 0 ? tableau.length - 1 : curPile - 1;
            while (tableau[curPile].size() == 0 && startPile != curPile
                  && (selection.size() <= 0 || ((Card) selection.elementAt(0)).rank != 12
                        && originPile != curPile)) {
               if (--curPile < 0) {
                  curPile = tableau.length - 1;
               }
            }
            // When every other pile is empty, the cursor leaves the tableau for the top row.
            if (startPile == curPile) {
               onTableau = false;
            }
         } else if (selection.size() == 0) {
            int i;
            for (i = 0; i < foundations.length; i++) {
               // Adding 2 * length keeps the modulo positive, so the step to the previous region
               // wraps from 0 to 5.
               int region = (curRegion + 2 * foundations.length - 1 - i) % foundations.length;
               // The stock and waste (regions 0 and 1) are skipped once both are empty. The stock
               // stays selectable while either pile holds cards, so it can turn over.
               if ((region > 1 || !stockEmpty)
                     && (foundations[region].size() > 0 || foundations[0].size()
                           + foundations[1].size() > 0 && region == 0)) {
                  curRegion = region;
                  break;
               }
            }
            if (i == foundations.length) {
               onTableau = true;
            }
         }
      } else if (direction == 5) {
         if (onTableau) {
            int startPile = curPile;
            curPile = curPile == tableau.length - 1 ? 0 : curPile + 1;
            while (tableau[curPile].size() == 0 && curPile != startPile
                  && (selection.size() <= 0 || ((Card) selection.elementAt(0)).rank != 12
                        && originPile != curPile)) {
               if (++curPile == tableau.length) {
                  curPile = 0;
               }
            }
            if (curPile == startPile) {
               onTableau = false;
            }
         } else if (selection.size() == 0) {
            int i;
            for (i = 0; i < foundations.length; i++) {
               int region = (curRegion + 1 + i) % foundations.length;
               if ((region > 1 || !stockEmpty)
                     && (foundations[region].size() > 0 || foundations[0].size()
                           + foundations[1].size() > 0 && region == 0)) {
                  curRegion = region;
                  break;
               }
            }
            if (i == foundations.length) {
               onTableau = true;
            }
         }
      } else if (direction == 1) {
         if (onTableau) {
            if (curCard == 0) {
               moveCursor(5);
            }
         } else {
            moveCursor(2);
         }
      }
      // Every direction ends with the cursor on the top card of the current pile, or 0 for an
      // empty one.
      curCard = Math.max(0, tableau[curPile].size() - 1);
   }

   /**
    * Move the cursor from the tableau to the top row
    */
   public void moveToTopRow() {
      onTableau = false;
      // Top-row regions line up with tableau columns. Piles 0 and 1 map to the stock and waste,
      // column 2 has no region, and piles 3 to 6 map to regions 2 to 5.
      curRegion = (curPile < 2 ? curPile : curPile - 1);
      if (foundations[curRegion].size() == 0) {
         moveCursor(2);
      }
   }

   /**
    * Update internal flags
    */
   public void updateFlags() {
      tableauEmpty = true;
      for (int i = 0; i < tableau.length; i++) {
         if (tableau[i].size() > 0) {
            tableauEmpty = false;
            break;
         }
      }
      stockEmpty = true;
      for (int i = 0; i <= 1; i++) {
         if (foundations[i].size() > 0) {
            stockEmpty = false;
            break;
         }
      }
   }

   /**
    * Puts a card picked up from the top row back on the tableau
    * 
    * @return true if a card was being moved from the top row
    */
   public boolean cancelDrag() {
      // A waste card in hand goes back by joining the current tableau pile. It returns true even
      // when the tableau is empty, so the arrow key is consumed.
      if (!onTableau && selection.size() > 0) {
         if (!tableauEmpty) {
            if (curRegion <= 1) {
               if (--fanCount == 0) {
                  fanCount = Math.min(foundations[1].size(), maxFan);
               }
            }
            foundations[curRegion].removeElement(cursorCard);
            tableau[curPile].addElement(cursorCard);
            onTableau = true;
         }
         return true;
      }
      return false;
   }

   /**
    * Splits a text into lines fitting the given width
    */
   public void wrapText(String aMessage, int width) {
      String line = "";
      wrappedLines = new Vector();
      int lastSpace = 0;
      int i = 0;
      int lineWidth = 0;
      while (i < aMessage.length()) {
         char d = aMessage.charAt(i);
         if (d == '\n') { // hard wrap
            lineWidth = 0;
            i++;
            wrappedLines.addElement(line);
            line = "";
            continue;
         }
         if (d == ' ') {
            lastSpace = i + 1;
            line += d;
            if (lineWidth == 0) {
               i++;
               continue;
            }
         } else {
            line += d;
         }
         i++;
         // Width is estimated as chars * (charWidth + 1). For example, 10 chars at charWidth 7
         // give 80 px.
         lineWidth = line.length() * (charWidth + 1);
         if (lineWidth > width) {
            if (d != ' ') {
               if (line.indexOf(' ') > -1) {
                  // break after the last word
                  i = lastSpace;
                  wrappedLines.addElement(line.substring(0, line.lastIndexOf(' ')));
               } else {
                  // A single word wider than the line is cut one character early, and that
                  // character is read again.
                  wrappedLines.addElement(line.substring(0, line.length() - 1));
                  i--;
               }
               line = "";
            } else {
               wrappedLines.addElement(line.substring(0, line.length() - 1));
               line = "";
            }
            lineWidth = 0;
         }
      }
      if (line.length() > 0) {
         wrappedLines.addElement(line);
      }
   }

   public void hideNotify() {
      pauseGame();
   }

   public void commandAction(Command command, Displayable displayable) {
      // In the game, commands only open the side menu and never reach the general handler.
      if (getState() == STATE_GAME && !choosingBack) {
         if (command == hintCommand || command == menuCommand && displayable == this) {
            toggleSideMenu();
         }
         return;
      }
      onCommandAction(command, displayable);
   }

   protected Vector[] tableau;

   protected Vector[] foundations;

   protected Vector[] savedTableau;

   protected Vector[] savedFoundations;

   protected Vector flippingCards = new Vector();

   public int cardWidth;

   public int cardHeight;

   public int cardGap;

   public int cardStep;

   public int topMargin;

   public int cardY;

   public int slotCount = 7;

   // Number of characters per row of the font image
   public int charsPerRow = 26;

   protected int charWidth = 7;

   protected int lineHeight = 10;

   // Timer digits
   protected int digitWidth = 6;

   protected int digitHeight = 11;

   protected int timerX = 53;

   protected int timerX2 = 67;

   protected int timerY = 164;

   protected int cellSize = 8;

   public int screenWidth = getWidth();

   public int screenHeight = getHeight();

   public int[] tableauHeights;

   // Side menu
   public int selectedIndex;

   public int dealMode;

   public int[] pileLimits;

   public int fanCount;

   public int savedFan;

   public int maxFan = 1;

   public int talonLevel;

   public int talonMode;

   public int targetFps;

   public int baseFan = 1;

   protected TileGrid menuBox;

   public long animTicks;

   // last time a selection was made (for double tapping)
   public long lastTapTime = -1L;

   public long playTimeMs;

   public long lastMoveTime;

   public int curPile;

   public int curCard;

   public int curRegion;

   public int savedPile;

   public int savedRegion;

   public int savedCard;

   public int menuSel = 0;

   public int ticks = -1;

   int originPile;

   public Vector selection = new Vector();

   public Vector draggedPile;

   protected Vector wrappedLines;

   protected Vector sideMenuItems;

   // true while the cursor is on the tableau
   public boolean onTableau = true;

   public boolean draggingFromWaste;

   public boolean tableauEmpty = false;

   public boolean stockEmpty = false;

   public boolean spareFlag = false;

   public boolean choosingBack;

   public boolean sideMenuOpen;

   public boolean collecting;

   public boolean hardMode;

   public boolean introShown;

   public boolean loopStarted;

   public boolean snapshotting;

   public boolean saveExists;

   public boolean gameFinished = false;

   public Card cursorCard = null;

   public Card backCard = null;

   boolean keyReady = true;

   boolean saveChecked;

   public Image cardBack;

   public Image cardFace;

   public Image tileImage;

   public String statusText = "";

   protected int deckStart;

   Image backdropImage;

   Image pointerImage;

   Image cardSlotImage;

   Image fontImage;

   Image digitImage;

   Image footerImage;

   Image selectorImage;

   Vector flyingCards = new Vector();

   public SolitaireCanvas(GameData aData) throws IOException {
      super(false);
      restoreSettings(aData);
   }

   public void initCardSizes() throws IOException {
      try {
         cardWidth = 14;
         cardHeight = 19;
         cardGap = 1;
         cardStep = 9;
         topMargin = 45;
         cardY = 18;

         setProgress(5);
         cardBack = loadImage(0x10);
         setProgress(20);
         backdropImage = loadImage(0x11);
         setProgress(30);
         cardFace = loadImage(0x12);
         setProgress(40);
         pointerImage = loadImage(0x13);
         setProgress(50);
         cardSlotImage = loadImage(0x14);
         setProgress(60);
         fontImage = loadImage(0x15);
         setProgress(75);
         digitImage = loadImage(0x16);
         setProgress(80);
         tileImage = loadImage(0x17);
         setProgress(90);
         footerImage = loadImage(0x18);
         setProgress(95);
         selectorImage = loadImage(0x19);
         setProgress(100);
      } catch (IOException err) {
         err.printStackTrace();
      }
   }

   public void updateFrame(long frameTime) {
      // drop finished card animations
      for (int i = 0; i < flyingCards.size();) {
         if (!((FlyingCard) flyingCards.elementAt(i)).isActive()) {
            flyingCards.removeElementAt(i);
         } else {
            ++i;
         }
      }
      updateGame(frameTime);
   }

   public void drawPileBack(Graphics g, int pileStr, int pileY, int slot) {
      int sh = cardSlotImage.getHeight(), sw = cardSlotImage.getWidth();
      // The clip shows one half of the slot image. Passing slot 6 moves the image up so the lower
      // half shows through.
      g.setClip(pileStr, pileY, sw, sh / 2);
      // slot 6 uses the lower half of the image
      g.drawImage(cardSlotImage, pileStr, pileY - (slot == 6 ? (sh / 2) : 0),
            Graphics.LEFT | Graphics.TOP);
   }

   public void paintBoard(Graphics g) {
      if (getState() != STATE_GAME) {
         paintGame(g);
         return;
      }
      if (!sideMenuOpen) {
         if (snapshotting) {
            return;
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(backdropImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         if (choosingBack) {
            // card back selection
            int pileStr = (screenWidth - (slotCount * cardWidth + (slotCount - 1) * cardGap)) / 2;
            int pileY = topMargin + wrappedLines.size() * (lineHeight + 2)
                  + cardSlotImage.getHeight();
            for (int i = 0; i < slotCount; i++) {
               backCard.drawBack(g, pileStr + i * (cardWidth + cardGap), pileY, i);
            }
            drawPileBack(g, pileStr + menuSel * (cardWidth + cardGap)
                  + (cardWidth - cardSlotImage.getWidth()) / 2, pileY
                  - cardSlotImage.getHeight() / 2 - (int) (animTicks / 2L % 6L), 6);
            drawPileBack(g, pileStr + menuSel * (cardWidth + cardGap)
                  + (cardWidth - cardSlotImage.getWidth()) / 2, pileY
                  + cardHeight + (int) (animTicks / 2L % 6L), 1);
            // draw help text
            for (int i = 0; i < wrappedLines.size(); i++) {
               drawText(g, (String) wrappedLines.elementAt(i), screenWidth / 2,
                     topMargin + i * (lineHeight + 2), TEXT_CENTER);
            }
            return;
         }
         int pileStr = (screenWidth - tableau.length * cardWidth - (tableau.length - 1) * cardGap) / 2;
         for (int i = 0; i < tableau.length; i++) {
            int faceUpStep = 5;
            int faceDownStep = 3;
            int yEnd = screenHeight - topMargin - footerImage.getHeight();
            boolean limitChecked = false;
            // shrink the card offsets until the pile fits on the screen
            while (!limitChecked) {
               limitChecked = true;
               int height = cardHeight;
               for (int j = 0; j < tableau[i].size(); j++) {
                  Card card = (Card) tableau[i].elementAt(j);
                  if (card.selected) {
                     break;
                  }
                  height += card.faceUp ? faceUpStep : faceDownStep;
               }
               if (height > yEnd) {
                  limitChecked = false;
                  if (faceDownStep > 1) {
                     faceDownStep--;
                     continue;
                  }
                  if (faceUpStep > 3) {
                     faceUpStep--;
                     continue;
                  }
                  limitChecked = true;
               }
            }
            int yStr = topMargin;
            for (int j = 0; j < tableau[i].size(); j++) {
               Card card = (Card) tableau[i].elementAt(j);
               card.draw(g, pileStr + i * (cardWidth + cardGap), yStr);
               yStr += card.faceUp ? faceUpStep : faceDownStep;
               g.setClip(0, 0, screenWidth, screenHeight);
            }
         }
         // stock
         int stockDepth = foundations[0].size() * 2 / pileLimits[7];
         if (foundations[0].size() > 0) {
            for (int j = 0; j <= stockDepth; j++) {
               ((Card) foundations[0].elementAt(0)).draw(g, pileStr - j, cardY - j);
            }
         }
         // waste
         if (foundations[1].size() > 0) {
            if (maxFan == 1) {
               int wasteDepth = Math.max(0, foundations[1].size() - fanCount) * 2 / pileLimits[7];
               for (int j = 0; j <= wasteDepth; j++) {
                  ((Card) foundations[1].elementAt(foundations[1].size() - 1))
                        .draw(g, pileStr + cardWidth + cardGap - j, cardY - j);
               }
            } else {
               for (int j = 0; j < fanCount; j++) {
                  ((Card) foundations[1].elementAt(foundations[1].size()
                        - (fanCount - j))).draw(g, pileStr + cardWidth + cardGap
                        + 6 * j, cardY);
               }
            }
         }
         // foundations
         for (int i = 0; i < 4; i++) {
            if (foundations[2 + i].size() > 0) {
               int j;
               // Searching back to the first card with stepsLeft -1 means only the still-settled
               // cards and those above them are drawn.
               for (j = foundations[2 + i].size() - 1; j > 0
                     && ((Card) foundations[2 + i].elementAt(j)).stepsLeft != -1; j--) {
               }
               for (; j < foundations[2 + i].size(); j++) {
                  ((Card) foundations[2 + i].elementAt(j)).draw(g, pileStr
                        + (3 + i) * (cardWidth + cardGap), cardY);
               }
            }
         }
         drawTimer(g);
         if (collecting) {
            if (sideMenuOpen) {
               drawSideMenu(g);
            }
            return;
         }
         if (!sideMenuOpen) {
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < flyingCards.size(); i++) {
               ((FlyingCard) flyingCards.elementAt(i)).draw(g);
            }
         }
         if (selection.size() == 0 && onTableau && cursorCard != null) {
            drawPointer(g, cursorCard.x, cursorCard.y + cardHeight / 2);
         } else if (!onTableau && selection.size() == 0) {
            // The top-row cursor maps regions to columns like moveToTopRow. In the waste it shifts
            // 6 px for each fanned card after the first.
            int pileX = pileStr + (curRegion + (curRegion > 1 ? 1 : 0))
                  * (cardWidth + cardGap) - 1;
            if (curRegion == 1) {
               pileX += fanCount > 1 ? (fanCount - 1) * 6 : 0;
            }
            drawPointer(g, pileX, cardY - 1 + cardHeight / 2);
         }
      }
      if (sideMenuOpen) {
         drawSideMenu(g);
         return;
      }
      paintHud(g);
   }

   /**
    * Draws the side menu
    */
   public void drawSideMenu(Graphics g) {
      int sw = menuBox.getWidth(), sh = menuBox.getHeight();
      int pileX = screenWidth - sw - 1;
      int pileY = screenHeight - sh - 1;
      g.setClip(0, 0, screenWidth, screenHeight);
      menuBox.draw(g, pileX, pileY);
      // Entries are centred vertically in the tile box with a row pitch of lineHeight + 3.
      int oy = (menuBox.getRows() * cellSize - sideMenuItems.size() * (lineHeight + 3)) / 2;
      for (int i = 0; i < sideMenuItems.size(); i++) {
         g.setClip(0, 0, screenWidth, screenHeight);
         String label = (String) sideMenuItems.elementAt(i);
         drawText(g, label, pileX + sw / 2, pileY + oy + i * (lineHeight + 3),
               TEXT_CENTER);
         if (i == selectedIndex) {
            // selector halves on both sides of the entry
            int str = pileX + (sw - label.length() * charWidth) / 2
                  - selectorImage.getWidth() / 2;
            int end = pileX + (sw + label.length() * charWidth) / 2 + 2;
            g.setClip(str, pileY + oy + i * (lineHeight + 3),
                  selectorImage.getWidth() / 2, selectorImage.getHeight());
            g.drawImage(selectorImage, str, pileY + oy + i
                  * (lineHeight + 3), Graphics.LEFT | Graphics.TOP);
            g.setClip(end, pileY + oy + i * (lineHeight + 3),
                  selectorImage.getWidth() / 2, selectorImage.getHeight());
            g.drawImage(selectorImage, end - (selectorImage.getWidth() / 2),
                  pileY + oy + i * (lineHeight + 3), Graphics.LEFT
                        | Graphics.TOP);
         }
      }
   }

   public void paintHud(Graphics g) {
      if (getState() != STATE_GAME) {
         drawCursor(g);
      } else {
         drawPileBack(g, screenWidth - 2 - cardSlotImage.getWidth(),
               screenHeight - 2 - cardSlotImage.getHeight() / 2, 6);
      }
   }

   public void drawPointer(Graphics g, int x, int y) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(pointerImage, x + cardWidth / 2, y, Graphics.LEFT | Graphics.TOP);
   }

   public void addFlyingCard(Card card, int x1, int y1, int size, boolean inRange) {
      // A held selected card is drawn 3 px raised. Height grows 5 px for each extra card in the
      // run.
      flyingCards.addElement(new FlyingCard(this, card.x
            - (cursorCard != null && cursorCard.selected ? 3 : 0), card.y
            - (cursorCard != null && cursorCard.selected ? 3 : 0), x1, y1,
            cardWidth, cardHeight + (size - 1) * 5, inRange));
   }

   public void drawText(Graphics g, String text, int x, int y, int anchor) {
      if (anchor == TEXT_CENTER) {
         // Centring assumes fixed-width glyphs: half of the length times charWidth.
         x -= text.length() * charWidth / 2;
      }
      text = text.toLowerCase();
      for (int i = 0; i < text.length(); i++) {
         g.setClip(x + i * charWidth, y, charWidth, lineHeight);
         String fonts = "abcdefghijklmnopqrstuvwxyz0123456789:?().!%+-=<>'\"/";
         // A character missing from the glyph string gives -1 and draws an unrelated part of the
         // image.
         int index = fonts.indexOf(text.substring(i, i + 1));
         g.drawImage(fontImage, x + i * charWidth - ((index % charsPerRow)
               * charWidth), y - ((index / charsPerRow) * lineHeight),
               Graphics.LEFT | Graphics.TOP);
      }
   }

   public void drawTimer(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(footerImage, 0, screenHeight, Graphics.BOTTOM
            | Graphics.LEFT);
      int sec, min;
      // The timer shows mm:ss and wraps minutes at 100. For example, 125000 ms reads 02:05.
      sec = (int) (playTimeMs / 1000) % 60;
      min = (int) ((playTimeMs / 60000) % 100);
      g.setClip(timerX, timerY, digitWidth, digitHeight);
      g.drawImage(digitImage, timerX - ((min / 10) % 10) * digitWidth, timerY,
            Graphics.LEFT | Graphics.TOP);
      g.setClip(timerX + digitWidth, timerY, digitWidth, digitHeight);
      g.drawImage(digitImage, timerX + digitWidth
            - (min % 10) * digitWidth, timerY, Graphics.LEFT | Graphics.TOP);
      g.setClip(timerX2, timerY, digitWidth, digitHeight);
      g.drawImage(digitImage, timerX2
            - (sec / 10) * digitWidth, timerY, Graphics.LEFT | Graphics.TOP);
      g.setClip(timerX2 + digitWidth, timerY, digitWidth, digitHeight);
      g.drawImage(digitImage, timerX2 + digitWidth
            - (sec % 10) * digitWidth, timerY, Graphics.LEFT | Graphics.TOP);
   }
}
