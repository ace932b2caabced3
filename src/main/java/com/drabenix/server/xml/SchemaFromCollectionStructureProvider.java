package com.drabenix.server.xml;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.NamespaceTable;
import com.drabenix.server.dataobjects.Namespace;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.NullIterator;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

/**
 * Writes one aggregated result holding an XML Schema document for each run of consecutive root
 * node definitions that share a namespace URI.
 */
public class SchemaFromCollectionStructureProvider implements OutputSequenceProvider {

	private final NodeDefinitionList m_nodeDefinitions;
	private final NamespaceTable m_namespaces;
	private boolean m_hasProvided;
	private QueryRuntime m_queryRuntime;
	private final QName[] m_names;
	private final UnsyncStringBuffer m_buffer;
	private int m_nodeId;

	public SchemaFromCollectionStructureProvider(Collection collection) throws CollectionException {
		m_nodeDefinitions = collection.getNodeDefinitionList();
		m_namespaces = collection.getNamespaceList();
		m_hasProvided = false;
		// Only slots 0 to 7 are filled by initialize.
		m_names = new QName[12];
		m_buffer = new UnsyncStringBuffer();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#isAggregated()
	 */
	@Override
	public boolean isAggregated() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#next(com.drabenix.xquery.QueryRuntime)
	 */
	@Override
	public boolean next(QueryRuntime queryRuntime) throws TLException {
		// Everything is written in one provide call, so this is true only until that call has run.
		return !m_hasProvided;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
	 */
	@Override
	public void provide(QueryRuntime queryRuntime, OutputSequence result) throws TLException {
		initialize(queryRuntime);
		// The flag is set before writing, so a failure part-way does not lead to a second provide.
		m_hasProvided = true;
		Iterator<NodeDefinition> rootIterator;
		if (m_nodeDefinitions != null) {
			rootIterator = m_nodeDefinitions.getRootNodeDefinitions().iterator();
		} else {
			rootIterator = NullIterator.getInstance();
		}
		String lastUri = null;
		while (rootIterator.hasNext()) {
			NodeDefinition nodeDef = rootIterator.next();
			// Only adjacent roots with an equal URI share a schema. A root with a null URI always
			// starts a new document, as does a namespace that reappears after a different one.
			if (lastUri != null && lastUri.equals(nodeDef.getNamespaceUri())) {
				storeElement(nodeDef, result, 1);
			} else {
				m_nodeId = 0;
				storeSchema(nodeDef, result);
				lastUri = nodeDef.getNamespaceUri();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#getDocumentURI()
	 */
	@Override
	public CharArrayReference getDocumentURI() throws TLException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#release()
	 */
	@Override
	public void release() throws TLException {

	}

	private void initialize(QueryRuntime queryRuntime) {
		// The names come from the runtime's own name table, so they are fetched again whenever a
		// different runtime is used.
		if (m_queryRuntime != queryRuntime) {
			m_queryRuntime = queryRuntime;
			QNameTable names = queryRuntime.getNameTable();
			m_names[0] = names.get("http://www.w3.org/2001/XMLSchema", "schema");
			m_names[1] = names.get(null, "targetNamespace");
			m_names[2] = names.get("http://www.w3.org/2001/XMLSchema", "element");
			m_names[3] = names.get(null, "name");
			m_names[4] = names.get(null, "type");
			m_names[5] = names.get("http://www.w3.org/2001/XMLSchema", "complexType");
			m_names[6] = names.get("http://www.w3.org/2001/XMLSchema", "sequence");
			m_names[7] = names.get("http://www.w3.org/2001/XMLSchema", "attribute");
		}
	}

	private void storeSchema(NodeDefinition nodeDef, OutputSequence result) throws TLException {
		result.storeDocument(null);
		String uri = nodeDef.getNamespaceUri();
		storeSchemaDeclaration(result, uri);
		storeElement(nodeDef, result, 1);
	}

	/**
	 * Stores the xs:schema element with its target namespace and namespace declaration.
	 * @param result
	 * @param uri
	 *            the target namespace, may be null or empty
	 * @throws TLException
	 */
	private void storeSchemaDeclaration(OutputSequence result, String uri) throws TLException {
		// The schema element sits at level 0; its attributes and declarations are at level 1.
		result.storeElement(++m_nodeId, Namespaces.XS_PREFIX, m_names[0], 0, null, false);
		// With a null or empty URI, neither a targetNamespace attribute nor a namespace
		// declaration is written.
		if (uri != null && uri.length() > 0) {
			m_buffer.clear();
			m_buffer.append(uri);
			result.storeAttribute(++m_nodeId, null, m_names[1], m_buffer, 1, null, null, true);
			// getPrefix reads the URI still held in the buffer, so the buffer must not be cleared
			// before this call.
			String prefix = getPrefix(m_buffer);
			CharString uriBuffer = new CharString(uri);
			m_buffer.clear();
			m_buffer.append(prefix);
			result.storeNamespace(++m_nodeId, m_buffer, uriBuffer, 1, null, true);
		}
	}

	/**
	 * Stores an xs:element declaration for the node definition and its children.
	 * @param nodeDef
	 * @param result
	 * @param level
	 * @throws TLException
	 */
	private void storeElement(NodeDefinition nodeDef, OutputSequence result, int level) throws TLException {
		List<NodeDefinition> childNodes = nodeDef.getImmediateChildNodeDefinitions();
		result.storeElement(++m_nodeId, Namespaces.XS_PREFIX, m_names[2], level, null, false);
		m_buffer.clear();
		m_buffer.append(nodeDef.getLocalName());
		result.storeAttribute(++m_nodeId, null, m_names[3], m_buffer, level + 1, null, null, true);
		// A definition without children is declared with a type attribute; any other gets a nested
		// complexType.
		if (childNodes == null || childNodes.isEmpty()) {
			result.storeAttribute(++m_nodeId, null, m_names[4], getSchemaType(nodeDef), level + 1, null,
					null, true);
		} else {
			result.storeElement(++m_nodeId, Namespaces.XS_PREFIX, m_names[5], level + 1, null, false);
			// Elements are written before attributes because XML Schema requires the xs:sequence
			// to come before xs:attribute inside a complexType.
			storeChildElements(childNodes, result, level + 2);
			storeChildAttributes(childNodes, result, level + 2);
		}
	}

	/**
	 * Stores the element children inside a single xs:sequence.
	 * @param childNodes
	 * @param result
	 * @param level
	 * @throws TLException
	 */
	private void storeChildElements(List<NodeDefinition> childNodes, OutputSequence result, int level)
			throws TLException {
		// The sequence is opened only on the first element child, so a definition with only
		// attribute children gets no empty xs:sequence.
		boolean seq = true;
		if (childNodes != null && !childNodes.isEmpty()) {
			for (NodeDefinition child : childNodes) {
				if (NodeTypeType.ELEMENT.equals(child.getNodeType())) {
					if (seq) {
						seq = false;
						result.storeElement(++m_nodeId, Namespaces.XS_PREFIX, m_names[6], level, null, false);
					}
					// Children sit one level below the sequence, and the recursion goes as deep as
					// the definition tree.
					storeElement(child, result, level + 1);
				}
			}
		}
	}

	/**
	 * Stores the attribute children as xs:attribute declarations.
	 * @param childNodes
	 * @param result
	 * @param level
	 * @throws TLException
	 */
	private void storeChildAttributes(List<NodeDefinition> childNodes, OutputSequence result, int level)
			throws TLException {
		if (childNodes != null && !childNodes.isEmpty()) {
			for (NodeDefinition child : childNodes) {
				if (NodeTypeType.ATTRIBUTE.equals(child.getNodeType())) {
					storeAttribute(child, result, level);
				}
			}
		}
	}

	/**
	 * Stores an xs:attribute declaration with its name and type.
	 * @param nodeDef
	 * @param result
	 * @param level
	 * @throws TLException
	 */
	private void storeAttribute(NodeDefinition nodeDef, OutputSequence result, int level) throws TLException {
		result.storeElement(++m_nodeId, Namespaces.XS_PREFIX, m_names[7], level, null, true);
		// The shared buffer is refilled for each value, so every value is written straight after
		// it is built.
		m_buffer.clear();
		m_buffer.append(nodeDef.getLocalName());
		result.storeAttribute(++m_nodeId, null, m_names[3], m_buffer, level + 1, null, null, true);
		result.storeAttribute(++m_nodeId, null, m_names[4], getSchemaType(nodeDef), level + 1, null, null,
				true);
	}

	/**
	 * Looks up the prefix of the collection namespace with the given URI.
	 * @param uri
	 * @return the prefix, or null if the namespace is not in the collection
	 * @throws InvalidUriException
	 *             if the URI is not valid
	 */
	private String getPrefix(CharArrayReference uri) throws InvalidUriException {
		try {
			Namespace namespace = m_namespaces.getNamespace(new URI(uri.toString()));
			if (namespace == null) {
				return null;
			} else {
				return namespace.getPrefix();
			}
		} catch (URISyntaxException e) {
			InvalidUriException exception = new InvalidUriException(e);
			exception.setArguments(uri.toString());
			throw exception;
		}
	}

	/**
	 * Returns the prefixed schema type name of the node definition, held in the shared buffer.
	 * @param nodeDef
	 * @return the prefixed type name
	 * @throws InvalidUriException
	 */
	private CharArrayReference getSchemaType(NodeDefinition nodeDef) throws InvalidUriException {
		// Every definition reaching here must have a schema type name; the type is read without a
		// null check.
		QName type = nodeDef.getSchemaTypeName();
		CharArrayReference uri = type.getNamespaceURI();
		m_buffer.clear();
		// Schema built-in types use the fixed "xs:" prefix. Other types get their collection
		// prefix, e.g. prefix "p" and local name "price" give "p:price".
		if (Namespaces.XS_URI.equals(type.getNamespaceURI())) {
			m_buffer.append("xs:").append(type.getLocalName());
		} else {
			m_buffer.append(getPrefix(uri)).append(':').append(type.getLocalName());
		}
		// This is the shared buffer, so the result is valid only until the next value is written
		// into it.
		return m_buffer;
	}

}
