/*
 * Turns Lucene search hits into an XQuery sequence of URI strings, filtering each hit by file
 * extension, folder and a mail switch. next asks the LuceneIndexSearcher for hits until one passes
 * isCandidateValid and builds collection/id from it. It then swaps in the document's original URI
 * from its metadata when there is one, and appends three ampersand-separated, fully encoded extra
 * values. abort stops iteration before the next hit is read; end closes the searcher and, if a
 * search id was set, removes this search from the shared search map.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.dsa.tlx.MetaDataFieldHandler;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.FullTextIndexFunctions;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.AbstractValueSequence;

public class LuceneSearchResultSequence extends AbstractValueSequence
{
    private QueryRuntime m_queryRuntime;
    private TypedValue m_currentCandidate;
    private final UnsyncStringBuffer m_collectionURI;
    private final UnsyncStringBuffer m_resolvedDocumentURI;
    private final UnsyncStringBuffer m_currentDocumentId;
    private LuceneIndexSearcher m_indexSearcher;
    private String m_extensions;
    private boolean m_isMailIncluded;
    /**
     * Folder filter, lowercased and optionally URI-encoded; null means no folder filter.
     */
    private String m_fromFolder;
    private boolean m_isAbort;
    private String m_searchId;
    
    private LuceneSearchResultSequence(String collectionURI, String queryText, String extensions, boolean isMailIncluded, String searchOption, String fromFolder, boolean ifEncoded, String searchBy, boolean hasReading)
    {
        m_collectionURI = new UnsyncStringBuffer(collectionURI);
        m_resolvedDocumentURI = new UnsyncStringBuffer();
        m_currentDocumentId = new UnsyncStringBuffer();
        m_currentCandidate = new XSString();
        m_indexSearcher = new LuceneIndexSearcher(queryText, searchBy, searchOption, hasReading);
        m_extensions = extensions;
        m_isMailIncluded = isMailIncluded;
        m_isAbort = false;
        m_searchId = null;
        // A null or empty fromFolder leaves m_fromFolder null; otherwise it is encoded when
        // ifEncoded is set and then lowercased.
        if(Strings.lengthOf(fromFolder) > 0)
        {
            m_fromFolder = ifEncoded ? URI.encodeFully(new CharString(fromFolder)).toString() : fromFolder;
            m_fromFolder = m_fromFolder.toLowerCase();
        }
    }

    public static LuceneSearchResultSequence newInstance(String collectionURI, Collection collection, String queryText, String extensions, boolean hasReading, boolean isMailIncluded, String searchOption, String fromFolder, boolean ifEncoded, String searchBy, boolean stemmed)
    {
        return new LuceneSearchResultSequence(collectionURI, queryText, extensions, isMailIncluded, searchOption, fromFolder, ifEncoded, searchBy, stemmed);
    }
    
    public void abort()
    {
    	m_isAbort = true;
    }
    
    public void setSearchId(String searchId)
    {
    	m_searchId = searchId;
    }
	
	public ItemType getItemType()
	throws TLException
	{
		return BaseAtomicType.XS_ANY_URI;
	}


    public TypedValue getTypedValue()
    throws TLException
    {
        return m_currentCandidate;
    }
    

    public boolean isEmpty()
    throws TLException
    {
        return m_indexSearcher == null || m_indexSearcher.totalHits() <= 0;
    }
    

    protected void resetImpl()
    throws TLException
    {
    }
    
    
    public boolean hasNext()
    throws TLException
    {
        return m_indexSearcher != null && m_indexSearcher.hasNext();
    }
    

    public boolean next()
    throws TLException
    {
        // Slot 0 holds the document id; slots 1 to 3 hold the extra values appended after the URI.
        String result[] = new String[4];
        boolean isOutputCandidate = false;
        do
        {
        	if (m_isAbort)
        		return false;
            if(m_indexSearcher == null || !m_indexSearcher.hasNext())
            {
                return false;
            }

            // Hits the searcher does not fill, and hits the filter rejects, are skipped, so one
            // call may consume many hits.
            if(m_indexSearcher.next(result) && isCandidateValid(result[0]))
            {
                isOutputCandidate = true;
            }
        } while(!isOutputCandidate);
        // With collection "c", id "a/b.pdf", no original URI and empty extra values, the result is
        // "c/a/b.pdf&&&"; an empty slot leaves nothing between its ampersands, so the positions
        // stay fixed.
        m_currentDocumentId.setLength(0);
        m_resolvedDocumentURI.setLength(0);
        m_resolvedDocumentURI.append(m_collectionURI);
        m_resolvedDocumentURI.append("/");
        m_currentDocumentId.append(result[0]);
        m_resolvedDocumentURI.append(m_currentDocumentId);
        // Runs before the ampersands are appended, because it may replace the whole buffer.
        resolutionOriginalURI(m_resolvedDocumentURI);
        m_resolvedDocumentURI.append("&");
        if(Strings.lengthOf(result[1]) > 0)
        {
            m_resolvedDocumentURI.append(URI.encodeFully(result[1], false));
        }
        m_resolvedDocumentURI.append("&");
        if(Strings.lengthOf(result[2]) > 0)
        {
            m_resolvedDocumentURI.append(URI.encodeFully(result[2], false));
        }
        m_resolvedDocumentURI.append("&");

        if(Strings.lengthOf(result[3]) > 0)
        {
            m_resolvedDocumentURI.append(URI.encodeFully(result[3], false));
        }
        m_currentCandidate.makeEmpty();
        // The shared value is refilled in place, so a result a caller kept from an earlier call
        // changes too.
        m_currentCandidate.attach(m_resolvedDocumentURI);
        return isOutputCandidate;
    }

    
    public void end()
    throws TLException
    {
    	try {
	        if(m_indexSearcher != null)
	        {
	        	m_indexSearcher.close();
	        	m_indexSearcher = null;
	        }
    	}finally {
    		// Runs even if closing the searcher throws, so an ended sequence that has an id does
    		// not stay in the search map.
    		if (m_searchId != null)
    			FullTextIndexFunctions.LUCENE_SEARCH_MAP.remove(m_searchId);
    	}
    }

    
    private void resolutionOriginalURI(CharArrayReference docURI)
    throws TLException
    {
        InternalEntryId docId = new InternalEntryId(new ExternalEntryId(m_queryRuntime, docURI));
        String originalURI = MetaDataFieldHandler.readDocumentMetaData(docId).getOriginalURI();
        // Metadata without an original URI gives "" (never null): the collection/id URI stays.
        if(Strings.lengthOf(originalURI) > 0)
        {
            m_resolvedDocumentURI.clear();
            m_resolvedDocumentURI.append(originalURI);
        }
    }
    

    private boolean isCandidateValid(String candidate)
    {
        boolean isValid = false;
        int suffixIndex = candidate.lastIndexOf('.');
        boolean isContentDoc = false;
        // A dot within the last 10 characters marks a content document: "report.pdf" has its last
        // dot at 6 and length 10, and 10 - 6 = 4, so it qualifies; other names count as mail and
        // are rejected at once unless mail is included.
        if(suffixIndex != -1 && candidate.length() - suffixIndex <= 10)
        {
            isContentDoc = true;
        } else
        if(!m_isMailIncluded)
        {
            return false;
        }
        if(isContentDoc)
        {
            // Content documents need a non-empty extension list; containsIgnoreCase tests for a
            // substring of the whole list, so "pdf" passes for "doc,pdf".
            isValid = m_extensions != null && m_extensions.length() > 0;
            if(isValid)
            {
                String extension = candidate.substring(suffixIndex + 1);
                isValid = Strings.containsIgnoreCase(m_extensions, extension);
            }
            // For content documents the folder may appear anywhere in the name, while for mail the
            // name must start with it.
            if(m_fromFolder != null)
            {
                isValid = isValid ? Strings.containsIgnoreCase(candidate, m_fromFolder) : false;
            }
        } else
        {
            isValid = m_fromFolder != null ? Strings.startsWithIgnoreCase(candidate, m_fromFolder) : true;
        }
        return isValid;
    }

}
