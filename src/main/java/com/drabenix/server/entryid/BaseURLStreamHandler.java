package com.drabenix.server.entryid;

import com.drabenix.util.UnsyncStringBuffer;

import java.net.URL;
import java.net.URLStreamHandler;

public abstract class BaseURLStreamHandler extends URLStreamHandler
{
    /**
     * Converts a <code>URL</code> of a specific protocol to a String.
     *
     * @param url
     *            the URL.
     * @return a string representation of the URL.
     */
    @Override
    protected String toExternalForm(URL url)
    {
        UnsyncStringBuffer externalForm = new UnsyncStringBuffer();
        externalForm.append(url.getProtocol());
        externalForm.append("://");
        externalForm.append(url.getAuthority() == null ? "" : url.getAuthority());
        if (url.getFile() != null)
        {
            externalForm.append(url.getFile());
        }
        if (url.getRef() != null)
        {
            externalForm.append("#");
            externalForm.append(url.getRef());
        }

        return externalForm.toString();
    }
}
