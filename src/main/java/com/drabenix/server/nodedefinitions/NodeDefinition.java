package com.drabenix.server.nodedefinitions;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.common.StorageAnnotation;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.NodeKind;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class NodeDefinition implements Comparable, Renderable
{
	/**
	 * Parent number of a root definition; isRootNode tests against it.
	 */
	public static final int NO_PARENT_NODE_NUMBER = -1;
	NodeDefinitionState m_nodeState;

	/**
	 * Set to 2 by the constructor; subclasses can assign another value.
	 */
	protected int m_dataModelVersion;
	private final NodeDefinitionList m_nodeDefinitionList;
	/**
	 * Cached full path in internal format.
	 */
	private String m_fullPathString;
	private String m_fullPathInExternalFormat;

	/**
	 * Depth from the root, or DEPTH_NOT_CALCULATED until it is computed.
	 */
	private int m_depth;

	/**
	 * The schema type of this node definition.
	 */
	private SchemaType m_schemaType;

	public static final int DEPTH_NOT_CALCULATED = -1;
	protected QName m_name;
	private TLSMetaNode m_metaNode;

	protected static final String TIG_URI = Namespaces.TIG_URI.toString();

	//~ Constructors ***********************************************************

	/**
	 * Create a new Node Definition with the given data object containing the state
	 * of this node definition and the depth of the tree at this node definition.
	 */
	protected NodeDefinition(NodeDefinitionData data, int depth, NodeDefinitionList nodeDefList)
	{
		this(new QName(data.getNamespaceUri(), data.getLocalName()), data, depth, nodeDefList);
	}

	/**
	 * Create a NodeDefinition with the given name, data object, and depth of the tree at this node definition.
	 * This constructor can be used to create place holder NodeDefinition objects, such as the super root
	 * object, by passing in a null data object.
	 */
	protected NodeDefinition(QName name, NodeDefinitionData data, int depth, NodeDefinitionList nodeDefList)
	{
		m_name = name;
		m_nodeDefinitionList = nodeDefList;
		// Pass DEPTH_NOT_CALCULATED to have getDepth compute the depth on its first call.
		m_depth = depth;

		// attach the state from the data object
		if (null != data)
		{
			// With null data, as for the super root placeholder, m_nodeState stays null, and every
			// method reading it throws NullPointerException.
			m_nodeState = NodeDefinitionStateFactory.getState(data);
		}

		// set default data model version
		m_dataModelVersion = 2;
	}

	//~ Methods ****************************************************************

	// ------------------------- Renderable implementation -----------------------

	public boolean mayRenderMultipleItems()
	{
		return false;
	}

	public void render(QueryRuntime runtime, OutputSequence output) throws TLException
	{
		// node element
		final QNameTable nameTable = runtime.getNameTable();
		XSInteger value = new XSInteger();
		ElementAnnotation ann = new ElementAnnotation();
		UnsyncStringBuffer sb = new UnsyncStringBuffer();

		// Sequence numbers 0 to 10 are fixed, one per stored item, and outputStorageAnnotation
		// continues from 11 at level 2. The attributes are stored right after the node element and
		// before its child elements.
		output.storeElement(0, Namespaces.TIG_PREFIX, nameTable
				.get(TIG_URI, "node"), 0, null, false);

			// number attribute
			ann.setSchemaType(BasicTypes.XS_INTEGER);
			// The same XSInteger and annotation serve both number and parent-node. For a root the
			// parent-node value is NO_PARENT_NODE_NUMBER, -1.
			value.attachInteger(getNodeNumber());

			output.storeAttribute(1, null, nameTable.get(null, "number"), value,
					1, ann, null, true);

			// parent-node attribute
			value.attachInteger(getParentNodeNumber());
			output.storeAttribute(2, null, nameTable.get(null, "parent-node"),
					value, 1, ann, null, true);

			// namespace-uri attribute
			ann.setSchemaType(BasicTypes.XS_STRING);
			CharArrayReference namespaceURI = m_name.getNamespaceURI();

			// With no namespace the attribute is left out, so sequence number 3 goes unused.
			if (namespaceURI != null)
				output.storeAttribute(3, null, nameTable.get(null,
						"namespace-uri"), namespaceURI,
						1, ann, null, true);

			// schema-type attribute, written as {namespace}local-name
			QName qname = getSchemaTypeName();

			QName key = nameTable.get(null, "schema-type");

			// For example, schema type t in namespace u is written as {u}t.
			sb.append('{');
			sb.append(qname.getNamespaceURI());
			sb.append('}');
			sb.append(qname.getLocalName());

			output.storeAttribute(4, null, key, sb,
					1, ann, null, true);

			// node-type element
			output.storeElement(5, Namespaces.TIG_PREFIX, nameTable.get(
					TIG_URI, "node-type"), 1, ann, false);
				output.storeText(6, NodeKind.getLiteralForm(getMetaNode().getNodeType()),
						2, true);

			// local-name element
			output.storeElement(7, Namespaces.TIG_PREFIX, nameTable.get(
					TIG_URI, "local-name"), 1, ann, false);
				output.storeText(8, getName().getLocalName(),
						2, true);

			// storage-annotation element
			output.storeElement(9, Namespaces.TIG_PREFIX, nameTable.get(
					TIG_URI, "storage-annotation"), 1, null, false);

				// sb still holds the schema-type text, so it is cleared before reuse.
				sb.clear();
				sb.append("java:").append(this.getClass().getName());

				output.storeAttribute(10, Namespaces.TIG_PREFIX, nameTable
						.get(TIG_URI, "class-name"), sb,
						2, ann, null, true);

				outputStorageAnnotation(nameTable, output, ann, 2, 11);
	}

	/*
	 * This method to check whether the node definition is visible or not.
	 * There are two cases:
	 * 1) The visibility is not set. In this case, the visibility should be true.
	 * 2) The visibility is set. In this case, the actual visibility is returned.
	 */
	public final boolean isVisible()
	{
		// This needs non-null state, which placeholder definitions built with null data do not
		// have.
		NodeDefinitionData data = m_nodeState.getRawData();

		// A missing visible flag counts as visible; only an explicit false hides the node.
		return !data.hasVisible() || data.getVisible();
	}

	/*
	 * Make the node definition invisible.
	 */
	public final void makeInvisible()
	{
		NodeDefinitionData data = m_nodeState.getRawData();

		data.setVisible(false);
	}

	/*
	 * Make the node definition visible.
	 */
	public final void makeVisible()
	{
		NodeDefinitionData data = m_nodeState.getRawData();

		data.setVisible(true);
	}

	/**
	 * Builds the non-null full path of this node up to the root node.
	 *
	 * This is the internal format of the path string, with namespaces
	 * written as {namespace}.
	 */
	private UnsyncStringBuffer buildFullPath()
	{
		// add in this node as it is the base item
		UnsyncStringBuffer path = new UnsyncStringBuffer();
		// Here NodeTypeType code 1 means attribute, unlike the XML node type 2 tested by the
		// static buildFullPath.
		boolean hasNamespace = m_name.getNamespaceURI() != null;
		// node type 1 is attribute
		boolean isAttribute = m_nodeState.getNodeType().getType() == 1;

		//handle namespace and attribute
		path.append('/');

		if (isAttribute)
		{
			path.append('@');
		}

		if (hasNamespace)
		{
			path.append('{');
			path.append(m_name.getNamespaceURI());
			path.append('}');
		}

		path.append(m_name.getLocalName());

		// Node definitions can be null.
		// Recursively get all the parent definitions and prepend their paths.
		if (getParentNodeDefinition() != null)
		{
			// Recursion ends at the first parent number that does not resolve. For example,
			// attribute id in namespace u under element a with no namespace gives /a/@{u}id.
			path = getParentNodeDefinition().buildFullPath().append(path);
		}

		return path;
	}

	/**
	 * Builds the non-null full path of this node up to the root node.
	 *
	 * This is the external format of the path string, with namespaces
	 * written as namespace: before the name.
	 */
	private UnsyncStringBuffer buildFullPathExternalFormat()
	{
		// add in this node as it is the base item
		final UnsyncStringBuffer temp = new UnsyncStringBuffer(Character.toString('/'));
		boolean hasNamespace = m_name.getNamespaceURI() != null;
		boolean isAttribute = m_nodeState.getNodeType().equals(NodeTypeType.ATTRIBUTE);

		//handle namespace and attribute
		if ( hasNamespace )
		{
			temp.append(m_name.getNamespaceURI()).append(':');
		}

		if ( isAttribute )
		{
			temp.append('@');
		}
		temp.append(m_name.getLocalName());

		// Node definitions can be null.
		// Recursively get all the parent definitions and prepend their paths.
		if (getParentNodeDefinition() != null)
		{
			// The same attribute gives /a/u:@id here, because in this format the namespace prefix
			// comes before the @.
			return getParentNodeDefinition().buildFullPathExternalFormat().append(temp);
		}
		else
		{
			return temp;
		}
	}

	/**
	 * This is a utility method.
	 * Builds a full path from the node type, local name, namespace and parent
	 * node definition when no node number is available.
	 */
	public static String buildFullPath(int nodeType, String localName, String namespaceUri, NodeDefinition parent)
	{
		final UnsyncStringBuffer temp = new UnsyncStringBuffer(Character.toString('/'));

		// XML node type 2 is attribute
		if (nodeType == 2)
		{
			temp.append('@');
		}

		if (namespaceUri != null)
		{
			temp.append('{');
			temp.append(namespaceUri);
			temp.append('}');
		}

		temp.append(localName);

		// With a null parent the result is only this node's segment, for example /@{u}id for an
		// attribute id in namespace u.
		UnsyncStringBuffer buf = null;

		if (parent != null)
		{
			buf = parent.buildFullPath();
			buf.append(temp);
		}
		else
		{
			buf = temp;
		}

		return buf.toString();
	}

	/**
	 * This method returns the data model version associated with the node definition.
	 */
	public int getDataModelVersion()
	{
		return m_dataModelVersion;
	}


	/** The comparison of this class is used to order the fields properly for proper creation of path information */
	public int compareTo(Object obj)
	{
		final NodeDefinition other = (NodeDefinition) obj;
		final int result;

		if (other.equals(this))
		{
			// same object break the tie
			result = 0;
		}
		else
		{
			// Orders by parent node number, so parents 3 and 7 give -4. Different definitions
			// under the same parent compare as 0, just as equal ones do.
			result = getParentNodeNumber() - other.getParentNodeNumber();
		}

		return result;
	}

	/**
	 * Standard definition of equality
	 * equals when every instance variable is the same.
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;

		if (obj instanceof NodeDefinition)
		{
			NodeDefinition another = (NodeDefinition) obj;

			// as node definitions are unique by the tuple
			// (name, node type, parentNodeNumber, content type) this
			// is sufficient to determine equality.
			eq = another.equals(m_name, m_nodeState.getParentNodeNumber(), m_nodeState.getNodeType(), m_nodeState.getContentType());
		}

		return eq;
	}

	/**
	 * This method is used to pinpoint whether the node already existed.
	 */
	public boolean equals(QName name, int parentNodeNumber, NodeTypeType nodeTypeType, String schemaType)
	{
		boolean eq = false;

		//check which parent / child this is for, this prevent names from being reused incorrectly.
		eq = m_nodeState.getParentNodeNumber() == parentNodeNumber
				&& equals(name, nodeTypeType, schemaType);

		return eq;
	}

	/**
	 * This method is used to determine a node with the same name, node type and content type already existed previously.
	 */
	public boolean equals(QName name, NodeTypeType nodeTypeType, String contentType)
	{
		boolean eq = false;

		// Node types are compared by their integer code, not by object identity.
		eq = m_nodeState.getNodeType().getType() == nodeTypeType.getType()
				&& equals(name, contentType);

		return eq;
	}

	/**
	 * Convenience method, see if the given data uniquely matches this item,
	 * based on name and content type.
	 */
	public boolean equals(QName name, String schemaType)
	{
		// The identity test settles the common case of a shared QName instance before calling
		// equals.
		boolean eq = false;

		// same instance or equal names
		eq = (m_name == name || m_name.equals(name))
				&& m_nodeState.isContentTyeMatched(schemaType);

		return eq;
	}

	/**
	 * Return the node number for this definition.
	 */
	public int getNodeNumber()
	{
		return m_nodeState.getNodeNumber();
	}


	/**
	 * Will return a non-null string of the nodes full path to the root,
	 * computed once and cached.
	 *
	 * This is the internal format of the path string.
	 */
	public synchronized String getFullPath()
	{
		// Built once per instance and kept; setRawData does not clear it.
		if (m_fullPathString == null)
		{
			UnsyncStringBuffer path = buildFullPath();
			m_fullPathString = path.toString();
		}

		return m_fullPathString;
	}

	/**
	 * Will return a non-null string of the nodes full path to the root,
	 * computed once and cached.
	 *
	 * This is the external format of the path string.
	 */
	public synchronized String getFullPathInExternalFormat()
	{
		// Cached the same way as the internal-format path.
		if (m_fullPathInExternalFormat == null)
		{
			UnsyncStringBuffer path = buildFullPathExternalFormat();
			m_fullPathInExternalFormat = path.toString();
		}

		return m_fullPathInExternalFormat;
	}

	/**
	 * Return the local name for this item.  This will never be null.
	 *
	 * @return The local name for this node definition
	 */
	public String getLocalName()
	{
		assert(m_name.getLocalName() != null) : "Local name cannot be null";
		return m_name.getLocalName().toString();
	}

	/**
	 * Return the local name for this item encoded with the given charset.
	 *
	 * @return The local name for this node definition
	 */
	public byte[] getLocalName(String encode) throws UnsupportedEncodingException
	{
		assert(getLocalName() != null) : "Local name cannot be null";
		// An unknown charset name raises UnsupportedEncodingException.
		return getLocalName().getBytes(encode);
	}


	/**
	 * Returns the content type stored in the raw data.
	 */
	public String getContentType()
	{
	        return m_nodeState.getRawData().getContentType();
	}

	/**
	 * A public method used to modify the data schema type.
	 * Changes the schema type in the contained data object and refreshes the
	 * cached SchemaType instance.
	 */
	public void setNewSchemaType(QName newSchemaType)
	{
		//Change the name in the data object.
		m_nodeState.getRawData().setSchemaType(newSchemaType);

		//Refresh the SchemaType instance
		m_schemaType = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(newSchemaType);
	}

	/**
	 * What is the Storage Annotation (used for easy store of node meta-data)
	 *
	 * @return The storage annotation.
	 */
	public abstract StorageAnnotation getStorageAnnotation();

	/**
	 * Return the schema type for this node definition.
	 *
	 * This is the type which is bound to the node definition data.
	 *
	 * @return The data type associated with this node.
	 */
	public QName getSchemaTypeName()
	{
		return m_nodeState.getSchemaType();
	}

	/**
	 * Resolved lazily from the schema type name and cached. setNewSchemaType replaces the cached
	 * value.
	 */
	public synchronized SchemaType getSchemaType()
	{
		if (m_schemaType == null)
		{
		    m_schemaType = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(getSchemaTypeName());
		}

		return m_schemaType;
	}

	/**
	 * The depth of a node from the super root node.
	 */
	 public synchronized int getDepth()
	 {
		// Counts the ancestors that resolve and caches the count. For example, a node with two
		// definitions above it before getParentNodeDefinition returns null gets depth 2. The walk
		// is skipped when the constructor was given a real depth.
		if (m_depth == DEPTH_NOT_CALCULATED)
		{
			// get parents depth from root.
			int level = 0;		// root is level 0
			int childNodeNumber = getNodeNumber();
			NodeDefinition parent = getParentNodeDefinition();

			while (parent != null)
			{
				// A parent with the same node number as the node just visited would make this walk
				// loop forever, so the chain is rejected with an unchecked exception instead.
				if (childNodeNumber == parent.getNodeNumber())
				{
					// fatal error! there is circular reference.
					TraceLogMessage.error("Fatal error: circular reference node definition found.");
					throw new RuntimeException("Fatal error: child node number [ " 
							+ childNodeNumber 
							+ "] must NOT be equal to its parent node number [" 
							+ parent.getNodeNumber() 
							+ "].");
				}

				childNodeNumber = parent.getNodeNumber();
				parent = parent.getParentNodeDefinition();
				level++;
			}

			m_depth = level;
		}

		return m_depth;
	}

	/**
	 * @return The namespace URI for this node definition, or null if
	 * 			no namespace is defined.
	 */
	public String getNamespaceUri()
	{
		return (m_name.getNamespaceURI() != null) ? m_name.getNamespaceURI().toString() : null;
	}


	/**
	 * The type of XML node type this node represents.
	 *
	 * @return The type of node (Element,Attribute, etc...), not the content
	 * value type.
	 */
	public NodeTypeType getNodeType()
	{
		return m_nodeState.getNodeType();
	}

	/**
	 * The corresponding XML node type value for the node type based on the
	 * meta data information.
	 *
	 * @return 1 for elements, 2 for attributes, 18 otherwise.
	 */
	public int getXMLNodeType()
	{
		return NodeDefinition.convertNodeType(getNodeType());
	}

	/**
	 * Returns true if the definition is a root node (Only self reference super root node).
	 *
	 * @return Is this node a root node.
	 */
	public boolean isRootNode()
	{
		// Only the parent number is tested, so a node whose parent number does not resolve but is
		// not -1 is not a root.
		return (m_nodeState.getParentNodeNumber() == NodeDefinition.NO_PARENT_NODE_NUMBER);
	}

	/**
	 * Retrieve the list of attribute node definitions that are children of this
	 * node definition
	 *
	 * @return List of attribute node definitions for this element.
	 */
	public List<NodeDefinition> getAttributeNodeDefinitions()
	{
		return m_nodeDefinitionList.getAttributeNodeDefinitionsFromParent(this);
	}

	/**
	 * Retrieve the list of ancestor node definitions of this node definition,
	 * nearest parent first.
	 *
	 * @return List of ancestor node definitions for this element.
	 */
	public List<NodeDefinition> getAncestorNodeDefinitions()
	{
		// Empty for a node whose parent number does not resolve.
		List<NodeDefinition> ancestors = new ArrayList<NodeDefinition>();

		NodeDefinition theParentNode = this.getParentNodeDefinition();

		while (theParentNode != null)
		{
			ancestors.add(theParentNode);

			theParentNode = theParentNode.getParentNodeDefinition();
		}

		return ancestors;
    }

	/**
	 * Adds each level's element children, then its attribute children, before descending, and
	 * recurses only into element children. For example, element a with child element b and
	 * attribute c, where b has attribute d, yields b, c, d.
	 */
	private void buildDescentdants(List<NodeDefinition> list, NodeDefinition pd)
	{
	    List<NodeDefinition> result = m_nodeDefinitionList.getImmediateElementChildrenNodeDefinitions(pd);
	    List<NodeDefinition> attrChilds = m_nodeDefinitionList.getImmediateAttributeChildrenNodeDefinitions(pd);
	    list.addAll(result);
	    list.addAll(attrChilds);
	    // This is an identity check against the shared empty list; any other empty list just
	    // iterates zero times.
	    if (result != Collections.EMPTY_LIST)
	    {
    	    for (Iterator<NodeDefinition> it = result.iterator(); it.hasNext();)
    	    {
    	    	NodeDefinition child = it.next();
    	    	buildDescentdants(list, child);
    	    }
	    }
	}

	/**
	 * Depth-first preorder, where each element child is followed by its own element descendants.
	 * For example, a with children b and c, where b has child e, yields b, e, c.
	 */
	private void buildElementDescentdants(List<NodeDefinition> list, NodeDefinition pd)
	{
	    List<NodeDefinition> result = m_nodeDefinitionList.getImmediateElementChildrenNodeDefinitions(pd);
	    if (result != Collections.EMPTY_LIST)
	    {
    	    for (Iterator<NodeDefinition> it = result.iterator(); it.hasNext();)
    	    {
    	    	NodeDefinition child = it.next();
    	    	list.add(list.size(), child);
    	    	buildElementDescentdants(list, child);
    	    }
	    }
	}
	
	/**
	 * Retrieve the list of descendant node definitions (elements and attributes)
	 * of this node definition
	 *
	 * @return List of node definitions for this element.
	 */
	public List<NodeDefinition> getDescendantNodeDefinitions()
	{
		ArrayList<NodeDefinition> list = new ArrayList<NodeDefinition>();			

		// The whole walk holds the list's monitor, so code synchronized on the same list cannot
		// run in between.
		synchronized (m_nodeDefinitionList)
		{
	      buildDescentdants(list, this);
		}
		
		return list;
	}

	/**
	 * Retrieve this node definition followed by its element descendant node
	 * definitions
	 *
	 * @return List of node definitions for this element.
	 */
	public List<NodeDefinition> getElementDescendantSelfNodeDefinitions()
	{
		ArrayList<NodeDefinition> list = new ArrayList<NodeDefinition>();
        // This node comes first, ahead of its descendants.
        list.add(list.size(), this);
        
		synchronized (m_nodeDefinitionList)
		{
	      buildElementDescentdants(list, this);
		}
		
		return list;
	}


	/**
	 * Retrieve an array of the node numbers of the attribute node definitions
	 * that are children of this node definition.
	 *
	 * @return An integer collection of node numbers that represent attributes.
	 * Never null though could be zero length.
	 * @throws NodeDefinitionNotFoundException
	 */
	public int[] getAttributeNodeNumbers() throws NodeDefinitionNotFoundException
	{
		// Same order as getAttributeNodeDefinitions; with no attributes the array is empty.
		List<NodeDefinition> attributeDefs = getAttributeNodeDefinitions();
		int ndNodeArraySize = attributeDefs.size();
		int[] attributeNodes = new int[ndNodeArraySize];

		for (int i = 0; i < ndNodeArraySize; i++)
		{
			NodeDefinition curNodeDefinition = attributeDefs.get(i);
			attributeNodes[i] = curNodeDefinition.getNodeNumber();
		}

		return attributeNodes;
	}

	/**
	 * Get the node definition for the parent node number, or null if the
	 * node number cannot be resolved.
	 *
	 * @return The parent node definition for this item, or null.
	 */
	public NodeDefinition getParentNodeDefinition()
	{
		NodeDefinition definition;

		try
		{
			// Roots carry NO_PARENT_NODE_NUMBER. A number that does not resolve yields null, which
			// ends the path, depth and ancestor walks.
			definition = m_nodeDefinitionList.get(getParentNodeNumber());
		}
		catch (NodeDefinitionNotFoundException notFound)
		{
			definition = null; // ignored.. treat as root
		}

		return definition;
	}

	/**
	 * Returns a list of immediate children based on defined nodes in this definitions database
	 *
	 * @return List of immediate children node definitions
	 */
	public List<NodeDefinition> getImmediateChildNodeDefinitions()
	{
		return this.m_nodeDefinitionList.getImmediateChildrenNodeDefinitions(this);
	}


	public int getParentNodeNumber()
	{
		return m_nodeState.getParentNodeNumber();
	}

	/**
	 * Hash code is dependent upon the node number, ensure that the node number
	 * is used for generation purposes.
	 *
	 */
	public int hashCode()
	{
		return m_nodeState.getNodeNumber();
	}

	/**
	 * Gets the fully qualified name of this node definition (including namespace
	 * and local name components).
	 *
	 * @return The QName reference of this NodeDefinition.
	 */
	public QName getName()
	{
		return m_name;
	}

	/**
	 * Gets the meta node that corresponds to this node definition.
	 *
	 * @return The TLSMetaNode corresponding to this node definition.
	 */
	public TLSMetaNode getMetaNode()
	{
		if(m_metaNode == null)
		{
			m_metaNode = new TLSMetaNode(this);
		}

		return m_metaNode;
	}

	/**
	 * Get the raw data definition of this node definition. THis should be used
	 * with great care! There is no guarantee that this object is brought in
	 * sync with the node definition.
	 *
	 * @return the raw node definition data
	 */
	public NodeDefinitionData getRawData()
	{
		return m_nodeState.getRawData();
	}

	/**
	 * Set the raw data for this definition and update the node definition accordingly.
	 *
	 * @param data The new data.
	 */
	protected void setRawData(NodeDefinitionData data)
	{
		// Replaces the state but leaves the cached paths, depth and schema type as they were.
		m_nodeState = NodeDefinitionStateFactory.getState(data);
	}

	/**
	 * Get the containing node definition list for this node definition.
	 *
	 * @return The containing node definition list for this node definition.
	 */
	protected NodeDefinitionList getContainingNodeDefinitionList()
	{
		return m_nodeDefinitionList;
	}

	/**
	 * Output given information to the output sequence
	 *
	 * @param nameTable The name table for the query runtime environment
	 * @param output The output sequence to which data is sent
	 * @throws TLException In the event that any processing error occurs.
	 */
	protected abstract void outputStorageAnnotation(QNameTable nameTable, OutputSequence output,
											ElementAnnotation ann, int parentLevel, int beginSequenceNumber) throws TLException;

	/**
	 * The corresponding XML node type value for the node type based on the
	 * meta data information.
	 *
	 * @param type The node type type with which to work
	 * @return 1 for elements, 2 for attributes, 18 otherwise.
	 */
	protected static int convertNodeType(NodeTypeType type)
	{
		int result;

		assert(type != null) : "Invalid node type type given.";

		switch(type.getType())
		{
			// NodeTypeType code 0 (element) maps to XML 1 and code 1 (attribute) to 2; every other
			// code becomes 18.
			case 0: result = 1; break;
			case 1: result = 2; break;
			default: result = 18; break;
		}

		return result;
	}
}
