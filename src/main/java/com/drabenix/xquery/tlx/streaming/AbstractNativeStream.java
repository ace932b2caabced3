package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.TLXQueryState;
import com.drabenix.xquery.tlx.canonical.CanonicalData;
import com.drabenix.xquery.tlx.datamodel.DataModel;

/**
 * This is the abstract base class of native streams.
 *
 */
public abstract class AbstractNativeStream implements NativeStream
{
	/**
	 * Shared members.
	 */
	protected final SequenceProfile m_sequenceProfile;
	/**
	 * Null when built from a query environment alone; only the SequenceProfile constructor sets
	 * it.
	 */
	protected final TLXQueryState m_tlxQueryState;
	public final TLXQueryEnvironment m_tlxQueryEnvironment;

	/**
	 * Cached instances.
	 */
	protected final DataModel m_dataModel;
	/**
	 * Null for streams built from a query environment. AbstractCharacterStream.close() deletes its
	 * token through this.
	 */
	protected final JXMLResultStream m_result;

	/**
	 * The stream profile.
	 */
	protected final StreamProfile m_streamProfile;

	/**
	 * The root node index.
	 */
	protected final NodeIndex m_rootNodeIndex;

	/**
	 * Initializes this object from a sequence profile.
	 */
	protected AbstractNativeStream(SequenceProfile sequenceProfile)
	{
		assert sequenceProfile != null : "AbstractNativeStream(): tlxQueryState is null.";

		m_sequenceProfile = sequenceProfile;

		// initialize the query state
		m_tlxQueryState = m_sequenceProfile.getQueryState();

		// initialize the TLX query environment access
		m_tlxQueryEnvironment = m_tlxQueryState.getQueryEnvironment();

		// initialize the data model access
		m_dataModel = m_tlxQueryEnvironment.getDataModel();
		// Captured once at construction. refresh() reads the current first index from the data
		// model instead.
		m_rootNodeIndex = m_dataModel.getFirstNodeIndex();

		// initialize the output stream
		m_result = m_tlxQueryState.getResult();

		// create the stream profile
		m_streamProfile = new StreamProfile();
	}

	/**
	 * Initializes this object from a query environment, without query state or result.
	 */
	protected AbstractNativeStream(TLXQueryEnvironment tlxQueryEnvironment)
	{
		assert tlxQueryEnvironment != null : "AbstractNativeStream(): tlxQueryEnvironment is null.";

		m_sequenceProfile = null;
		m_tlxQueryState = null;
		m_tlxQueryEnvironment = tlxQueryEnvironment;

		// initialize the data model access
		m_dataModel = m_tlxQueryEnvironment.getDataModel();
		m_rootNodeIndex = m_dataModel.getFirstNodeIndex();

		// create the stream profile
		m_streamProfile = new StreamProfile();

		// initialize the output stream
		m_result = null;
	}

	////////////////////////////////////////////////////////////////////////////
	// the following methods implement the 'NativeStream' interface
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Allocates backing resources
	 */
	public void create() throws TLException
	{
	}

	/**
	 * Resets the stream and maybe updates the runtime context node.
	 */
	public void initialize(QueryRuntime queryRuntime, Node contextNode)
	{
	}

	/**
	 * Associates canonical data.
	 */
	public void associate(CanonicalData canonicalData)
	{
	}

	/**
	 * Sets an explicit restart point to the given index.
	 */
	public void mark(NodeIndex index) throws TLException
	{
	}

	/**
	 * Reads the next node header. If the given node was not completed (i.e.,
	 * it was encoded as a multi-chunk) the next data chunk is encoded instead.
	 */
	public boolean peekContext(Node node) throws TLException
	{
		// The defaults do nothing, and false means no node is available. Subclasses override only
		// what they support.
		return false;
	}

	/**
	 * Reads a node header and makes sure that it does not conflict
	 * with the last context node.
	 */
	public boolean nextContext(Node node) throws TLException
	{
		return false;
	}

	/**
	 * Reads a node header. If the given node was not completed (i.e., it
	 * was encoded as a multi-chunk) the next data chunk is encoded instead.
	 */
	public boolean nextNode(Node node) throws TLException
	{
		return false;
	}

	/**
	 * Disassociates resources from this object.
	 */
	public void close()
	{
	}

	/**
	 * Closes current increment (if any) and accesses the first
	 * node on the next increment. The evaluation baseline now 
	 * maybe an updated sequence.
	 */
	public void refresh() throws TLException
	{
	}

	/**
	 * Saves the reference node index and applies an optional relative offset.
	 */
	public boolean save(Node referenceNode)
	{
		return false;
	}

	/**
	 * Returns the stream profile.
	 */
	public StreamProfile getProfile()
	{
		// Returns the same profile object for the stream's whole lifetime.
		return m_streamProfile;
	}

	/**
	 * Permits out-of-order access to a given node.
	 * @param	node	A reference node.
	 */
	public void reset(Node node, boolean saved) throws TLException
	{
	}

	/**
	 * Resets the content index of the given node.
	 */
	public void resetContent(Node node) throws TLException
	{
	}

	/**
	 * Sets the header-optimization block flag
	 */
	public void blockHeaderOptimizations()
	{
	}
}
