package com.drabenix.server.tlx;

import com.drabenix.error.TLException;

/**
 * Allows for the loading of the tljs native library when the component is first used. 
 */
public class TLXInitializer
{
	/**
	 * Native shared library name; the platform suffix is automatically appended 
	 */
	public static final String LIBRARY_NAME = "tljs";
	
	/**
	 * Track our initialization state.
	 */
	private static boolean m_bInitialized = false;
	
	/**
	 * Initialize the JNI communication layer.
	 * 
	 * @throws TLException
	 */
	public static synchronized boolean initialize() throws TLException
	{
		// synchronized, so concurrent first calls load the library only once. The flag is set only
		// after a successful load, so a failed load throws here and a later call tries again.
		if (!m_bInitialized)
		{

			try
			{
				// The JVM maps the bare name to the platform file, e.g. libtljs.so on Linux or
				// tljs.dll on Windows.
				System.loadLibrary(LIBRARY_NAME);
			
				//Set our state
				m_bInitialized = true;
			}
			catch (UnsatisfiedLinkError error)
			{
				throw new TLException(error);
			}
		}
		
		return m_bInitialized;
	}
}
