package com.drabenix.xquery.tlx.uniqueids;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.uniqueids.UniqueIdFactory;
import com.drabenix.xquery.tlx.NodeIndex;

import java.io.Reader;
import java.io.Writer;

/**
 * A factory for creating new unique ids.
 *
 */
public final class TLXUniqueIdFactory extends UniqueIdFactory
{
    /**
     * The sole instance of this singleton class.
     */
    protected static final TLXUniqueIdFactory INSTANCE =
            new TLXUniqueIdFactory();

    /**
     * Constructor.
     */
    protected TLXUniqueIdFactory()
    {
        // Only allow instantiations from this instance.
    }

    /**
     * Retrieve the singleton instance of this singleton factory.
     *
     * @return The singleton instance of this singleton factory.
     */
    public static TLXUniqueIdFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Retrieve the constant type id for this type of unique id.
     *
     * @return The type id.
     */
    public final int getTypeId()
    {
        return 1;
    }

    /**
     * Create an empty unique id.
     *
     * @return The new unique id.
     */
    public final UniqueId create()
    {
        return new UniqueId();
    }

    /**
     * Create a unique id with the given initial document id.
     *
     * @param docId The document id that should be used for the new unique id.
     *
     * @return The new unique id.
     */
    public final UniqueId create(CharArrayReference docId)
    {
        return new UniqueId(docId);
    }

    /**
     * Read a unique id.
     *
     * @param reader The reader from which the unique id should be read.
     *
     * @return The new unique id.
     */
    public final UniqueId readUniqueId(Reader reader)
    {
        // Only the node index comes from the stream; the document id stays the null reference,
        // because write stores nothing but the node index.
        UniqueId result = new UniqueId(CharArrayReference.NULL_REFERENCE);
        NodeIndex nodeIndex = new NodeIndex();
        nodeIndex.read(reader);
        result.setUniqueId(nodeIndex);
        return result;
    }

    /**
     * Read a node id.
     *
     * @param reader The reader from which the node id should be read.
     *
     * @return The new node id.
     */
    public final NodeId readNodeId(Reader reader)
    {
        // Reads the same node index format that readUniqueId and write use.
        NodeIndex result = new NodeIndex();
        result.read(reader);
        return result;
    }

    /**
     * Write a unique id.
     *
     * @param id The id to be written.
     * @param writer The writer to which the id should be written.
     */
    public final void write(UniqueId id, Writer writer)
    {
        // Only the node index is written, not the document id. The id's inner value must be a
        // NodeIndex or the cast fails.
        assert (id != null);
        assert (writer != null);
        ((NodeIndex) id.getUniqueId()).write(writer);
    }
}
