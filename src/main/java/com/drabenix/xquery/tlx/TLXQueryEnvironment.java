/*
 * Holds the per-query state for a TLX query: the runtime, data model and schema definition, which
 * are fixed at construction, plus a prefix handler and document URI that can be replaced. Field
 * numbers are mapped to schema meta nodes by subtracting HANDLE_DIFFERENCE. They are mapped to
 * QNames through a table rebuilt from the schema definition whenever a lookup misses. The class
 * also keeps a growable array of saved character data keyed by handle and a lazily created scratch
 * buffer, and release() frees both. Option lookups, buffer allocation and logging are forwarded to
 * the runtime.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.prefixes.PrefixHandler;

public class TLXQueryEnvironment {
	/**
	 * Default capacity for allocateBuffer() and for the scratch buffer.
	 */
	protected static final int STREAM_WINDOW_SIZE = 4096;
	/**
	 * Offset between a field number and a meta node id: field 7 maps to id 2, and fields below 5
	 * have no meta node.
	 */
	protected static final int HANDLE_DIFFERENCE = 5;
	protected final QueryRuntime m_queryRuntime;
	protected final DataModel m_dataModel;
	protected final TLXSchemaDefinition m_tlxSchemaDefinition;
	protected PrefixHandler m_prefixHandler;
	protected CharArrayReference m_documentURI;
	/**
	 * A null value means the debug option has not been read yet; it is cached after the first
	 * isTracingEnabled call.
	 */
	protected Boolean m_isTracingEnabled;
	/**
	 * Indexed by field number; each entry is the runtime's QNameTable entry for the schema name,
	 * and slot 3 is always QName.EMPTY.
	 */
	protected QName[] m_names; 
	/**
	 * Indexed by handle; entries are released when overwritten or cleared.
	 */
	protected CharArrayReference[] m_scratch;
	protected UnsyncStringBuffer m_scratchBuffer;

	public TLXQueryEnvironment(QueryRuntime queryRuntime,
			DataModel dataModel,
			TLXSchemaDefinition tlxSchemaDefinition,
			PrefixHandler prefixHandler,
			CharArrayReference documentURI) throws TLException {
		assert queryRuntime != null;
		assert dataModel != null;
		assert tlxSchemaDefinition != null;
		m_queryRuntime = queryRuntime;
		m_dataModel = dataModel;
		m_tlxSchemaDefinition = tlxSchemaDefinition;
		m_prefixHandler = prefixHandler;
		m_documentURI = documentURI;
		// Built eagerly so getFieldName can index it directly.
		m_names = computeNameTable();
	}
	
	public final DataModel getDataModel() {
		return m_dataModel;
	}
	
	public final QueryRuntime getQueryRuntime() {
		return m_queryRuntime;
	}

	public final TLXSchemaDefinition getSchemaDefinition() {
		return m_tlxSchemaDefinition;
	}
	
	public final PrefixHandler getPrefixHandler() {
		return m_prefixHandler;
	}
	
	public final void setPrefixHandler(PrefixHandler prefixHandler) {
		m_prefixHandler = prefixHandler;
	}
	
	public final CharArrayReference getDocumentURI() {
		return m_documentURI;
	}
	
	public final void setDocumentURI(CharArrayReference documentURI) {
		m_documentURI = documentURI;
	}
   
	public final CharArrayReference getPrefix(int namespaceId) throws TLException {
		assert m_prefixHandler != null;
		// 65535 marks "no namespace"
		return (namespaceId != 65535) ? m_prefixHandler.lookup(namespaceId) : null;
	}
   
	public final int getFieldNumber(MetaNode metaNode) {
		return m_dataModel.getFieldNumber(metaNode);
	}

	/**
	 * Refreshes only the prefix handler; the name table is rebuilt lazily in getFieldName.
	 */
	public void refresh() throws TLException {
		m_prefixHandler.refresh();
	}
	
	public void release() throws TLException {
		// Saved entries are released and nulled, but the array itself is kept for reuse.
		clearScratchSpace();
		if (m_scratchBuffer != null) {
			m_scratchBuffer.release();
			// Dropped so the next getScratchBuffer call creates a fresh buffer.
			m_scratchBuffer = null;
		}
	}
	
	public final Buffer allocateBuffer() {
		return m_queryRuntime.getBufferAllocator().acquire(STREAM_WINDOW_SIZE);
	}
	
	public final Buffer allocateBuffer(int size) {
		return m_queryRuntime.getBufferAllocator().acquire(size);
	}
   
	public final MetaNode getMetaNode(int id) {
		// Id 0 resolves to the schema root instead of going through getMetaNode(id).
		return (id == 0) ? m_tlxSchemaDefinition.getRoot() : m_tlxSchemaDefinition.getMetaNode(id);
	}

	public final MetaNode getMetaNodeByField(int field) {
		// Field 5 gives id 0 (the root); field 3 gives -2, which returns null.
		int id = field - HANDLE_DIFFERENCE;
		return (id >= 0) ? getMetaNode(id) : null;
	}
	
	public final QName getFieldName(int field) throws TLException {
		// A field outside the table and an empty slot are both treated as a miss.
		QName fieldName =  (field < m_names.length) ? m_names[field] : null;
		
		if (fieldName == null) {
			// On a miss the schema definition is refreshed before the table is rebuilt. A field
			// still outside the rebuilt table raises ArrayIndexOutOfBoundsException, and a slot
			// that is still empty returns null.
			m_tlxSchemaDefinition.refresh(getQueryRuntime(), false);
			m_names = computeNameTable();
			fieldName = m_names[field];
		}
		
		return fieldName;
	}
	
	/**
	 * Returns the schema definition's own table, not the interned copy held in m_names.
	 */
	public final QName[] getNameTable() throws TLException {
		return m_tlxSchemaDefinition.getNameTable();
	}
	
	public final int[] getDepthTable() throws TLException {
		return m_tlxSchemaDefinition.getDepthTable();
	}

	public final CharArrayReference getOption(QName name) {
		return m_queryRuntime.getOption(name);
	}
	
	/**
	 * fatal, error and warning differ only in the level code passed to the runtime log.
	 */
	public final void fatal(TLException exception) throws TLException {
		m_queryRuntime.log(1, exception);
	}

	public final void error(TLException exception) throws TLException {
		m_queryRuntime.log(2, exception);
	}

	public final void warning(TLException exception) throws TLException {
		m_queryRuntime.log(4, exception);
	}
	
	/**
	 * Returns true only when debug is enabled and the trace-stream option equals getCharacters.
	 * With debug on and trace-stream off, a call with false returns true and a call with true
	 * returns false. The debug option is cached, but the trace-stream option is re-read on every
	 * call.
	 */
	public final boolean isTracingEnabled(boolean getCharacters) {
		if (m_isTracingEnabled == null) {
			m_isTracingEnabled = XSDBoolean.parse(m_queryRuntime.getOption(XQueryNativeOptions.ENABLE_DEBUG), false);
		}
		assert m_isTracingEnabled != null : 
			"TLXQueryEnvironment::isTracingEnabled(): m_isTracingEnabled is null.";
		
		if (m_isTracingEnabled) {
			return XSDBoolean.parse(m_queryRuntime.getOption(XQueryNativeOptions.TRACE_STREAM), false) == getCharacters; 
		}
		else return false;
	}
	
	public final UnsyncStringBuffer getScratchBuffer() {
		if (m_scratchBuffer == null) {
			m_scratchBuffer = new UnsyncStringBuffer(STREAM_WINDOW_SIZE);
		}
		return m_scratchBuffer;
	}
	
	public final void save(int handle, CharArrayReference data) {
		assert handle >= 0 : 
			"TLXQueryEnvironment::save(): identifier is negative.";
		
		// Grows to exactly handle + 1 slots and copies the old entries. Because of the condition,
		// the new length is never smaller than the old one. For example, length 4 with handle 5
		// gives a new length of 6.
		if ((m_scratch == null) || (handle + 1 >= m_scratch.length)) {
			CharArrayReference[] scratch = new CharArrayReference[handle + 1];
			
			if (m_scratch != null) {
				System.arraycopy(m_scratch, 0, scratch, 0, m_scratch.length);
			}
			m_scratch = scratch;
		}
		
		CharArrayReference previous = m_scratch[handle];
		// Stores data.copy(false) rather than data itself, and releases the previous entry only
		// after the slot has been overwritten.
		m_scratch[handle] = data.copy(false);
		if (previous != null) {
			previous.release();
		}
	}
	
	public final CharArrayReference retrieve(int handle) {
		// Returns the stored reference itself; unsaved and out-of-range handles give null.
		return ((m_scratch == null) || (handle >= m_scratch.length))? null : m_scratch[handle];
	}
	
	public final void clearScratchSpace() {
		if (m_scratch != null) {
			for (int i = 0; i < m_scratch.length; i++) {
				CharArrayReference data = m_scratch[i];
				
				if (data != null) {
					data.release();
					m_scratch[i] = null;
				}
			}
		}
	}

	/**
	 * Builds a table of the same length, mapping each schema name to the runtime table's entry for
	 * its namespace URI and local name; null slots stay null.
	 */
	private QName[] computeNameTable() throws TLException {
		final QNameTable nameTable = m_queryRuntime.getNameTable();
		assert nameTable != null : "TLXQueryEnvironment::computeNameTable(): nameTable is null.";

		final QName[] oldNames = m_tlxSchemaDefinition.getNameTable();
		assert oldNames != null : "TLXQueryEnvironment::computeNameTable(): nameTable is null.";

		final QName[] newNames = new QName[oldNames.length];

		for (int i = 0; i < oldNames.length; i++) {
			final QName name = oldNames[i];
			
			if (name != null) {
				newNames[i] = nameTable.get(name.getNamespaceURI(), name.getLocalName());
			}
		}
		
		// Overrides index 3 whatever the schema holds, so the schema table needs at least four
		// slots.
		newNames[3] = QName.EMPTY;
		
		return newNames;
	}
}
