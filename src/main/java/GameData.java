import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game and keeps its strings, settings, saved game and
 * high scores.
 */
public class GameData extends MIDlet {
   // Record store that holds the settings, the save slots and the high scores
   static final String STORE_NAME = "solitaire";

   // Number of save slots
   static final int SLOT_COUNT = 13;

   // Entries of the high score table
   static final int MAX_SCORES = 5;

   private static Random random = new Random();

   /** The screen shown while the game loads */
   public Displayable display;

   /** The command that buildCommands puts on the loading screen */
   public Command statusCommand;

   /** Option flags that the canvas sets: music and sound effects play only when on */
   public boolean musicOn;

   public boolean sfxOn;

   public boolean helpOn;

   public boolean optionsOn;

   /** High score table: entries in use, dates of the wins and scores */
   public int scoreCount;

   public String[] scoreDates = new String[MAX_SCORES];

   public int[] scoreValues = new int[MAX_SCORES];

   /** The game canvas */
   public SolitaireCanvas canvas;

   Hashtable strings;

   Hashtable settings = new Hashtable();

   byte[][] slots = new byte[SLOT_COUNT][];

   /**
    * Starts the game on the first call; later calls resume it.
    */
   protected void startApp() throws MIDletStateChangeException {
      // The MIDlet calls startApp again after a pause, and the game must not be rebuilt then.
      if (canvas != null) {
         return;
      }
      // The strings are needed by getString just below. The store must be read before loadOptions
      // reads the settings.
      readStrings();
      readStore();
      display = new Form(getString(0));
      statusCommand = new Command(getString(21), Command.SCREEN, 0);
      display.addCommand(statusCommand);
      Display.getDisplay(this).setCurrent(display);
      try {
         canvas = new SolitaireCanvas(this);
      } catch (IOException e) {
         // A canvas that fails to load its resources stops the MIDlet from starting.
         throw new MIDletStateChangeException(e.toString());
      }
      canvas.loadOptions();
      canvas.enterState(SolitaireCanvas.STATE_LOAD);
   }

   /**
    * The canvas stops its own threads when it is hidden.
    */
   protected void pauseApp() {
   }

   /**
    * Saves the options and ends the MIDlet.
    */
   public void destroyApp(boolean unconditional) {
      canvas.saveOptions();
      notifyDestroyed();
   }

   /**
    * Reads a resource of the jar.
    * 
    * @param name
    *           resource name
    * @return its bytes, or null when there is none
    */
   public static byte[] readFile(String name) {
      InputStream in = GameData.class.getResourceAsStream(name);
      if (in == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[1024];
         // read returns -1 at the end of the stream.
         for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         // A read error is reported the same way as a missing resource.
         return null;
      }
   }

   /**
    * Reads a packed resource: the jar entry named by the decimal id.
    * 
    * @param id
    *           resource id
    * @return its bytes, or null when the jar carries none
    */
   public static byte[] loadResource(int id) {
      return readFile("/" + id);
   }

   /**
    * Returns the format of packed media: its index in
    * SolitaireCanvas.mimeTypes plus 3 (MIDI).
    */
   public int getMediaOffset() {
      return 3;
   }

   /**
    * Returns a random number from 0 to n - 1.
    */
   public static int randomIndex(int n) {
      // Random.nextInt throws IllegalArgumentException when n is 0 or less.
      return random.nextInt(n);
   }

   /**
    * Returns a string of the strings file.
    * 
    * @param id
    *           string id
    */
   public String getString(int id) {
      // Returns null for an id that the strings file does not hold.
      return (String) strings.get(new Integer(id));
   }

