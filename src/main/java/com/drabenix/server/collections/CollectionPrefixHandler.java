/*
 * Assigns numeric indices to namespace prefixes for one collection and resolves them back. Two
 * in-memory maps are kept in step with a PrefixTable held by the collection. A new prefix takes
 * the table's current count as its index and is added to the table and both maps; the collection
 * is then marked for saving. On a publisher server the prefix is also written to the current
 * transaction's redo log entry. load replaces all of this state from a stored table.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.server.Server;
import com.drabenix.server.dataobjects.Prefix;
import com.drabenix.server.dataobjects.PrefixTable;
import com.drabenix.server.dsa.tlx.io.fieldwriters.PrefixWriter;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.CollectionRedoHeader;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

import java.util.HashMap;
import java.util.Map;

public class CollectionPrefixHandler implements PrefixHandler, PrefixWriter
{
	/**
	 * The reserved xmlns name, which never receives an index.
	 */
	private static final CharString XLMS = new CharString("xmlns");
	protected Collection m_backedCollection;

	//key: content
	//value: prefixIndex
	private final Map<String, Integer> m_prefixes = new HashMap<String, Integer>();

	//key: prefixIndex
	//value: content
	private final IntObjectMap<String> m_indices = new IntObjectMap<String>();

	//Prefix table currently being filled; created on the first added prefix and handed to the collection.
	private PrefixTable m_onGoingPrefixTable;

	public CollectionPrefixHandler(Collection backedCollection)
	{
		m_backedCollection = backedCollection;
		m_onGoingPrefixTable = null;
	}

	public synchronized int addPrefixEntry(CharArrayReference content) throws TLIOException, TLException
	{
		// Empty content gets the sentinel 65535 instead of an index. The shift doubles the length,
		// so any length of 1 or more passes.
		if (Strings.lengthOf(content) << 1 < 1)
			return 65535;
		
		String sContent = content.toString();
		if (XLMS.equals(sContent))
			return 65535;
		int prefixIndex;
		if (exists(content))
			prefixIndex = m_prefixes.get(sContent);
		else
		{
			// The table is created lazily on the first new prefix and given to the collection, so
			// both share the same object from then on.
			if (m_onGoingPrefixTable == null)
			{
				m_onGoingPrefixTable = new PrefixTable();
				m_backedCollection.setPrefixTable(m_onGoingPrefixTable);
			}
            // On a publisher, the prefix and the collection's internal entry id are recorded in
            // the transactional redo entry before any local state changes.
            if (Server.getInstance().isPublisher())
            {
                CollectionRedoHeader collectionRedoHeader = new CollectionRedoHeader(RedoConstants.COLLECTION_LEVEL, RedoConstants.COLLECTION_PREFIX);
                collectionRedoHeader.setInternalEntryId(new InternalEntryId(m_backedCollection.getCollectionId()).toString());
                collectionRedoHeader.setPrefix(content);

                RedoLogManager.getInstance().getTransactionalRedoLogEntry().addEntryHeader(collectionRedoHeader);
                RedoLogManager.getInstance().getTransactionalRedoLogEntry().setComplete();
            }
			//Here, we update the persistent store in collection, cache data
			prefixIndex = m_onGoingPrefixTable.getPrefixCount();
			// The index is the table's count before the add, so prefixes added to an empty table
			// get 0, 1, 2 in insertion order.
			m_prefixes.put(sContent, prefixIndex);
			m_indices.put(prefixIndex, sContent);

			Prefix prefix = new Prefix();
			prefix.setPrefixIndex(prefixIndex);
			prefix.setContent(sContent );
			m_onGoingPrefixTable.addPrefix(prefix);

			// Flags the collection as holding unsaved prefix changes.
			m_backedCollection.setRequiresSaving();
		}
		return prefixIndex;
	}

	public void setComplete() throws TLException
	{
		//intended to be empty
	}

	/**
	 * Returns a new buffer over the string stored for the index.
	 */
	public synchronized CharArrayReference lookup(int id) throws TLException
	{
		return new UnsyncStringBuffer(m_indices.get(id));
	}

    public boolean exists(CharArrayReference prefix)
	{
		return m_prefixes.containsKey(prefix) && !XLMS.equals(prefix);
	}

	public void refresh() throws TLException
	{
	}

	public synchronized void load(PrefixTable prefixTab)
	{
		// reset clears both maps first, so prefixes from an earlier table do not survive; a null
		// or empty table leaves the handler empty.
		reset();
		m_onGoingPrefixTable = prefixTab;
		if (m_onGoingPrefixTable != null && m_onGoingPrefixTable.getPrefixCount() > 0)
		{
			int prefixCount = m_onGoingPrefixTable.getPrefixCount();
			for (int index = 0; index < prefixCount; index++)
			{
				Prefix prefix = m_onGoingPrefixTable.getPrefix(index);
				// Indices come from the stored prefixes, not from their position in the table.
				m_prefixes.put(prefix.getContent(), new Integer(prefix.getPrefixIndex()));
				m_indices.put(prefix.getPrefixIndex(), prefix.getContent());
			}
		}
	}

	private void reset()
	{
		m_prefixes.clear();
		m_indices.clear();
		m_onGoingPrefixTable = null;
	}

}
