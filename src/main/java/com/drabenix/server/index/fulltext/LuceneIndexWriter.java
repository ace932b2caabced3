/*
 * Keeps one shared Lucene index in a directory under a path built from a system property, and adds
 * and deletes documents through one IndexWriter that is opened only when first needed. Every
 * public mutator is synchronized and calls openWriter first; each write then updates the
 * last-write time, the pending-change count and the add or delete counter. The writer is closed,
 * which commits the changes, by housekeeping (which includes optimize), by dropIndex, and by the
 * reader-based deletes that need the index lock. The recurring-event base drives doExecute, which
 * runs houseKeeping. houseKeeping closes the writer after idle time or after enough changes, and
 * optimizes when at least a day has passed and enough changes have piled up.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.scheduler.AbstractRecurringEvent;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndexWriter extends AbstractRecurringEvent
{
    /**
     * Stored, non-analyzed key field that holds the document URI, so every delete here matches it
     * exactly.
     */
    public static final String TITLE_FIELD = "title";
    /**
     * This is the only field stemmed by the Snowball analyzer in m_language; every other field
     * goes through StandardAnalyzer.
     */
    public static final String CONTENT_FIELD = "content";
    public static final String WORD_FIELD = "word";
    public static final String MODIFIED_FIELD = "mod_date";
    public static final String HAS_MULTIPLE_FIELD = "has_multiple";
    public static final String DOC_TITTLE = "doc_title";
    public static final String MAIL_SUBJECT = "mail_subject";
    /**
     * Stays null if FSDirectory.open fails in the constructor.
     */
    private Directory m_idx = null;
    /**
     * Valid only while m_isWriterOpen is true; close() keeps the old reference and only clears the
     * flag.
     */
    private IndexWriter m_writer = null;
    
    /**
     * Threshold for both close triggers in houseKeeping: more than 200 pending changes, or idle
     * for more than 200 * 25 = 5000 ms.
     */
    private final static int COMMIT_FREQUENCY = 200;
    
    // Singleton Pattern
    private static final LuceneIndexWriter LUCENE_INDEX_WRITER = new LuceneIndexWriter(); 
    
    /**
     * Interval in milliseconds, 3 * 1000 = 3000, passed to the recurring-event base along with the
     * monitor name.
     */
    private static final long SLEEP_TIME = 3 * 1000L;
    
    private boolean m_isWriterOpen = false;
    
    /**
     * Time of the last add or delete through the writer, measured against the idle limit in
     * houseKeeping.
     */
    private long m_timeStampLastWrite = 0L;
    /**
     * Adds and deletes since the writer was last closed by housekeeping; reset to 0 on each such
     * close.
     */
    private long m_unCommittedFileCount = 0L;
    
    /**
     * Set at construction and after each optimize, so the first optimize waits at least ONE_DAY
     * and each later one waits another ONE_DAY.
     */
    private static long m_timeStampLastOptimize;
    public static long ONE_DAY = 24 * 60 * 60 * 1000L;
    
    /**
     * Adds and deletes since the last optimize or dropIndex; their sum must exceed 2000 before
     * houseKeeping optimizes.
     */
    private long m_addCounter = 0;
    private long m_deleteCounter = 0;
    
    /**
     * Snowball stemmer name, read only when a writer is created, so setLanguage affects the next
     * writer and not one already open.
     */
    private String m_language = "English";
    
    private LuceneIndexWriter()
    {
        super("lucene-index-writer-monitor", LuceneIndexWriter.SLEEP_TIME);
        m_timeStampLastOptimize = System.currentTimeMillis();
        String lucenePath = System.getProperties().getProperty("tigerlogic.home") + File.separator + "database" + File.separator + "collections" + File.separator + "index";
		File idxFile = new File(lucenePath);

        try {
            // On failure the error is logged and m_idx stays null, but the singleton is still
            // built.
            m_idx = FSDirectory.open(idxFile);
        } catch (IOException e) {
            TraceLogMessage.error(e);
        }
	}
    
    protected void doExecute()
    {
		// Goes through the singleton, which is this same object, so housekeeping takes the same
		// lock as the mutators.
		LuceneIndexWriter.getInstance().houseKeeping();
    }
    
    public  void setLanguage(String language)
    {
    	m_language = language;
    }

	public static LuceneIndexWriter  getInstance()
	{
		return LUCENE_INDEX_WRITER;
	}
    
	public synchronized boolean deleteDocument(String docUri)
	{
        try {
        	openWriter();
        	if(m_isWriterOpen)
        	{
	            // Exact, case-sensitive match on the non-analyzed title field; the delete reaches
	            // the index on disk only when the writer is closed.
	            Term doc = new Term(TITLE_FIELD, docUri);
	            m_writer.deleteDocuments(doc);
	            m_timeStampLastWrite = System.currentTimeMillis();
	            m_unCommittedFileCount += 1L;
	            m_deleteCounter++;
        	}
        	// Also true when openWriter could not open a writer, because openWriter logs its
        	// IOException instead of throwing it.
        	return true;
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
            return false;
        }
	}
	
	public synchronized boolean deleteDocumentIgnoringCase(String docUri)
	{
        try {
        	// An IndexReader can delete only while no IndexWriter holds the index write lock, so
        	// the shared writer is closed first; the next add reopens it.
        	close();
			IndexReader reader = IndexReader.open(m_idx, false); 
			
			try {
			int iUri = reader.maxDoc();
			String fieldName = "title";
			Field field;
			// Scans every document slot, skips deleted ones and compares the stored title ignoring
			// case; for example, docUri "A/B.PDF" removes a document stored as "a/b.pdf".
			for (int i=0; i<iUri; i++)
			{
				if (reader.isDeleted(i))
					continue;
				Document document = reader.document(i);
				field = document.getField(fieldName);
				String value = field.stringValue();
				if (docUri.equalsIgnoreCase(value))
					reader.deleteDocument(i);
			}			
			} finally {
			// Closing the reader commits its deletions to the index.
			reader.close();
			}
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
		// Result is true whether or not opening or scanning succeeded; an IOException is only
		// logged.
		return true;
	}
	
	public synchronized boolean deleteDocumentWithReader(String docUri)
	{
        try {
        	close();
			IndexReader reader = IndexReader.open(m_idx, false); 
			try {
            Term doc = new Term(TITLE_FIELD, docUri);
			// Same exact-match delete as deleteDocument but through a reader, so it changes
			// neither the pending count nor the delete counter that housekeeping reads.
			reader.deleteDocuments(doc);			
			} finally {
			reader.close();
			}
        } catch (IOException e)
        {
        }
		return true;
	}
	
	public synchronized boolean dropIndex()
	{
        try {
	        if(m_isWriterOpen)
	        {
	        	close();
	        }
	        // close() leaves the flag set when closing throws, so a writer that is still open
	        // makes the drop return false.
	        if(m_isWriterOpen)
	        {
	        	return false;
	        }
	        PerFieldAnalyzerWrapper analyzerWrapper = new PerFieldAnalyzerWrapper(new StandardAnalyzer(Version.LUCENE_30));
			analyzerWrapper.addAnalyzer("content", new SnowballAnalyzer(Version.LUCENE_30,m_language));  // make snowball analyzer
			
            // create=true replaces any existing index with an empty one; the writer is closed at
            // once and the flag stays false, so later writes reopen it on demand.
            m_writer = new IndexWriter(m_idx, analyzerWrapper, true,IndexWriter.MaxFieldLength.UNLIMITED);
            m_writer.close();
            m_addCounter = 0;
            m_deleteCounter = 0;
            return true;
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
            return false;
        }
	}
	
	private void openWriter()
	{
        try {
        	// A writer is created only when none is open, so the openWriter call at the start of
        	// every mutator costs little.
        	if(!m_isWriterOpen)
	        {
				PerFieldAnalyzerWrapper analyzerWrapper = new PerFieldAnalyzerWrapper(new StandardAnalyzer(Version.LUCENE_30));
				analyzerWrapper.addAnalyzer("content", new SnowballAnalyzer(Version.LUCENE_30,m_language));  // make snowball analyzer
			
				// This constructor opens the existing index, or creates it if none exists; any
				// IOException is logged and leaves the flag false, so callers skip their write.
				m_writer = new IndexWriter(m_idx, analyzerWrapper, IndexWriter.MaxFieldLength.UNLIMITED);
				m_isWriterOpen = true;
	        }
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
	}
	
	private void close()
	{
        try {
        	if(m_isWriterOpen && m_writer != null)
	        {
        		// IndexWriter.close commits pending adds and deletes, which is how changes become
        		// visible to new readers here.
        		m_writer.close();
        		m_isWriterOpen = false;
	        }        	
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
	}
	
	private void commit()
	{
		try {
			if(m_isWriterOpen && m_writer != null)
	        {
				m_writer.commit();
	        }        	
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
	}
	
    public synchronized void addDocument(String docUri, Reader content, String modify_date, boolean hasMultiple, String doctitle, String mailSubject)
    {
        try {
        	openWriter();
        	if(m_isWriterOpen)
        	{
	            // Counts as one pending change; it reaches the index on disk when housekeeping or
	            // another close releases the writer.
	            m_writer.addDocument(createDocument(docUri, content, modify_date, hasMultiple, doctitle,mailSubject));
	            m_timeStampLastWrite = System.currentTimeMillis();
	            m_unCommittedFileCount += 1L;
	            m_addCounter++;
        	}
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
    }
	
    /**
     * Same as the other Reader overload, but it also indexes word into WORD_FIELD.
     */
    public synchronized void addDocument(String docUri, Reader word, Reader content, String modify_date, boolean hasMultiple, String doctitle, String mailSubject)
    {
        try {
        	openWriter();
        	if(m_isWriterOpen)
        	{
	            m_writer.addDocument(createDocument(docUri, word,content, modify_date, hasMultiple, doctitle,mailSubject));
	            m_timeStampLastWrite = System.currentTimeMillis();
	            m_unCommittedFileCount += 1L;
	            m_addCounter++;
        	}
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
    }
	
    /**
     * Called only from houseKeeping, which already holds the instance lock.
     */
    private void optimize()
    {
        try {
            openWriter();
            if(m_isWriterOpen)
            {
            	System.out.println("Lucene index optimize begin: " + (new Date()).toString());
                // Merges the index segments; the writer is then closed and the counters reset, so
                // the next optimize needs more than 2000 new changes.
                m_writer.optimize();
                System.out.println("Lucene index optimize end: " + (new Date()).toString());
                m_writer.close();
                m_isWriterOpen = false;
                m_addCounter = 0;
                m_deleteCounter = 0;
            }
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
    }
    
    public synchronized void addDocument(String docUri, String content, String modify_date, boolean hasMultiple, String doctitle, String mailSubject)
    {
        try {
            openWriter();
            if(m_isWriterOpen)
            {
	            // The String content is wrapped in a StringReader by the matching createDocument.
	            m_writer.addDocument(createDocument(docUri, content, modify_date,hasMultiple,doctitle,mailSubject));
	            m_timeStampLastWrite = System.currentTimeMillis();
	            m_unCommittedFileCount += 1L;
	            m_addCounter++;
            }
        } catch (IOException e)
        {
            TraceLogMessage.error(e);
        }
    }
    
    private static Document createDocument(String docUri, Reader content, String modify_date, boolean hasMultiple, String doctitle, String mailSubject)
    {
        Document document = new Document();
        document.add(new Field(TITLE_FIELD, docUri, Field.Store.YES, Field.Index.NOT_ANALYZED));
        // A field built from a Reader is tokenized and indexed but not stored, so the body cannot
        // be read back from the index.
        document.add(new Field(CONTENT_FIELD, content));
        if(modify_date != null)
        {
            // The date is stored exactly as given, without analysis, and is left out when null.
            document.add(new Field(MODIFIED_FIELD, modify_date, Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        // The flag is stored as the single term "1" or "0", so it can be matched exactly.
        if(hasMultiple)
              document.add(new Field(HAS_MULTIPLE_FIELD, "1", Field.Store.YES, Field.Index.NOT_ANALYZED));
         else
              document.add(new Field(HAS_MULTIPLE_FIELD, "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
        
        // Analyzed by StandardAnalyzer, because only the content field is mapped to Snowball;
        // unlike modify_date, both values are added without a null check.
        document.add(new Field(DOC_TITTLE, doctitle, Field.Store.YES, Field.Index.ANALYZED));
        document.add(new Field(MAIL_SUBJECT, mailSubject, Field.Store.YES, Field.Index.ANALYZED));
        return document;
    }
    
    private static Document createDocument(String docUri, Reader word, Reader content, String modify_date, boolean hasMultiple, String doctitle, String mailSubject)
    {
        Document document = new Document();
        document.add(new Field(TITLE_FIELD, docUri, Field.Store.YES, Field.Index.NOT_ANALYZED));
        // word is indexed with StandardAnalyzer and is not stemmed.
        document.add(new Field(WORD_FIELD, word));
        document.add(new Field(CONTENT_FIELD, content));
        if(modify_date != null)
        {
            document.add(new Field(MODIFIED_FIELD, modify_date, Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        if(hasMultiple)
              document.add(new Field(HAS_MULTIPLE_FIELD, "1", Field.Store.YES, Field.Index.NOT_ANALYZED));
         else
              document.add(new Field(HAS_MULTIPLE_FIELD, "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
       	
        document.add(new Field(DOC_TITTLE, doctitle, Field.Store.YES, Field.Index.ANALYZED));
        document.add(new Field(MAIL_SUBJECT, mailSubject, Field.Store.YES, Field.Index.ANALYZED));
        return document;
    }
    
    private static Document createDocument(String docUri, String content, String modify_date, boolean hasMultiple, String doctitle, String mailSubject)
    {
        Document document = new Document();
        document.add(new Field(TITLE_FIELD, docUri, Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field(CONTENT_FIELD, new StringReader(content)));
        if(modify_date != null)
        {
            document.add(new Field(MODIFIED_FIELD, modify_date, Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        if(hasMultiple)
             document.add(new Field(HAS_MULTIPLE_FIELD, "1", Field.Store.YES, Field.Index.NOT_ANALYZED));
         else
             document.add(new Field(HAS_MULTIPLE_FIELD, "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
        
        document.add(new Field(DOC_TITTLE, doctitle, Field.Store.YES, Field.Index.ANALYZED));
        document.add(new Field(MAIL_SUBJECT, mailSubject, Field.Store.YES, Field.Index.ANALYZED));
        return document;
    }
    
    private synchronized void houseKeeping()
    {
        // close the writer once it has been idle or has collected enough pending changes
        if (m_isWriterOpen && m_writer != null)
        {
            long now = System.currentTimeMillis();
            
            // Idle check: if the last write was at t and a check runs at t + 6000 ms, 6000 > 5000,
            // so the writer is closed and everything pending is committed.
            if ((now - m_timeStampLastWrite) > COMMIT_FREQUENCY * 25)   
            {
                close();
                m_timeStampLastWrite = now;
                m_unCommittedFileCount = 0;
            }
            else
                if (m_unCommittedFileCount > COMMIT_FREQUENCY)
                {
                    close();
                    m_unCommittedFileCount = 0;
                    m_timeStampLastWrite = now;
                }
        }
        // The optimize timestamp moves only when an optimize runs, so once a day has passed with
        // too few changes, this test repeats on every run until the sum exceeds 2000.
        if((System.currentTimeMillis() - m_timeStampLastOptimize) > ONE_DAY)
        {
        	if((m_addCounter + m_deleteCounter) > 2000)
        	{
        		this.optimize();
        		m_timeStampLastOptimize = System.currentTimeMillis();
        	}
        }
    }
}
