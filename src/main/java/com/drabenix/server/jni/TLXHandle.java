/*
 * Supplies a long handle and reports whether one is currently available.
 */
package com.drabenix.server.jni;

import com.drabenix.error.TLException;

public interface TLXHandle
{
	public long getHandle() throws TLException;
	public boolean hasHandle() throws TLException;
}
