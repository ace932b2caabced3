/*
 * Integer codes for query lock modes, kept apart from the default lock timeout and the
 * unlimited-timeout sentinel.
 */
package com.drabenix.server.jni;

public interface QueryLockType
{
	int QUERYLOCK_NOLOCK = 0;	
	int QUERYLOCK_EXCLUSIVE = 1;
	int QUERYLOCK_LONGTERM = 2;
	int QUERYLOCK_READONLY = 3;
	int QUERYLOCK_READCOMMITTED = 4;
	
	int QUERYLOCK_EXCLUSIVE_READTHROUGH = 9;
	int QUERYLOCK_READTHROUGH = 10;

	int DEFAULT_QUERYLOCK_TIMEOUT = 6000;
	
	// Holding lock indefinitely
	int INFINITE_TIMEOUT = -1;
	
}
