package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;

/**
 * This class allows you to run communication commands to retrieve
 * information such as tape labels. The native library is loaded
 * through <code>TLXInitializer</code>.
 */
public class JTape
{
    static{
        // Load native library
        try {
            // A failed initialize is only printed. The class still loads, so a failure appears
            // only when readLabel is called.
            TLXInitializer.initialize();
        } catch (TLException e) {
            // Bad thing if we cannot initialize TLXInitializer.
            e.printStackTrace();
        }
    }

  /**
   *   This method reads the label off of tape device.
   *
   * @param  p_deviceName   High level tape device name
   *   For UNIX </br>
   *   Use either the "/dev/rmt/" or "/dev/rmt:" followed by
   *   a positive number. For example, /dev/rmt:0 or /dev/rmt/0 are
   *   valid tape devices</br>
   *   For NT and Win</br>
   *   Use "<C>ES</C>" extension followed by name of the tape device.
   *   For example, <C>ES.\\.\TAPE0</C> is a valid tape device
   *   under NT/Win.</br>
   * @return  label string
   */
  public static native String readLabel(String p_deviceName);

  /**
   * readLabel is static, so no instance is needed to call it. Constructing one does no work beyond
   * the class's static initializer.
   */
  public JTape() {
  }
}
