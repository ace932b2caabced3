/*
 * Counts the files at a path, handing directories to a native routine that the static initializer
 * links once when the class loads. A failed link is only reported, on standard output and in the
 * system log, so later calls fail at the native method and countFiles turns that into -1.
 */
package com.drabenix.server.datasources.file.jni;

import com.drabenix.server.xquery.ServerRuntime;

import java.io.File;

public class JniFileSystemUtility {
	
	static {
		try {
			System.loadLibrary("tlasync");
		} catch(UnsatisfiedLinkError e) {
			System.out.println("\n--------------------------- WARNING ----------------------");
			System.out.println("| Unable to load [tlasync] native library.");
			System.out.println("------------------------------------------------------------\n");
			ServerRuntime.getInstance().getSystemLog().error(e.getMessage());
		}
	}
	
	private static native int count(final String directory, final boolean recursive);
	
	public static int countFiles(final File directory, final boolean recursive) {
		int count = 0;
		
		try { 
			if(directory.exists()) {
				if(directory.isDirectory()) {
					count = JniFileSystemUtility.count(directory.getPath(), recursive);
				} else {
					count = 1;
				}
			}
		} catch(Exception | UnsatisfiedLinkError e) {
			count  = -1;
			ServerRuntime.getInstance().getSystemLog().error(e.getMessage());
		}
		return count;
	}

}
