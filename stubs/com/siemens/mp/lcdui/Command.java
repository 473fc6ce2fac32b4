/*
 * Stand-in for the Siemens phone API's command class (com.siemens.mp.lcdui.Command), which no
 * registry serves. It keeps only the constructor that SolitaireCanvas calls; the icon that a
 * Siemens phone shows on its center key is not shown by MicroEmulator and is dropped.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {
   /**
    * Creates a command with an icon.
    * 
    * @param label
    *           the label
    * @param commandType
    *           one of the MIDP command types
    * @param priority
    *           the priority
    * @param icon
    *           the center key icon, not shown here
    */
   public Command(String label, int commandType, int priority, Image icon) {
      super(label, commandType, priority);
   }
}
