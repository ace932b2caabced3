/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a document of a file,
 * read plainly from its XML file, as the store's nodes in document order, each with the field
 * number its collection's node definitions give it.
 */
package nativestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
	public static final int ELEMENT = 1, ATTRIBUTE = 2, TEXT = 3, NAMESPACE = 13;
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

	private final String m_name;
	private final List<StoreNode> m_nodes = new ArrayList<StoreNode>();
	private final long m_modified;
	/** The prefix table (field 5): each prefix as its byte length, its characters and padding. */
	private final StringBuilder m_prefixes = new StringBuilder();
	private final Map<String, Integer> m_prefixOffsets = new HashMap<String, Integer>();

	/** Reads the document file, giving each node the field of its node definition. */
	public StoreDocument(File file, NodeDefinitions definitions) throws IOException {
		m_name = file.getName();
		m_modified = file.lastModified();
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

	/** The nodes in document order. */
	public List<StoreNode> getNodes() {
		return m_nodes;
	}
}
