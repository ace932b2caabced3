package com.drabenix.xquery.tlx.datamodel;

import com.drabenix.server.index.fulltext.FullTextMetaNode;
import com.drabenix.xquery.common.MetaNode;

/**
 * Settings that both shown data models share: node data size limit, padding rule, full text
 * correlatives and the default empty footer.
 */
public abstract class AbstractDataModel
    extends DataModel
{
    public static final String FULLTEXT_TOKEN_INDEX_CORRELATIVE = "A:T2STR:*";
    public static final String FULLTEXT_IN_MEMORY_INDEX_CORRELATIVE = "A:TM2STR:*";

    @Override
    public final String getFullTextIndexCorrelative( MetaNode metaNode )
    {
        // A null meta node, or a name that is not FullTextMetaNode.IN_MEMORY_INDEX, selects the
        // token correlative.
        return metaNode == null
               || FullTextMetaNode.IN_MEMORY_INDEX != metaNode.getName()
               ? FULLTEXT_TOKEN_INDEX_CORRELATIVE
               : FULLTEXT_IN_MEMORY_INDEX_CORRELATIVE;
    }

    /**
     * Node data is padded to a multiple of this size.
     */
    public static final int DATA_MULTIPLE_SIZE = 4;

    /**
     * 64K - 4 bytes; this is constant for all data models.
     */
    @Override
    public final int getMaxNodeDataSize()
    {
        // 65536 - 4 = 65532. This is a multiple of DATA_MULTIPLE_SIZE, so data at the limit needs
        // no padding.
        return 65536 - 4;
    }

    /**
     * This is constant for all data models.
     */
    @Override
    public final int getMaxNodeSize()
    {
        // Varies with the header and footer of each subclass. For V2 it is 8 + 65532 + 0 = 65540,
        // and for V3 it is 16 + 65532 + 4 = 65552.
        return getNodeHeaderSize()
               + getMaxNodeDataSize()
               + getNodeFooterSize();
    }

    /**
     * This is constant for all data models.
     */
    @Override
    public final int getDataPaddingSize( int dataLength )
    {
        // The mask works only while DATA_MULTIPLE_SIZE is a power of two. For example, 5 & 3 = 1.
        int size = dataLength & ( DATA_MULTIPLE_SIZE - 1 );
        // Lengths that are already multiples, including 0, need no padding.
        if ( size > 0 )
        {
            // Pads up to the next multiple. For length 5 this gives 4 - 1 = 3.
            size = DATA_MULTIPLE_SIZE - size;
        }
        // The result always lies in the range 0 to 3.
        return size;
    }

    /**
     * Default method for data models with no Footer.
     *
     * @return The footer size
     * @see com.drabenix.xquery.tlx.datamodel.DataModel#getNodeFooterSize()
     */
    @Override
    public int getNodeFooterSize()
    {
        // V2 keeps this value, and V3 overrides it with 4.
        return 0;
    }
}
