/*
 * Declares two methods returning a NativeBuffer, one for char data, one for byte data.
 */
package com.drabenix.server.xquery.update;

import com.drabenix.util.nio.NativeBuffer;

public interface UpdateBufferPool
{
NativeBuffer acquireCharBuffer();

NativeBuffer acquireByteBuffer();

}
