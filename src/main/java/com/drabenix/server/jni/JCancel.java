/*
 * Triggers TLXInitializer.initialize when the class loads, printing any TLException, and exposes
 * one static native call that takes an int handle.
 */
package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;

public class JCancel
        //-------------------
{
    static
    {
        try
        {
            TLXInitializer.initialize();
        }
        catch (TLException e)
        {
            // --- Todo: Log

            e.printStackTrace();
        }
    }

    public static native int cancelTape(int tapeHandle);

}