   /**
    * Reads /strings.txt: one string a line, as id=text, with \n for a line
    * break.
    */
   void readStrings() {
      strings = new Hashtable();
      String text;
      try {
         text = new String(readFile("/strings.txt"), "UTF-8");
      } catch (IOException e) {
         // If decoding fails, the table stays empty and every getString returns null.
         return;
      }
      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         if (end == -1) {
            // The last line may have no line break.
            end = text.length();
         }
         String line = text.substring(start, end);
         start = end + 1;
         int eq = line.indexOf('=');
         // Lines without '=' or with an empty id are skipped.
         if (eq > 0) {
            StringBuffer value = new StringBuffer();
            for (int i = eq + 1; i < line.length(); i++) {
               char c = line.charAt(i);
               // Only the two characters backslash and n are turned into a line break. Any other
               // backslash is kept as it is.
               if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                  c = '\n';
                  i++;
               }
               value.append(c);
            }
            strings.put(new Integer(Integer.parseInt(line.substring(0, eq))),
                  value.toString());
         }
      }
   }

   /**
    * Returns a setting, or null when it is unset.
    */
   public String readSetting(String key) {
      return (String) settings.get(key);
   }

   /**
    * Changes a setting.
    * 
    * @param value
    *           the new value, or null to remove the setting
    * @param commit
    *           true to write the store
    */
   public void saveSetting(String key, String value, boolean commit) {
      // Hashtable rejects null values, so null has to remove the key.
      if (value == null) {
         settings.remove(key);
      } else {
         settings.put(key, value);
      }
      // Passing false lets a caller make several changes and write the store once.
      if (commit) {
         writeStore();
      }
   }

   /**
    * Returns the data of a save slot, or null when it is empty.
    */
   public byte[] loadSlot(int slot) {
      return slots[slot];
   }

   /**
    * Changes a save slot.
    * 
    * @param slot
    *           0 to 12
    * @param data
    *           the new data, or null to empty the slot
    * @param commit
    *           true to write the store
    */
   public void saveSlot(int slot, byte[] data, boolean commit) {
      slots[slot] = data;
      if (commit) {
         writeStore();
      }
   }

   /**
    * Enters a score in the high score table when it is among the best.
    * 
    * @param score
    *           score of the won game
    * @return STATE_INFO when the score entered the table, else STATE_MENU
    */
   public int addHighScore(int score) {
      // The scan moves up past lower scores only. A tie therefore goes below the equal score
      // already in the table. With 900, 500, 300, a new 500 lands at index 2.
      int pos = scoreCount;
      while (pos > 0 && scoreValues[pos - 1] < score) {
         pos--;
      }
      // This is reached only when the table is full and the score is no higher than its last
      // entry.
      if (pos == MAX_SCORES) {
         return SolitaireCanvas.STATE_MENU;
      }
      // When the table is full, the count stays the same and the shift below drops the last entry.
      if (scoreCount < MAX_SCORES) {
         scoreCount++;
      }
      for (int i = scoreCount - 1; i > pos; i--) {
         scoreDates[i] = scoreDates[i - 1];
         scoreValues[i] = scoreValues[i - 1];
      }
      Calendar now = Calendar.getInstance();
      // Calendar months start at 0. The parts are not zero padded.
      scoreDates[pos] = now.get(Calendar.YEAR) + "/"
            + (now.get(Calendar.MONTH) + 1) + "/"
            + now.get(Calendar.DAY_OF_MONTH);
      scoreValues[pos] = score;
      writeStore();
      return SolitaireCanvas.STATE_INFO;
   }

   /**
    * Reads the settings, save slots and high scores from the record store.
    */
   void readStore() {
      try {
         // true creates an empty store on the first run.
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         // Everything sits in record 1, in this order: settings count and UTF pairs, then 13 slots
         // each as a length and its bytes, then the score count and date/score pairs. writeStore
         // must write the same order.
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                  store.getRecord(1)));
            for (int n = in.readInt(); n > 0; n--) {
               settings.put(in.readUTF(), in.readUTF());
            }
            for (int i = 0; i < SLOT_COUNT; i++) {
               int length = in.readInt();
               // -1 marks an empty slot. A length of 0 gives an empty array, not null.
               if (length >= 0) {
                  slots[i] = new byte[length];
                  in.readFully(slots[i]);
               }
            }
            scoreCount = in.readInt();
            for (int i = 0; i < scoreCount; i++) {
               scoreDates[i] = in.readUTF();
               scoreValues[i] = in.readInt();
            }
         }
         store.closeRecordStore();
      } catch (Exception e) {
         // A damaged record leaves whatever was read before the failure.
         e.printStackTrace();
      }
   }

   /**
    * Writes the settings, save slots and high scores to the record store.
    */
   void writeStore() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // This must mirror the read order in readStore.
         out.writeInt(settings.size());
         for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) settings.get(key));
         }
         for (int i = 0; i < SLOT_COUNT; i++) {
            if (slots[i] == null) {
               // -1 keeps an empty slot apart from one holding zero bytes.
               out.writeInt(-1);
            } else {
               out.writeInt(slots[i].length);
               out.write(slots[i]);
            }
         }
         out.writeInt(scoreCount);
         for (int i = 0; i < scoreCount; i++) {
            out.writeUTF(scoreDates[i]);
            out.writeInt(scoreValues[i]);
         }
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         // The first record added to a new store gets id 1, which is the id readStore reads.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         // Failures are only printed, and the caller is not told.
         e.printStackTrace();
      }
   }
}
