package com.drabenix.server.replication.redo.io;

import com.drabenix.error.TLException;
import com.drabenix.error.server.RedologCouldNotBeFoundException;
import com.drabenix.error.server.ServerStandbyModeRequiredException;
import com.drabenix.server.Server;
import com.drabenix.server.backup.BackupStaging;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.replication.AbstractReplicationResourceProvider;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.processor.RedoLogProcessor;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.tree.PersistentRecord;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.common.ZipUtils;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 
 * The RedoLog class is responsible for managing the 
 * underlying redo-log file.  
 *
 */
public class RedoLog {
    /**
     * The reserved space in the redo-file header segment.
     */
    public final static int HEADER_RESERVED = 64;

    /**
     * The offet for the transaction-id entry.
     */
    public final static long NEXT_TXID_OFFSET = 0;

    /**
     * The offet for the commited tranasction-id entry.
     */
    public final static long LAST_COMMITTED_TXID_OFFSET = 8;

    /**
     * The offet for the next key entry.
     */
    public final static long NEXT_KEY_OFFSET = 16;

    /**
     * The file name of this redo log.
     */
    private static final String REDO_FILENAME =
        RedoConstants.REDO_DIR
            + File.separator
            + "tlredo.log";

    /** The underline file channel */
    protected FileChannel m_fileChannel;

    /** The current position in the redo-log */
    protected long m_position;

    /** The current underlying redo-log */
    protected File m_file;

    /** The next persistence key */
    protected long m_nextPrefixKey;

    /** The Redo.log processor */
    protected RedoLogProcessor m_processor;

    /** The flag indicate if the repo.log is under processing */
    protected boolean m_isProcessing;

    /** The underlying roller-over utility */
    private RedoLogRolloverHandler m_rolloverHandler;
    private String ZIP_REDOLOG_FILE;

    /**
     * The redofile destination (may also be a zip file) to stream over in 
     * prior to a replication process (re)start. 
     * 
     * @param logFileRef
     * @throws TLException
     */
    public RedoLog(final URI logFileRef) throws TLException {

        try {
            m_file = new File(logFileRef);

            if (!m_file.exists()) {
                RedologCouldNotBeFoundException notFound =
                    new RedologCouldNotBeFoundException();
                notFound.setArguments(logFileRef.toString());
                throw notFound;
            }

            m_fileChannel = new RandomAccessFile(m_file, "rw").getChannel();
            // A file given by URI must already exist and is never created here. Keys start at 1
            // without reading its header.
            m_position = HEADER_RESERVED;
            m_nextPrefixKey = 1;
            initRolloverHandler();
            initRedoProcessor();
            m_isProcessing = false;
            // The archive name is fixed when the instance is built, as tlredo-<milliseconds>.zip
            // in the redo directory. Its dash and .zip ending keep it out of the rollover filter,
            // which only takes names starting with tlredo_ and ending with .log.
            ZIP_REDOLOG_FILE =
                new UnsyncStringBuffer(RedoConstants.REDO_DIR)
                    .append(File.separator)
                    .append("tlredo-")
                    .append(System.currentTimeMillis())
                    .append(".zip")
                    .toString();
        } catch (IOException e) {
            throw new TLException(e);
        }
    }

    public RedoLog() throws TLException {

        try {
            // A new file has only a zeroed header, so keys start at 1. An existing file supplies
            // its last stored key from the header.
            if (initFileAndChannel()) {
                // the redo log did not existed before ...
                // start at 1
                m_nextPrefixKey = 1;
            } else {
                // init the next redo key 
                initNextKey();
            }
            // init the rollover engine 
            initRolloverHandler();
            // The first record starts right after the 64-byte header.
            m_position = HEADER_RESERVED;
            initRedoProcessor();
            m_isProcessing = false;
            ZIP_REDOLOG_FILE =
                new UnsyncStringBuffer(RedoConstants.REDO_DIR)
                    .append(File.separator)
                    .append("tlredo-")
                    .append(System.currentTimeMillis())
                    .append(".zip")
                    .toString();
        } catch (IOException e) {
            throw new TLException(e);
        }
    }

