package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;

/**
 * Every member is static. All native calls here except startUp, getUniqueID and the cache-size
 * calls go through STATIC_LOCK, so they run one at a time across all threads.
 */
final public class JDomain
{
    static {
        // Load native library
        try {
            // A failed initialize is only printed. The class still loads, so the failure surfaces
            // only when a native method is called.
            TLXInitializer.initialize();
        } catch (TLException e) {
            // Bad thing if we cannot initialize TLXInitializer.
            e.printStackTrace();
        }
    }

    static private final Object STATIC_LOCK      = new Object();
    static private       String TLX_SERVER_NAME = null;
    /**
     * startServer(...) sets this and IsSystemInitializing() reads it. JFile uses it to report the
     * admin database's data model version.
     */
    static private       boolean SYSTEM_INIT   = false;

////////////////// internal use only /////////////////////

    protected static long constructClientId(final int p_entryIdType, final long p_entryIdHandle, final boolean p_isLockJacs)
    {
        synchronized( STATIC_LOCK ) {
            return createClientId(p_entryIdType, p_entryIdHandle, p_isLockJacs);
        }
    }

    protected static void destroyClientId(final long p_tlxClientId)
    {
        synchronized( STATIC_LOCK ) {
            deleteClientId(p_tlxClientId);
        }
    }

    /** This < CODE >acquireMdsHandle < /CODE > function acquires the MDS handle from the native library.
     *  If this method is successful, <CODE>releaseMdsHandle</CODE>
     *  must be called at a later time to free it.
     * @return A native MDS handle.
     */
    protected static long acquireMdsHandle()
    {
        synchronized( STATIC_LOCK ) {
            return dupMdsHandle();
        }
    }

    /** This < CODE >releaseMdsHandle < /CODE > function use to free MDS handle
     */
    protected static void releaseMdsHandle(final long p_mdsHandle)
    {
        // Handles of zero or less are ignored, so releasing the result of a failed acquire does
        // nothing.
        if (p_mdsHandle > 0 ){
            synchronized( STATIC_LOCK ) {
                freeMdsHandle(p_mdsHandle);
            }
        }
    }

    /** This < CODE >getTLXServerName < /CODE > function use to get TLX server name
     */
    protected static String getTLXServerName() {
        // The outer check skips the lock once the name is cached. The inner check stops two
        // threads from both calling the native getter. A null result is not cached, so the native
        // call repeats until it returns a non-null name.
        if (null == TLX_SERVER_NAME) {
            synchronized( STATIC_LOCK ) {
                if (null == TLX_SERVER_NAME) {
                    TLX_SERVER_NAME = getMdsServerName();
                }
            }
        }
        return TLX_SERVER_NAME;
    }

    /** This < CODE >getTLXProperty < /CODE > function use to get TLX property
     */
    protected static String getTLXProperty(final String p_key, final String p_default) {
        synchronized( STATIC_LOCK ) {
            return getProperty(p_key, p_default);
        }
    }

    protected static long freeze(final long p_tlxClientId) {
        synchronized( STATIC_LOCK ) {
            return setTag(p_tlxClientId);
        }
    }

    ///////// native methods ///////////

    //JNI
    private    native static long   createClientId(final int p_entryIdType, final long p_entryIdHandle, final boolean isLockJacs);
    private    native static void   deleteClientId(final long p_tlxClientId);
    private    native static long   dupMdsHandle();
    private    native static void   freeMdsHandle(final long p_mdsHandle);
    private    native static String getMdsServerName();
    private    native static String getProperty(final String p_key, final String p_default);



    static native private int startUp(int option, String[] command_param, boolean initializing);

    public static void startServer (int option, String[] command_param, boolean initializing){
    	// Same as the four-argument form with system_initializing false.
    	startServer (option, command_param, initializing, false);
    }

    public static void startServer (int option, String[] command_param, boolean initializing, boolean system_initializing){
    	// The flag is set before startUp runs, so code reached during start-up already sees it.
    	// The startUp return value is discarded.
    	SYSTEM_INIT= system_initializing;
    	startUp(option, command_param, initializing);
	}

    static boolean IsSystemInitializing(){
    	return SYSTEM_INIT;
    }

    static private native long setTag(final long p_tlxClientId);
    static public  native String getUniqueID ();

    ////////// native methods //////////

    //JNI
    public native static void setCacheSize(long p_bytes);
    public native static long getCacheSize();
}
