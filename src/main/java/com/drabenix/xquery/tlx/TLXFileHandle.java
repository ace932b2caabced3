/*
 * Access to a native handle, which a caller can later release.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;

public interface TLXFileHandle {
	public long getHandle() throws TLException;
	public void release() throws TLException;
}