    /**
     * 
     * The processing of the redo.log entries is based on a mode.  
     * The server must be in standby-mode.
     * 
     * @param xQueryRuntime the queryRuntime API to operate with.
     * @throws TLException any error causing its termination.
     */
    public void process(QueryRuntime xQueryRuntime)
        throws TLException {
        // You are not allowed to proceed on the a
        // redo.log if the server is not in STANDBY MODE. 
        validateServerState();

        // perform processing... 
        if (m_file.exists() && m_file.length() > 0) {
            // maintain the file descriptor around
            try {
                // The length is taken once, so records appended while this loop runs are not
                // processed in this call.
                long fileRemaining = m_file.length();
                while (m_position < fileRemaining) {
                    m_fileChannel = m_fileChannel.position(m_position);
                    // read the next available file
                    PersistentRecord nextPR = readRecord();
                    // proceed
                    assert (m_processor != null) : "Invalid redo log processor.";
                    // readRecord has already moved m_position past the record, so the loop ends
                    // once it reaches the captured length.
                    m_processor.proceed(
                        xQueryRuntime,
                        nextPR,
                        0);
                }
            } catch (IOException e) {
                throw new TLException(e);
            } finally {
                // Make sure to close this guy ...
                // The ChannelClosedException is ignored.
                try {
                    // The channel is closed whether processing succeeds or fails. This instance
                    // cannot read or write again until initFileAndChannel reopens it.
                    if (m_fileChannel != null)
                        m_fileChannel.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Load this redo-log. The implementing class decides if the load is being
     * done on a disabled redo-log or on the exisiting open one.
     */
    public PersistentRecord load(final boolean writeMetaData)
        throws TLException {

        PersistentRecord lastPR = null;

        // File.length() returns 0 for a missing file, so reading it before the exists check does
        // no harm, and an empty file skips all loading.
        long fileRemaining = m_file.length();

        if (m_file.exists() && fileRemaining > 0) {

            try {
                // An exception will be thrown by the parent if a
                // processing error has occured.
                if (writeMetaData)
                    while (m_position < fileRemaining) {
                        m_fileChannel.position(m_position);
                        lastPR = readRecord();
                    }
                else
                    m_fileChannel.position(fileRemaining);

            } catch (IOException e) {
                throw new TLException(e);
            }

            // Only a publisher resynchronizes its key and transaction-ids from what was loaded.
            if (Server.isPublisher()) {
                if (lastPR != null) {
                    // The next key follows the last record's key, so a last key of 41 leaves
                    // the next key at 42.
                    m_nextPrefixKey = lastPR.getKey() + 1;
                    // call the manager to synch the metadata (i.e TRANSID) 
                    RedoLogManager.getInstance().onLoadSynchronizeTransactionIds(
                        lastPR);
                } else {
                    // read the meta data info from the redo log file header. 
                    // and synchronize the redo log manager. 
                    try {
                        // With no records read, the header values (as written by
                        // overwriteTransactionIds) are the only source for the transaction-ids.
                        long nextTId =
                            readMetaDataFromHeaderBaseOnPostion(NEXT_TXID_OFFSET);
                        long lastCommitedTId =
                            readMetaDataFromHeaderBaseOnPostion(LAST_COMMITTED_TXID_OFFSET);

                        RedoLogger.getInstance().logInfo(
                            "Next assigned transaction-id: " + nextTId);

                        RedoLogger.getInstance().logInfo(
                            "Last committed transaction-id: " + lastCommitedTId);

                        RedoLogManager.onLoadSynchronizeTransactionIds(
                            nextTId,
                            lastCommitedTId);
                    } catch (IOException e) {
                        throw new TLException(e);
                    }
                }
            }
        }

        return lastPR;
    }

    /**
     * Close the redo-log and release its underlying resources 
     * 
     * @throws IOException if an I/O error has occured.
     * @see RedoLog
     */
    public synchronized void close() throws IOException {
        m_fileChannel.close();
    }

    /**
     * Return the fileChannel impl used.
     * 
     * @return the file channel.
     */
    public synchronized FileChannel getChannel() {
        return m_fileChannel;
    }

    /**
     * Return the underlying redo-file being used.
     * 
     * @return the redo-log underlying file.
     */
    protected synchronized File getRedoFile() {
        return m_file;
    }

    /**
     *  
     * Check if the current redo-log, if enabled, needs to be rolled over.
     * 
     * @throws IOException if an I/O occurs.
     * @see RedoLogRolloverHandler#rollover(File, FileChannel)
     */
    public synchronized void rollover() throws IOException {

        // check then roll the current redo-log as necessary; a failed rename
        // has closed the channel too, so the same file is opened again.
        if (m_rolloverHandler.rollover(m_file, m_fileChannel) || !m_fileChannel.isOpen())
            // new file creation started.
            initFileAndChannel();
    }

    /**
     * This predicate indicates if the redo log 
     * is enabled. 
     * 
     * @return a boolean indicating if the redo-log is enabled.
     */
    public boolean isEnabled() {
        return m_rolloverHandler.isEnabled();
    }

    /**
     * Perform all redo log related lifecycle.
     * 
     * @throws IOException if an I\O occurs
     */
    public synchronized void lifecycle() throws IOException, TLException {
        // Have to bind back with the BackupStaging instance. 
        if (BackupStaging.getInstance().isStarted()) {
            // close this redo-log and just create a new one. 
            m_fileChannel.close();
            // This only runs while a backup staging is started. The channel was closed first so
            // the delete can succeed, and a failed first delete is tried once more. The key
            // counter is not reset, so keys keep rising in the new file.
            boolean deleted = m_file.delete();

            if (!deleted)
                // attempt to delete again if the first failed
                // on some platform like UNIX, a secondary delete operation is 
                // usually needed. 
                deleted = m_file.delete();

            assert deleted : "failure on delete the current redo log file.";

            // Rolled files are deleted too, so after this only a new empty redo file remains.
            m_rolloverHandler.reset();

            // rebuild respectively ... the file AND the channel 
            initFileAndChannel();

            // Reset last, so the same staging does not drop the log again on the next call.
            BackupStaging.getInstance().reset();
        }
    }

    /**
     * Employed to disable the redo logs whose behavior is specified by a flag. 
     * 
     * @param zip indicate if the <code>Redo.Log.*</code> files must be compressed and 
     * made available for later usage, signature/auditability issues.
     * 
     * @throws IOException if an I\O occurs
     */
    public synchronized void disable(final boolean zip) throws IOException {
        // The channel is closed before zipping and deleting, and it is not reopened here.
        m_fileChannel.close();

        // check if we must zip all the archived files
        if (zip) {
            // Zipping comes before any deletion. The list holds every rolled file plus the active
            // redo file.
            boolean zipped =
                ZipUtils.zip(
                    new File(ZIP_REDOLOG_FILE),
                    m_rolloverHandler.getRedoLogFiles());
            assert zipped : "failed on zipping files while disable redo log files";
        }
        // delete the file     	
        if (!new File(REDO_FILENAME).delete())
            new File(REDO_FILENAME).delete();

        // reset the roll-over engine to its default state by deleting
        // its previous archived files.
        m_rolloverHandler.reset();
    }

    /**
     * 
     * Perform the transfer of the redo-log file to the destination channel.
     * This operation is blocking while it is in operation. 
     * 
     * @param xQueryRuntime
     * @param resourceProvider the default implementation that stream over the remote-channel
     * the data. Any implementation is applicable allowing the default implementation
     * be overriden.
     * 
     * @see AbstractReplicationResourceProvider 
     * @throws TLException if anything should go wrong during the operation.
     */
    public synchronized void stream(
        QueryRuntime xQueryRuntime,
        AbstractReplicationResourceProvider resourceProvider)
        throws TLException {
        // wait until a processing is done
        while (m_isProcessing) {
            try {
                // wait() releases this monitor until reset() calls notify(). An interrupt ends
                // the wait with an error, and the flag is checked again after each wake-up.
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TLException(e);
            }
        }

        try {
            // log and rethrow any failure
            resourceProvider.provide(xQueryRuntime);
        } catch (TLException e) {
            TraceLogMessage.error(
                "Error on stream back the redo log file request from slave machine.",
                e);
            throw e;
        }
    }

    /**
     * Return the current available prefix key and advance it by one.
     * 
     * @return the current available prefix key. 
     */
    public synchronized long getNextKey() {
        // Post-increment returns the current key and moves on, so a counter at 5 hands out 5 and
        // leaves 6.
        return m_nextPrefixKey++;
    }

    /**
     * Sets the processing state for this class and disallowing write operations onto this one.
     */
    public synchronized void setProcessing() {
        m_isProcessing = true;
    }

    /**
     * Reset the internal state of this class at the point of creation.
     * Notify any blocked thread that the initial-state of the redo-log 
     * has changed.
     * @see #stream(QueryRuntime, AbstractReplicationResourceProvider)
     * @see #getCurrentReceptionKey()
     */
    public synchronized void reset() {
        // allow other thread to resume.         
        m_isProcessing = false;
        // notify() wakes a single waiter, matching the single wait in stream.
        notify();
    }

    /**
     * Return the underlying redo-log handler.
     * 
     * @return a redo-log handler.
     */
    public RedoLogRolloverHandler getRedoLogHandler() {
        return m_rolloverHandler;
    }

    /**
     * Overwrite the transaction-ids in the redo-log (random) file. Usually this 
     * operation is performed for redo-log file coming over the wire. 
     * 
     * @param nextTId the next usable transaction-id.
     * @param committedTId the last committed transaction-id.
     * @throws IOException if an error occurs while accessing the underlying 
     * redo-log file.
     */
    public void overwriteTransactionIds(
        final long nextTId,
        final long committedTId)
        throws IOException {

        //replace the 'next transId'
        byte[] bytes = NativeLong.longToByte(nextTId);
        ByteBuffer bbuffer = ByteBuffer.wrap(bytes, 0, bytes.length);
        // Positional writes do not move the channel position, so records being read or appended
        // are unaffected.
        m_fileChannel.write(bbuffer, NEXT_TXID_OFFSET);

        //replace the 'last committed transId'
        bytes = NativeLong.longToByte(committedTId);
        bbuffer = ByteBuffer.wrap(bytes, 0, bytes.length);
        m_fileChannel.write(bbuffer, LAST_COMMITTED_TXID_OFFSET);
    }

    /**
     * Overwrite the next key entry in the redo-log file header with the
     * given byte representation.
     * 
     * @throws IOException if an error occurs while accessing the underlying
     * redo-log file.
     */
    public void overwriteNextKeyInfo(final byte[] key) throws IOException {
        // replace the 'next key' byte[] representation in the header 
        ByteBuffer bbuffer = ByteBuffer.wrap(key, 0, key.length);
        // The array is written as given at the next-key offset. initNextKey later decodes it with
        // NativeLong and adds one.
        m_fileChannel.write(bbuffer, NEXT_KEY_OFFSET);
    }

    /**
     * Read the next available record from this fileChannel. <P>The 
     * current fileChannel position must be placed at the beginning of 
     * of the record to be read other-wise a flaw data occur.
     * 
     * @return the next available record.
     * @throws IOException if an exception occured.
     */
    protected PersistentRecord readRecord() throws IOException {

        PersistentRecord record = new PersistentRecord();
        //
        // Read the record from the file channel,
        // repositioning the position accordingly.
        m_position = record.readRecord(m_fileChannel, m_position);
        return record;
    }

    /**
     * Allocate and initialize the underlying file channel.
     */
    private boolean initFileAndChannel() throws IOException {
        boolean createdNew = false;

        // bind back the redo file and channel
        m_file = new File(REDO_FILENAME);
        // create the redo file if not done ... check for that one
        if (!m_file.exists()) {
            createdNew = true;
            m_file.createNewFile();
        }
        m_fileChannel = new RandomAccessFile(m_file, "rw").getChannel();

        if (createdNew) {
            // initialize the header at zero.
            ByteBuffer bbuffer = ByteBuffer.allocate(HEADER_RESERVED);
            // write the filer
            int bytes = m_fileChannel.write(bbuffer, 0);
            assert bytes == HEADER_RESERVED : "Should be equal to "
                + HEADER_RESERVED
                + " but get: "
                + bytes;
        }

        // initialize the position
        m_position = HEADER_RESERVED;
        // True only when this call created the file.
        return createdNew;
    }

    /**
     * Set the next redo key. The current should be read from this 
     * file if already created i.e. its size is greatered than zero
     */
    private void initNextKey() throws IOException {
        // the key is read from the file header.
        m_nextPrefixKey =
            readMetaDataFromHeaderBaseOnPostion(NEXT_KEY_OFFSET) + 1;
    }

    /**
     * Initialize the rollover engine that is used to 
     * control the current underlying redo-log file.
     * 
     * @throws TLException if this one fails.
     * @see RedoLogManager
     */
    protected void initRolloverHandler() throws TLException {

        m_rolloverHandler =
            new RedoLogRolloverHandler(
                ReplicationImpl.getInstance().getMaximumRedoFileSize(),
                ReplicationImpl.getInstance().getMaximumRedoSizeLimit());
    }

    /**
     * Advance the persistence key by the given amount.
     * 
     * @param nextKey the amount to add to the next key.
     */
    public void setNextKey(final long nextKey) {
        m_nextPrefixKey += nextKey;
    }

    /**
     * Initialize the processor that is used to process the redo-logs.
     * 
     * @throws TLException if the processor cannot be initialized.
     */
    protected void initRedoProcessor() throws TLException {
        // A processor is built only for a subscriber with replication disabled, or in standby
        // mode. A standard publisher leaves it null, and process asserts that it is set.
        if ((ReplicationImpl.getInstance().isInSubscriberMode()
            && !ReplicationImpl.getInstance().isReplicationEnabled())
            // here to allow processing in default deployment mode for a 
            // standby-mode and corrupted redo logs ... otherwise this will not 
            // go through.
            || ReplicationImpl.getInstance().isInStandByMode()) {
            try {
                // turn on the REPLICATION mode primary to this call ...
                RequestStateManager.getUserSession().enterReplicationMode();

                m_processor = new RedoLogProcessor();
            } finally {
                // Replication mode is left even if the processor constructor throws.
                RequestStateManager.getUserSession().exitReplicationMode();
            }
        } else {
            // we are a standard publisher
            m_processor = null;
        }
    }

    /**
     * Validate the server state before proceeding throuh redo-log entries.
     * Note the validation step at the moment only includes the  
     * standby mode.
     * 
     * @exception ServerStandbyModeRequiredException thrown if the server  
     * is not in standby mode.
     */
    private static void validateServerState()
        throws ServerStandbyModeRequiredException {

        // Only standby mode passes this check.
        if (!ReplicationImpl.getInstance().isInStandByMode()) {
            RedoLogger.getInstance().logError(
                "Server must be in either Standby or Slave-disabled mode");
            throw new ServerStandbyModeRequiredException();
        }
    }

    /**
     * Read a long value from the redo-log file header at the given offset.
     * 
     * @return the value stored at the given header offset.
     * @throws IOException if an error occurs while reading from the file channel.
     */
    private long readMetaDataFromHeaderBaseOnPostion(final long position)
        throws IOException {

        // The offset must leave room for a whole long inside the 64-byte header.
        assert (position >= 0 && position < (HEADER_RESERVED - NativeLong.LENGTH_IN_BYTES)) : " Offset must be in valid "
            + "bounded to read.  Given: "
            + position
            + ", while expect from [ 0 - "
            + (HEADER_RESERVED - NativeLong.LENGTH_IN_BYTES)
            + " ]";

        ByteBuffer bbuffer = ByteBuffer.allocate(NativeLong.LENGTH_IN_BYTES);
        byte[] bytes = new byte[NativeLong.LENGTH_IN_BYTES];

        // A positional read leaves the channel position untouched, so it can run between record
        // reads. rewind and get then copy the bytes out.
        m_fileChannel.read(bbuffer, position);
        bbuffer.rewind();
        bbuffer.get(bytes);

        // Decoded with NativeLong, the same encoding overwriteTransactionIds and
        // overwriteNextKeyInfo write with.
        return (NativeLong.byteToLong(bytes));
    }

    /**
     * Return the last prefix key so far (an initialized redo-log as done in 
     * #initNextKey() should have that one initialized).
     * 
     * @see #initNextKey()
     */
    public long getCurrentReceptionKey() {
        return m_nextPrefixKey;
    }

}
