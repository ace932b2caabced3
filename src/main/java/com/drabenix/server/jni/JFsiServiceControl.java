package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;

/**
 * A <CODE>JFsiServiceControl</CODE> object allows you to lock Pick file databases,
 * unlock items and list open files used by the Server.
 */
public class JFsiServiceControl extends JNativeObject
{
    static{
        // Load native library
        try {
            // A failed initialize is only printed. The class still loads, and failures show up at
            // the first native call.
            TLXInitializer.initialize();
        } catch (TLException e) {
            // Bad thing if we cannot initialize TLXInitializer.
            e.printStackTrace();
        }
    }

    // AMS wide char representation
    /**
     * The pick wide char representation for value mark.
     */
    public static final char WIDE_VAL_MARK    = (char)0xFDFD;
    /**
     * The pick wide char representation for sub-value mark.
     */
    public static final char WIDE_SUB_VAL_MARK= (char)0xFDFC;
    /**
     * The pick wide char representation for attribute mark.
     */
    public static final char WIDE_ATTRIB_MARK = (char)0xFDFE;

    /**
     * The servername is never used in the new implementation.
     */
    private String servername;
    /**
     * No longer supported; always throws <CODE>UnsupportedOperationException</CODE>.
     * @param p_serverName The server name, for example <CODE>user@server.example</CODE>
     */
    public JFsiServiceControl(String p_serverName)
    {
      // The only constructor always throws, so neither this class nor a subclass can be
      // constructed normally. The native create and delete overrides are therefore not reached
      // through an instance. The WIDE_* marks above hold the same characters as SYM_VM, SYM_SVM
      // and SYM_AM in JConstants.
      throw new UnsupportedOperationException("no longer support from TL.2.0.0");
    }

    /**
     * Creates the native service control object.
     * @see JNativeObject
     */
    @Override
    protected native long createNativeObject() throws Exception;


    /**
     * Frees the native service control object.
     * @see JNativeObject
     */
    @Override
    protected native void deleteNativeObject(long handle);


    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This method provides lock information on individual or multiple tables.
     * @param p_verbose A boolean value indicating if the list is verbose or terse
     * @return A string containing lock information of each table
     */
    public native String listItemLocks(boolean p_verbose);

    /**
     * This method lists all the files opened on the TL server.
     * @param p_verbose A boolean value indicating if the list is verbose or terse
     * @return A string containing the names of all the open TL tables on the server
     */
    public native String listOpenFiles(boolean p_verbose);

    /**
     * This method unlocks all the locked items in the TL server.
     */
    public native void unlockAllItems(long p_filehandle);

    /**
     * Unlocks an item on the TL server.
     */
    public native void unlockItem(long p_filehandle);

}
