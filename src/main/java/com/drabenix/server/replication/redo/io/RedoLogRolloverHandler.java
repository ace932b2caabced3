package com.drabenix.server.replication.redo.io;

import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.io.common.SortedFileComparator;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The RedoLogRolloverHandler provides a necessary facility
 * to rollover the current redo log file to the next available  
 * Once rolled over a redo log file is added to a sorted-tree set, 
 * allowing the collection to be traversed in naturalOrder of the 
 * semantics rules of the file-name. 
 * 
 * The rollover engine supports also the ability to control the
 * inner contents of the rolled over redo logs. The class monitors
 * the size and closing the redo-log when a given threshold is 
 * achieved. The class do not provides methods to add new redo 
 * log files. 
 * 
 *
 */
public class RedoLogRolloverHandler {
    /** The prefix of the redo log files */
    private final static String PREFIX_FILENAME = "tlredo_";
    /** The suffix of the redo log files */
    private final static String SUFFIX_FILENAME = ".log";

    private final static long ONE_MEGABYTE = 1024 * 1024;

    /** The redo-location for those files */
    private static final String ROLLOVER_FILENAME =
        RedoConstants.REDO_DIR
            + File.separator
            + PREFIX_FILENAME;

    /** The sorted collection of redo log files */
    private final TreeSet m_redoLogFiles;

    /** The fixed maximum redo log size */
    private final long m_maxFileSize;

    /** The maximum total size of the rolled over files, or -1 for no limit. */
    private final long m_boundary;

    /** The current total redo log files size. */
    private long m_currentTotalSize;

    /** 
     * Construct an instace of the rollover engine capable of handling 
     * a boundary rollover file size in the <b>integer</b> range. 
     * 
     * @param maxFileSizeMegabytes the maximum redo log file size allowed 
     * onto a physical unit.
     * @param boundaryMegabytes the maximum log  boundary allowed. 
     */
    public RedoLogRolloverHandler(
        final int maxFileSizeMegabytes,
        final int boundaryMegabytes) {
        // An int times a long multiplies in long, so there is no int overflow: 10 megabytes
        // becomes 10,485,760 bytes.
        m_maxFileSize = maxFileSizeMegabytes * ONE_MEGABYTE;
        m_boundary =
            (boundaryMegabytes == -1) ? -1 : (boundaryMegabytes * ONE_MEGABYTE);
        m_currentTotalSize = 0;

        m_redoLogFiles = new SortedRedoLogFiles();
        // make a pre-step load of all previous redo log files ...
        initialize();
    }

    /**
     * 
     * Check top rollover the redo-log file. If the store or the underlying
     * file size has reach the <code>m_maxFileSize</code> then rollover to a next
     * available file. This method is done synchronously as this is guarded 
     * by the redo-log to be handled so in order to ensure some safety feature.
     * 
     * @param redoFile the redo file in use.
     * @param fileChannel the channel opened onto the specified redo file.
     * @return a boolean indicating if operation was successful <b>if and only if</b>
     * the rollover file was properly renamed to it rightful-role.
     * @throws IOException if the rollover operation goes wrong while performing it.
     */
    public boolean rollover(final File redoFile, final FileChannel fileChannel)
        throws IOException {
        boolean done = false;
        // check if we are able only by comparing the size
        if (isEnabled() && redoFile.length() >= m_maxFileSize) {
            // The channel is closed before the rename. When true is returned, the caller opens a
            // new active file.
            fileChannel.close();

            // The index is the number of rolled files known so far, and the prefix already ends in
            // an underscore. With three files the next name is tlredo__3.log in the redo
            // directory, so numbering continues from the files found at startup.
            String rollvoverFilename =
                new StringBuffer(ROLLOVER_FILENAME).append(
                    '_').append(m_redoLogFiles.size()).append(
                    SUFFIX_FILENAME).toString();
            File renamedFile = new File(rollvoverFilename);
            done = redoFile.renameTo(renamedFile);
            assert (done) : "unable to rename the current active redo log file.";
            if (done) {
                // increment the total size ...
                m_currentTotalSize = m_currentTotalSize + renamedFile.length();

                // Just add that one to the list ... avoid recreating file units.
                m_redoLogFiles.add(renamedFile);
            }
        }

        return done;
    }

