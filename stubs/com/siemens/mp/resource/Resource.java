/*
 * Stand-in for the Siemens phone API's resource access (com.siemens.mp.resource.Resource), which
 * no registry serves. It keeps only the call that SolitaireCanvas makes. The phone's built-in
 * icons are not on the emulator, so there is no icon to give.
 */
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {
   /**
    * Returns the phone's icon for the center key.
    * 
    * @param type
    *           the icon type
    * @return null: the stand-in has no icons
    */
   public static Image getCenterKeyIcon(int type) {
      return null;
   }
}
