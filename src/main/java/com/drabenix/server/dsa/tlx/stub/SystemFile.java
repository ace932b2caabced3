package com.drabenix.server.dsa.tlx.stub;

import com.drabenix.util.io.IO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A flat random access, local file. Wraps a platform specific file in
 * our own interface so that we can abstract the location and implementation
 * of field storage.
 */
public class SystemFile {

    private SystemFieldMetaData m_metaDataFile;
    private RandomAccessFile m_internalFile;
    private boolean m_write;
    private String m_documentId;

    /**
     * Opens the data file "rw" when writing and "r" otherwise, and opens the field metadata in the
     * same mode. In read mode a missing file raises FileNotFoundException; "rw" creates it.
     */
    public SystemFile(String documentId, boolean write) throws FileNotFoundException {
        m_write = write;
        m_documentId = documentId;
        m_internalFile = new RandomAccessFile(m_documentId, m_write ? "rw" : "r");
        m_metaDataFile = new SystemFieldMetaData(m_documentId, m_write);
    }

    /**
     * Given a start offset and a length, try and read data into the given buffer at the offset supplied.
     * Returns <code>0</code> if no data is stored for the request, otherwise the count reported by the
     * underlying file read.
     *
     * @param fieldNumber                The given field we're reading data in.
     * @param offsetToStartReadingFromIn The offset of the field to start reading data from.
     * @param buffer                     The buffer to put the data read with the offset supplied.
     * @param offsetInBuffer             The offset to start placing in the byte[]
     * @param lengthOfDataToReadIn       the length of data to read in from the offset.
     * @return a count of the length of data read in.
     * @throws IOException
     */
    public int read(int fieldNumber, int offsetToStartReadingFromIn, byte[] buffer, int offsetInBuffer, int lengthOfDataToReadIn) throws IOException {
        // The metadata maps a field number, field offset and length to a byte position in the data
        // file. -1 means nothing is stored there, which is reported as 0 bytes read.
        int fileOffset = m_metaDataFile.get(fieldNumber, offsetToStartReadingFromIn, lengthOfDataToReadIn);
        int readCount = 0;

        if (fileOffset == -1) {
            readCount = 0;
        } else {
            m_internalFile.seek(fileOffset);
            // The count is passed through as is, so it can be lower than requested, or -1 at end
            // of file.
            readCount = m_internalFile.read(buffer, offsetInBuffer, lengthOfDataToReadIn);

        }
        return readCount;
    }

    /**
     * Writes the given buffer out to the fields given and also to the underlying system file.
     *
     * @param fieldNumber                The field number being written.
     * @param offsetOfFieldToWriteTo     The offset in the field to write to.
     * @param buffer                     The data that we will be writing out.
     * @param offsetInBuffer             The buffer's offset.
     * @param lengthOfDataToReadIn       the length of data to be written to the field.
     * @throws IOException
     */
    public void write(int fieldNumber, int offsetOfFieldToWriteTo, byte[] buffer, int offsetInBuffer, int lengthOfDataToReadIn) throws IOException {
        // The position recorded is the current file length, so the file pointer is moved to end of
        // file before writing. Positions are held as int, so they
        // must stay below 2^31.
        m_internalFile.seek(m_internalFile.length());
        m_metaDataFile.add(fieldNumber, offsetOfFieldToWriteTo, (int) m_internalFile.length(), lengthOfDataToReadIn);
        m_internalFile.write(buffer, offsetInBuffer, lengthOfDataToReadIn);
    }

    /**
     * Sets the file pointer of the underlying file to the specified offset.
     */
    public void seek(long offset) throws IOException {
        m_internalFile.seek(offset);
    }

    /**
     * Closes the localfile bound to this field store.
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // The data file is closed first. Metadata is saved only for a writable file and destroyed
        // otherwise.
        IO.close(m_internalFile);
        if (m_write) {
            m_metaDataFile.save();
        } else {
            m_metaDataFile.destroy();
        }
    }
}