    /**
     * Predicate to mask if the boundary is allowed to be exceeded.
     * 
     * @return a boolean indicating if this one is enabled.
     */
    public boolean isEnabled() {
        // Only rolled files count toward the total, not the active file. With a 100 MB boundary,
        // ten rolled files of exactly 10 MB still leave it enabled, and the eleventh goes past the
        // limit. From then on no rollover happens until reset.
        return (m_boundary == -1 || (m_currentTotalSize <= m_boundary));
    }

    /**
     * Reset this rolled over engine. Beside deleting any previous redo files
     * on the fs, the current total size is placed at zero and <b>no parameter</b> 
     * maintained in the constructor are changed.
     */
    public void reset() {
        // Only rolled files are deleted, never the active one, and their sizes stop counting
        // toward the boundary.
        Iterator redoList = iterator();
        while (redoList.hasNext()) {
            boolean deleted = ((File) redoList.next()).delete();
            assert (deleted) : " failed on deleting a rolled over file.";
        }
        m_redoLogFiles.clear();
        m_currentTotalSize = 0;
    }

    /**
     * Return an iterator over the rolled over redo-log files.
     * 
     * @return a iterator for those elements maintained in this data-structure.
     */
    private Iterator iterator() {
        return (m_redoLogFiles.iterator());
    }

    /**
     * Return the list of redo-log files known by this engine.
     * 
     * @return the list of files available in this redo environement.
     */
    public synchronized File[] getRedoLogFiles() {
        // +1 for the active redo-log file
        File[] files = new File[m_redoLogFiles.size() + 1];
        // The array has one extra slot. Rolled files come first in set order, and the
        // RedoLogManager's active redo file comes last.
        Iterator redoListIT = m_redoLogFiles.iterator();

        int ndx = 0;
        while (redoListIT.hasNext())
            files[ndx++] = (File) redoListIT.next();

        // add the list to the on-the-fly active redo-file.
        files[ndx] = RedoLogManager.getInstance().getRedoLog().getRedoFile();
        return files;
    }

    /**
     * Call this sparingly on the rollover engine state for indicative type of 
     * operations as here with that one we are processing the content of the 
     * redo.log directory.
     */
    private void initialize() {
        RedoLogger.getInstance().logInfo(
            "Initializing the rollover engine ... ");

        String redoLocation =
            new UnsyncStringBuffer(RedoConstants.REDO_DIR).append(
                File.separator).toString();
        File redoHomeDir = new File(redoLocation);
        assert (redoHomeDir.isDirectory()) : "This file should present the redo directory.";

        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // nothing is loaded and the total stays 0.
        File filter[] = redoHomeDir.listFiles(new RedoFileFilter());
        if (filter != null && filter.length > 0)
            for (int i = 0; i < filter.length; i++) {
                File file = filter[i];
                m_redoLogFiles.add(filter[i]);
                // increment the total size ...
                m_currentTotalSize = m_currentTotalSize + file.length();
            }
    }

    /**
     * Filter the redo-files according to the naming scheme used  
     */
    private final class RedoFileFilter implements FileFilter {

        /**
         * @return <code>true</code> if and only if the name starts with the
         * redo prefix and ends with ".log".
         */
        public boolean accept(File pathname) {
            String filename = pathname.getName();
            // This matches names like tlredo__0.log. The active tlredo.log and the
            // tlredo-<millis>.zip archives do not match.
            return (
                filename.startsWith(PREFIX_FILENAME)
                    && filename.endsWith(SUFFIX_FILENAME));
        }

    }

    /**
     * The <code>SortedRedoLogFiles</code> class
     * provides the absolute necessary method to have been 
     * used to increase the usual ordering implementation in 
     * Java 
     */
    class SortedRedoLogFiles extends TreeSet {

        SortedRedoLogFiles() {
            super(new RolledFileComparator());
        }

        /**
         * @return the comparator used to correctly restore the data 
         * in a sorted tree set.
         */
        @Override
        public Comparator comparator() {
            return (new RolledFileComparator());
        }
    }

    /**
     * Rolled files differ only in their index, so a shorter name holds a smaller
     * index: tlredo__3.log comes before tlredo__10.log.
     */
    private static final class RolledFileComparator extends SortedFileComparator {

        public int compare(Object o1, Object o2) {
            int diff = ((File) o1).getName().length() - ((File) o2).getName().length();
            return (diff != 0) ? diff : super.compare(o1, o2);
        }
    }

}
