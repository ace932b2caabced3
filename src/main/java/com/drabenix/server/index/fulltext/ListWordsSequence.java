/*
 * Lists the words stored in a collection's full-text index as a sequence of string values. bind
 * must be called first: it acquires the collection's TLX file and a pooled JNI query and, when the
 * collection has a full-text index, wraps them in a JXIndex cursor; without an index every call
 * reports an empty sequence. filter and setIsExcludeStems then shape what the cursor returns, next
 * pulls each word into one reused value that getTypedValue and storeAll expose, and end releases
 * the cursor, the query and the file.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.JXIndex;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.AbstractValueSequence;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;

public class ListWordsSequence
        extends AbstractValueSequence
{
    private JXIndex m_jxIndex;
    private Collection m_collection;
    /**
     * Single value reused for every word; nextKey overwrites it and an empty value marks the end
     * of the words.
     */
    private TypedValue m_nextWord = new XSString();
    private TLXNativeQuery m_query;
    private TLXFile m_collectionFile;
    /**
     * Pattern handed to the index when filter receives null, to select every word.
     */
    private static String SELECT_ALL_FILTER_PATTERN = "";

    public void bind(Collection collection)
            throws TLException
    {
        // A collection may be bound only once; resetImpl rewinds the cursor over the same
        // collection instead.
        assert m_collection == null : "There should not be a rebinding of the collection. Reset should be used instead.";
        InternalEntryId inEntryId = new InternalEntryId(collection.getCollectionId());
        m_collection = collection;
        m_collectionFile = TLXResourceManager.getInstance().acquireTLXFile(inEntryId.getEntryIdOfCollection());
        // The query and file are held until end, even when no full-text index is found below and
        // m_jxIndex stays null.
        m_query = JniQueryPool.getInstance().acquire(m_collectionFile);
        FullTextIndex fullTextIndex = (FullTextIndex) m_collection.getCollectionDataSource().discover(FullTextIndex.class);
        if (fullTextIndex != null)
        {
            FullTextMetaNode metaNode = new FullTextMetaNode(fullTextIndex.isInMemory());
            m_jxIndex = new JXIndex(m_query.getHandle(), DataModelV3.getInstance().getFullTextIndexCorrelative(metaNode));
        }
    }

    public final void filter(String filter)
    {
        // Has no effect before bind or when the collection has no full-text index.
        if (m_jxIndex != null)
        {
            // null - wants all results, so override.
            if (filter == null)
            {
                m_jxIndex.filter(SELECT_ALL_FILTER_PATTERN);
            }
            else
            {
                m_jxIndex.filter(filter);
            }
        }
    }

    public void setIsExcludeStems(boolean isExclude)
    {
        if (m_jxIndex != null)
        {
            m_jxIndex.setIsExcludeStems(isExclude);
        }
    }

    public void create(String name, int code, int options, boolean interned)
            throws TLException
    {
        // nothing to do here
    }

    public void includeMetaNode(int code, int nodeType)
            throws TLException
    {
        // nothing to do here
    }

    public InputSequence load(String name, int code, int correlative, boolean includeChildren, boolean includeSiblings)
            throws TLException
    {
        // Only these code and correlative combinations yield a sequence, and it is a new unbound
        // one whose hasNext stays false until bind is called; all others get the shared empty
        // sequence.
        if ((code == 7)
                && ((correlative == 4)
                || (correlative == 0)
                || (correlative == 8)
                || (correlative == 1)))
        {
            return new ListWordsSequence();
        }
        else
        {
            return EmptySequence.getInstance();
        }
    }

    // do Nothing
    public void start()
            throws TLException
    {
    }

    public boolean hasNext()
            throws TLException
    {
        assert (m_nextWord != null);
        return m_jxIndex != null && m_jxIndex.hasNext();
    }

    public boolean next()
            throws TLException
    {
        assert (m_nextWord != null);
        if (m_jxIndex != null)
        {
            // nextKey fills the reused value; an empty value afterwards means the cursor had no
            // more words, so next returns false.
            m_jxIndex.nextKey(m_nextWord);
        }
        else
        {
            m_nextWord.makeEmpty();
        }
        return !m_nextWord.isEmpty();
    }

    public void storeAll(OutputSequence outputSequence, int options)
            throws TLException
    {
        assert (m_nextWord != null);
        assert (outputSequence != null);
        // A positive options value stores the word as text with those options; otherwise it is
        // stored as a typed value.
        m_nextWord.canonicalize();
        if (options > 0)
        {
            outputSequence.storeText(1, m_nextWord, options, true);
        }
        else
        {
            outputSequence.storeTypedValue(m_nextWord);
        }
    }

    public void end()
            throws TLException
    {
        // The value and cursor are released first, then the query goes back to the pool, and the
        // finally makes sure the TLX file is released even if returning the query fails.
        m_nextWord.release();
        if (m_jxIndex != null)
        {
            m_jxIndex.release();
        }
        try
        {
            JniQueryPool.getInstance().release(m_query);
            m_query = null;
        }
        finally
        {
            TLXResourceManager.getInstance().releaseTLXFile(m_collectionFile);
            m_collectionFile = null;
        }
    }

    public TypedValue getTypedValue()
            throws TLException
    {
        return m_nextWord;
    }

    public boolean isEmpty()
            throws TLException
    {
        // Empty means there is no cursor or the cursor has no further word from its current
        // position.
        return (m_jxIndex == null || !m_jxIndex.hasNext());
    }

    public Object discover(QName className, QName uri)
    {
        return null;
    }

    public int getDepth()
    {
        return -1;
    }

    public ItemType getItemType()
            throws TLException
    {
        assert (m_nextWord != null);
        // The item type follows whatever type id the last word read carries.
        return BaseAtomicType.getBaseAtomicType(m_nextWord.getTypeId());
    }

    protected void resetImpl()
            throws TLException
    {
        // Clears the current word and rewinds the cursor while keeping the bound collection and
        // its native resources.
        m_nextWord.makeEmpty();
        if (m_jxIndex != null)
        {
            m_jxIndex.reset();
        }
    }
}
