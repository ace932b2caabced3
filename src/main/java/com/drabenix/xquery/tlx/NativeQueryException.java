/*
 * Message-only subclass of the error package's NativeQueryException; it passes null as the second
 * argument.
 */
package com.drabenix.xquery.tlx;

public class NativeQueryException
    extends com.drabenix.xquery.error.NativeQueryException
{
    public NativeQueryException(String msg)
    {
        super(msg, null);
    }

}
