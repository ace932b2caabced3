/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): the node definitions
 * of a collection, read from its descriptor in the admin collection "collection", which give each
 * node of a document its node number and field number.
 */
package nativestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Node number and field number by parent node, node type and name.
 */
public final class NodeDefinitions {
	private final Map<String, Integer> m_numbers = new HashMap<String, Integer>();
	private final Map<Integer, Integer> m_fields = new HashMap<Integer, Integer>();

	/** Reads the node definitions of the descriptor file (none if there is no such file). */
	public NodeDefinitions(File descriptor) throws IOException {
		if (!descriptor.isFile())
			return;
		try (InputStream in = new FileInputStream(descriptor)) {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			int number = -1;
			while (reader.hasNext()) {
				if (reader.next() != XMLStreamConstants.START_ELEMENT)
					continue;
				if (reader.getLocalName().equals("node")) {
					number = Integer.parseInt(reader.getAttributeValue(null, "number"));
					String namespace = reader.getAttributeValue(null, "namespace-uri");
					m_numbers.put(key(Integer.parseInt(reader.getAttributeValue(null, "parent-node")),
							reader.getAttributeValue(null, "node-type"), namespace, reader.getAttributeValue(null, "local-name")),
							number);
				} else if (reader.getLocalName().equals("storage-annotation") && number >= 0) {
					String field = reader.getAttributeValue(null, "field-number");
					if (field != null)
						m_fields.put(number, Integer.valueOf(field));
				}
			}
		} catch (XMLStreamException e) {
			throw new IOException(descriptor + ": " + e.getMessage(), e);
		}
	}

	private static String key(int parent, String type, String namespace, String name) {
		return parent + " " + type + " {" + (namespace == null ? "" : namespace) + "}" + name;
	}

	/** The node number of a node under the parent node number, or -1. */
	public int number(int parent, String type, String namespace, String name) {
		Integer number = m_numbers.get(key(parent, type, namespace, name));
		return number == null ? -1 : number;
	}

	/** The field number of a node number, or 0. */
	public int field(int number) {
		Integer field = m_fields.get(number);
		return field == null ? 0 : field;
	}
}
