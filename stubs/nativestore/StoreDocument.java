/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a document of a file
 * as the store's nodes in document order. It is read plainly from its XML file, each node with the
 * field number its collection's node definitions give it, or from the node records the Java side
 * wrote into an item (com.drabenix.server.dsa.tlx.TLXWriterOutputSequence and its writer nodes,
 * data model version 2): field 2 lists the nodes in document order, 12 bytes each (field number,
 * byte offset of the entry in that field, prefix offset in the prefix table of field 5, flags); an
 * entry is an 8-byte header (instance number, node type, data type, byte length, 65535 for a full
 * chunk that the next entry continues), the typed value's canonical block and the value in UTF-16.
 * Such a node's depth is its field's in the depth table the Java side gives the query; a value's
 * field is its element's, and field 3 holds the nodes of no definition, which lie in the last
 * element. An item written by data model 3 holds the node events it was written with instead.
 */
package nativestore;

import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.FieldHeaderFactory;
import com.drabenix.xquery.tlx.TLXAnalysisTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A stored document: its nodes in document order. Node indexes count from 2 (1 is the document).
 */
public final class StoreDocument {
	/** Node types as the XML layer's headers carry them. */
	public static final int ELEMENT = 1, ATTRIBUTE = 2, TEXT = 3, CDATA = 4, DOCUMENT = 9, NAMESPACE = 13;
	/** The prefix index of a name without prefix. */
	private static final int NO_PREFIX = 0xFFFF;
	/** Data types of the headers: untyped elements, untyped atomic values. */
	private static final int UNTYPED = 5, UNTYPED_ATOMIC = 4;

	/** One node of a document. */
	public static final class StoreNode {
		public int m_index;
		public int m_next;
		public int m_field;
		public int m_type;
		public int m_dataType;
		public int m_depth;
		public int m_prefix = NO_PREFIX;
		public String m_value = "";
	}

	/** The field of an item written by node events (data model 3) that holds them. */
	public static final int EVENTS_FIELD = 0;
	private static final int META_DATA_FIELD = 2, JUNK_FIELD = 3, PREFIX_TABLE_FIELD = 5, CONTINUED = 0xFFFF,
			FULL_CHUNK = 65532;

	private final String m_name;
	private final List<StoreNode> m_nodes = new ArrayList<StoreNode>();
	private final long m_modified;
	private final long m_created;
	/** The prefix table (field 5): each prefix as its byte length, its characters and padding. */
	private final StringBuilder m_prefixes = new StringBuilder();
	private final Map<String, Integer> m_prefixOffsets = new HashMap<String, Integer>();

