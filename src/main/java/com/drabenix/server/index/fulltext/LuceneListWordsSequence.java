/*
 * Exposes every term of the full-text index as an XQuery sequence of string values. The
 * constructor has a new LuceneIndexReader load all terms. next pulls one word at a time into a
 * single reused XSString, and end closes the reader and drops it, after which hasNext returns
 * false.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.AbstractValueSequence;

public class LuceneListWordsSequence extends AbstractValueSequence
{
    /**
     * One mutable value used for every item; getTypedValue returns it, so a caller that keeps it
     * sees it change on the next call to next.
     */
    private TypedValue m_nextWord = new XSString();
    private LuceneIndexReader m_indexReader = new LuceneIndexReader();
    
    public LuceneListWordsSequence()
    {
    	m_indexReader.getAllTerms();
    }
    
    public ItemType getItemType() throws TLException
    {
        assert(m_nextWord != null);
        return BaseAtomicType.getBaseAtomicType(m_nextWord.getTypeId());
    }


    public TypedValue getTypedValue() throws TLException
    {
        return m_nextWord;
    }

    public boolean isEmpty() throws TLException
    {
        if(m_indexReader != null)
        {
        	// Emptiness comes from the loaded term count, not from how far iteration has gone.
        	if(m_indexReader.getTermCount() > 0) return false;
        	else return true;
        }
        else
        {
        	return false;
        }
    }

    protected void resetImpl() throws TLException
    {
    }

    public boolean hasNext() throws TLException
    {
        if(m_indexReader != null)
        {
        	return m_indexReader.hasNext();
        }
        else
        {
        	return false;
        }
    }

    public boolean next() throws TLException
    {
        boolean result = false;
        String word = m_indexReader.next(); 
        
        if(word != null)
        {
            result = true;
            m_nextWord.makeEmpty();
            m_nextWord.attach(word);
        }
        return result;
    }


    public void end() throws TLException
    {
        if(m_indexReader != null)
        {
            m_indexReader.close();
	        m_indexReader = null;
        }
    }
}
