/*
 * Walks every term of the Lucene index under tigerlogic.home/database/collections/index and yields
 * the text of those in the word field. The constructor opens a read-only reader, getAllTerms
 * starts a term enumeration, and hasNext and next then share a one-term look-ahead kept in
 * m_peeked. An IOException is logged and leaves the reader or enumeration null, after which
 * hasNext reports false.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.server.common.TraceLogMessage;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.FSDirectory;

/**
 * Class for reading the Lucene Index directly 
 */
public class LuceneIndexReader
{
    private IndexReader m_reader;
    private TermEnum m_terms;
    /**
     * Null means no term is peeked; otherwise it holds what the last advance of m_terms returned,
     * which next consumes before advancing again.
     */
    private Boolean m_peeked;
    private long m_totalTermCount;

    public LuceneIndexReader()
    {
	try
	{
	    String indexPath = System.getProperties().getProperty("tigerlogic.home") + File.separator + "database" + File.separator + "collections" +
		File.separator + "index";
	    m_reader = IndexReader.open(FSDirectory.open(new File(indexPath)), true);
	    m_totalTermCount = 0;
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
    }

    public void close()
    {
	try
	{
	    if(m_reader!=null)
		m_reader.close();
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
    }

    public void getAllTerms()
    {
	try
	{
	    if(m_reader!=null)
	    {
		m_terms = m_reader.terms();
		m_peeked = null;
	    }
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
    }

    public String next()
    {
	try
	{
	    if(m_peeked!=null)
	    {
		boolean peeked = m_peeked.booleanValue();
		m_peeked = null;
		if(!peeked)
		    return null;
		// The peek covers terms of every field, so the peeked term is returned only if it is in
		// the word field; otherwise scanning resumes below.
		Term term = m_terms.term();
		if(term.field().equalsIgnoreCase("word"))
		{
		    return term.text();
		}
	    }
	    while(m_terms.next())
	    {
		Term term = m_terms.term();
		if(term.field().equalsIgnoreCase("word"))
		{
		    return term.text();
		}
	    }
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
	return null;
    }

    public long getTermCount()
    {
	return m_totalTermCount;
    }
    public boolean hasNext()
    {
	try
	{
	    if(m_terms==null)
		return false;
	    else
	    {
		if(m_peeked==null)
		    m_peeked = Boolean.valueOf(m_terms.next());
		return m_peeked.booleanValue();
	    }
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
	return false;
    }
}