	/** Reads the document file, giving each node the field of its node definition. */
	public StoreDocument(File file, NodeDefinitions definitions) throws IOException {
		m_name = file.getName();
		m_modified = file.lastModified();
		m_created = created(file);
		try (InputStream in = new FileInputStream(file)) {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			List<StoreNode> open = new ArrayList<StoreNode>();
			List<Integer> definition = new ArrayList<Integer>();
			definition.add(-1);
			while (reader.hasNext()) {
				int event = reader.next();
				int depth = open.size();
				int parent = definition.get(depth);
				if (event == XMLStreamConstants.START_ELEMENT) {
					int number = definitions.number(parent, "element", reader.getNamespaceURI(), reader.getLocalName());
					StoreNode element = add(ELEMENT, UNTYPED, definitions.field(number), depth, "");
					element.m_prefix = prefix(reader.getPrefix());
					open.add(element);
					definition.add(number);
					for (int i = 0; i < reader.getNamespaceCount(); i++) {
						String prefix = reader.getNamespacePrefix(i);
						add(NAMESPACE, UNTYPED_ATOMIC, 0, depth + 1, reader.getNamespaceURI(i)).m_prefix =
								prefix(prefix == null || prefix.isEmpty() ? "xmlns" : prefix);
					}
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						int attribute = definitions.number(number, "attribute", reader.getAttributeNamespace(i),
								reader.getAttributeLocalName(i));
						add(ATTRIBUTE, UNTYPED_ATOMIC, definitions.field(attribute), depth + 1, reader.getAttributeValue(i))
								.m_prefix = prefix(reader.getAttributePrefix(i));
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					open.remove(depth - 1).m_next = m_nodes.size() + 2;
					definition.remove(depth);
				} else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
						&& depth > 0 && !reader.isWhiteSpace()) {
					int text = definitions.number(parent, "text", null, null);
					add(TEXT, UNTYPED_ATOMIC, text < 0 ? definitions.field(parent) : definitions.field(text), depth,
							reader.getText());
				}
			}
		} catch (XMLStreamException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	/** A document of one CDATA section (an answer of the store's debug file). */
	public StoreDocument(String name, String section) {
		m_name = name;
		m_modified = m_created = System.currentTimeMillis();
		add(CDATA, UNTYPED_ATOMIC, 0, 0, section);
	}

	/**
	 * Reads the nodes of an item kept in the file (or not kept yet), their depths from the query's
	 * depth table.
	 */
	public StoreDocument(File file, StoreRecord record, StoreQuery query) throws IOException {
		m_name = record.getId();
		m_modified = file.isFile() ? file.lastModified() : System.currentTimeMillis();
		m_created = file.isFile() ? created(file) : m_modified;
		byte[] events = record.get(EVENTS_FIELD);
		readEvents(ByteBuffer.wrap(events).order(ByteOrder.nativeOrder()));
		// an item of node events has no node list (data model 3 keeps token key ranges in field 2)
		ByteBuffer entries = ByteBuffer.wrap(events.length > 0 ? new byte[0] : record.get(META_DATA_FIELD))
				.order(ByteOrder.nativeOrder());
		StringBuilder value = new StringBuilder();
		int elementDepth = -1;
		while (entries.remaining() >= 12) {
			int field = entries.getInt();
			ByteBuffer entry = ByteBuffer.wrap(record.get(field)).order(ByteOrder.nativeOrder());
			entry.position(entries.getInt() + 4);
			int prefix = entries.getShort() & 0xFFFF;
			entries.getShort();
			int type = entry.get();
			int dataType = entry.get();
			int length = entry.getShort() & 0xFFFF;
			entry.position(entry.position()
					+ FieldHeaderFactory.getHeaderCanonicalSize(FieldHeaderFactory.getHeaderHandler(type, dataType, 0, 0)));
			byte[] bytes = new byte[length == CONTINUED ? FULL_CHUNK : length];
			entry.get(bytes);
			value.append(new String(bytes, StoreStream.UTF16));
			if (length == CONTINUED)
				continue;
			int depth;
			if (type == ELEMENT || type == DOCUMENT)
				depth = elementDepth = query.depth(field);
			else if (type == ATTRIBUTE)
				depth = query.depth(field);
			else
				depth = field == JUNK_FIELD ? elementDepth + 1 : query.depth(field) + 1;
			add(type, dataType, field, depth, value.toString()).m_prefix = prefix;
			value.setLength(0);
		}
		List<StoreNode> open = new ArrayList<StoreNode>();
		for (StoreNode node : m_nodes) {
			while (!open.isEmpty() && open.get(open.size() - 1).m_depth >= node.m_depth)
				open.remove(open.size() - 1).m_next = node.m_index;
			if (node.m_type == ELEMENT || node.m_type == DOCUMENT)
				open.add(node);
		}
		for (StoreNode element : open)
			element.m_next = m_nodes.size() + 2;
		ByteBuffer prefixes = ByteBuffer.wrap(record.get(PREFIX_TABLE_FIELD)).order(ByteOrder.nativeOrder());
		m_prefixes.append(prefixes.asCharBuffer());
	}

	/**
	 * Reads the nodes of an item written by node events (data model 3), as the Java side's
	 * NodeLevelDocumentWriter writes a document: the 20-byte add-nodes header, then per node its
	 * field number, a reserved short and the add marker, a 16-byte header (index, fraction, node and
	 * data type, prefix, depth, byte length, 65535 for a full chunk that the next node continues),
	 * the typed value's canonical block, the value in UTF-16, padding to 4 bytes, and the field
	 * numbers of the node and of the next.
	 */
	private void readEvents(ByteBuffer events) throws IOException {
		StringBuilder value = new StringBuilder();
		events.position(Math.min(events.limit(), 20));
		while (events.remaining() >= 24) {
			int field = events.getShort() & 0xFFFF;
			events.getShort();
			if (events.getInt() != 0x41444441)
				throw new IOException(m_name + ": not a document's node events");
			events.position(events.position() + 8);
			char types = events.getChar();
			int type = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? types >> 8 : types & 0xFF;
			int dataType = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? types & 0xFF : types >> 8;
			int prefix = events.getShort() & 0xFFFF;
			int depth = events.getShort();
			int length = events.getShort() & 0xFFFF;
			int canonical = type == ATTRIBUTE || type == TEXT ? TLXAnalysisTools.getCanonicalSizeInBytes(dataType) : 0;
			byte[] bytes = new byte[length == CONTINUED ? FULL_CHUNK : length];
			events.position(events.position() + canonical);
			events.get(bytes);
			value.append(new String(bytes, StoreStream.UTF16));
			events.position(events.position() + (4 - (canonical + bytes.length) % 4) % 4 + 4);
			if (length == CONTINUED || type == DOCUMENT)
				continue;
			add(type, dataType, field, depth, value.toString()).m_prefix = prefix;
			value.setLength(0);
		}
	}

	/** The prefix's offset in bytes in the prefix table, added there if new. */
	private int prefix(String prefix) {
		if (prefix == null || prefix.isEmpty())
			return NO_PREFIX;
		Integer offset = m_prefixOffsets.get(prefix);
		if (offset == null) {
			offset = 2 * m_prefixes.length();
			m_prefixOffsets.put(prefix, offset);
			int bytes = 2 * prefix.length();
			m_prefixes.append((char) bytes).append(prefix);
			if ((bytes & 3) != 0)
				for (int pad = (4 - (bytes & 3)) >> 1; pad > 0; pad--)
					m_prefixes.append('\0');
		}
		return offset;
	}

	/** The prefix table, as field 5 of the document holds it. */
	public String getPrefixTable() {
		return m_prefixes.toString();
	}

	private StoreNode add(int type, int dataType, int field, int depth, String value) {
		StoreNode node = new StoreNode();
		node.m_index = m_nodes.size() + 2;
		node.m_next = node.m_index + 1;
		node.m_type = type;
		node.m_dataType = dataType;
		node.m_field = field;
		node.m_depth = depth;
		node.m_value = value;
		m_nodes.add(node);
		return node;
	}

	public String getName() {
		return m_name;
	}

	public long getLastModified() {
		return m_modified;
	}

	public long getCreated() {
		return m_created;
	}

	private static long created(File file) throws IOException {
		if (!file.exists())
			return System.currentTimeMillis();
		return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
	}

	/** The nodes in document order. */
	public List<StoreNode> getNodes() {
		return m_nodes;
	}
}
