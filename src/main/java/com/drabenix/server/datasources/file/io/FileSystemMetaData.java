/*
 * Adapts MetaData to stream input. The whole stream is first read into memory and then parsed by
 * the inherited byte-array read, starting at offset 0.
 */
package com.drabenix.server.datasources.file.io;

import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.xml.types.XSBoolean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSystemMetaData extends MetaData
{
    /**
     * Constructor for instantiation through factories.
     */
    public FileSystemMetaData()
    {
        // Factory-built instances start with an EMPTY completion flag and no message.
        super(XSBoolean.EMPTY, null);
    }

    /**
     * Constructor for instantiation through invokers.
     */
    public FileSystemMetaData(XSBoolean completion, String message)
    {
        super(completion, message);
    }
    
    public void read(InputStream is) throws IOException
    {
        // Read the whole stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2096];
        int bytesRead = -1;

        // Reads 2096-byte chunks until read returns -1 at end of stream.
        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1)
        {
            baos.write(buffer, 0, bytesRead);
        }

        baos.flush();

        super.read(baos.toByteArray(), 0);
    }
}
