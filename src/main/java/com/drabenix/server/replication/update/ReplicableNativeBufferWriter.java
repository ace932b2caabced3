/*
 * On a publisher server, each native buffer flush is also recorded as a partial-update redo header
 * in the current transactional redo log entry, then written through the parent writer.
 */
package com.drabenix.server.replication.update;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.CollectionPrefixHandler;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.PartialUpdateRedoHeader;
import com.drabenix.server.xquery.update.NativeBufferWriter;

public class ReplicableNativeBufferWriter extends NativeBufferWriter {

    public ReplicableNativeBufferWriter(TLXOutputFile file, CollectionPrefixHandler collectionPrefixHandler,
            boolean isSchemaAware) {

        super(file, collectionPrefixHandler, isSchemaAware);
    }

    @Override
    public void flushBuffer(boolean useDefaultOffset) throws TLException {
        // Only a publisher records redo data; on any other server the flush goes straight to the
        // parent.
        if (Server.getInstance().isPublisher()) {
            PartialUpdateRedoHeader header = new PartialUpdateRedoHeader();
            // getBytes() with no argument encodes using the platform default charset.
            header.setInternalEntryId(m_nativeFieldFile.getInternalRepresentation().toString().getBytes());
            header.setNativeBufferData(m_nativeBuffer);
            // The useDefaultOffset flag doubles as the header's completeness marker.
            header.setIsComplete(useDefaultOffset);
            RedoLogManager.getInstance().getTransactionalRedoLogEntry().addEntryHeader(header);
            RedoLogManager.getInstance().getTransactionalRedoLogEntry().setComplete();
        }

        // The redo header is built before this parent flush runs.
        super.flushBuffer(useDefaultOffset);
    }

}
