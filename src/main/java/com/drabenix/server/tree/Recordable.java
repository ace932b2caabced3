/*
 * Reads or writes an object on a file channel, each call returning a long.
 */
package com.drabenix.server.tree;

import java.io.IOException;
import java.nio.channels.FileChannel;

public interface Recordable
{
    long readRecord(FileChannel fileChannel, boolean isItKeyOnly) throws IOException;

    long writeRecord(FileChannel fileChannel, long startOffset) throws IOException;
}
