package com.drabenix.server.index.fulltext.stem;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.names.Id;
import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.FTComparator;
import com.drabenix.xquery.fulltext.FTExpansion;
import com.drabenix.xquery.fulltext.FTLanguage;
import com.drabenix.xquery.fulltext.FTStemmer;
import com.drabenix.xquery.fulltext.Word;
import com.drabenix.xquery.fulltext.language.FTLanguages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * Manages a stemming index under a database collection.
 * <p>
 * All stemming index is stored in external files, one set of files per collection.
 *  
 *  There are 2 files for 1 stemming index: a journal file and a serialized.
 * <p>
 * Before a document is written, we must invoke the method <code>beginPostingDocument<code>.
 * Each time we want to add an occurence of a pair <stem> - <word>, we must
 * call the method <code>add<code>.
 * <p>
 * ONE transaction is for ONE document, so we don't need to know the URI for
 * which the stemming occurences are added.
 * At the end of the transaction, we notify the stemming index about it
 * by calling the method <code>afterCompletion<code>. Also, the stemming data
 * is stored in the journal file during COMMIT process. With ROLLBACK, the
 * stemming data is discarded.
 * <p>
 * The <code>StemReader<code> polls stemming data from the journal file.
 *  It reads the stemming data and adds it into the memory by calling the
 *  method <code>addInternal<code>.
 */
public class StemIndex implements FTExpansion, java.io.Serializable, Synchronization {

	private File m_stemmingFile;   // journal file
    
    private File m_serializedFile; // serialized file
	
	private final String m_collectionIdString;
    
    private List<StemData> m_currentStemKeysDoc;

	private final Map<String, Set<String>> m_indexStemKeys;
    
    private StemJournalController m_journalController;
    
    private StemWriter m_stemWriter;
    
    private StemReader m_stemReader;

    private final FTLanguage m_ftlanguage;
    
    private int m_stemCount;
    
    private int m_wordCount;
    
    
    private StemTracing m_tracing;
    
    private final FTStemmer m_ftstemmer;
    
    
    private final static String FILES_DIR = System.getProperties().getProperty("tigerlogic.home") + 
    			File.separator + "database" + File.separator + "collections";
    
    
    
    /**
     * Creates an instance of stemming file index.
     */
	protected StemIndex(final Id id, boolean creating, final FTLanguage ftlanguage)
                                                                throws IOException {
        
		m_collectionIdString = id.getId();

        m_indexStemKeys = new java.util.HashMap<String, Set<String>>();

        // initFile must run first: it creates the journal controller, the writer and the reader
        // that every later step uses. The StemWriter thread is already running when it returns.
        boolean success = initFile(creating);
        assert success : "Failed to init files.";
        if (m_stemReader == null) {
        	throw new IOException("Unable to init stemming index files.");
        }
        
        // The language goes into the journal header at offset 0. It is never written when
        // reopening, only read back.
        if (creating) {
        	// Store the fulltext language to file.
            m_ftlanguage = ftlanguage;
            CharArrayReference defaultLang = m_ftlanguage.getDefaultIdentifier();
            trace(" **** Language used: " + defaultLang);
            m_journalController.writeFulltextLanguage(defaultLang);
            
        } else {
        	// Re-create in-memory of index from the persistence files.
            load();
            
            // Read the fulltext language.
            CharArrayReference readLang = m_journalController.readFulltextLanguage();
            
            trace(" *** Language from reloaded: " + readLang);
            m_ftlanguage = FTLanguages.getLanguage(readLang);
            
        }
        m_ftstemmer = m_ftlanguage.getStemmer();
        // The reader starts last, after load() has replayed and reset the journal, so it only sees
        // records written from now on.
        m_stemReader.begin();
    }

	
    /**
     * Begins the process of writing a document.
     * <p>
     * This method will instantiate an List to store the stemming data, 
     * while the document is incrementally written.
	 */
    public void beginPostingDocument() {
        // One list per transaction, replacing the previous document's list.
        m_currentStemKeysDoc = new ArrayList<StemData>();
        
        // Register synchronization.
        try {
        	Transaction currentTransaction = 
        		Server.getInstance().getTransactionManager().getTransaction();
        	// Only a TLTransaction gets this index registered, so only then will afterCompletion
        	// post or drop the list.
        	if (currentTransaction instanceof TLTransaction) {
        		currentTransaction.registerSynchronization(this); 
        	}
        } catch (Throwable e) {
        	// Failure is only traced; the document is still written.
        	trace("Unable to register synnchronization.", e);
        } 
    }

    
    /**
     * Notifies the StemReader that new stemming data has been written
     * to the journal file.
     */
    public void endWriteDocument() {
    	// Notify StemReader.
    	m_stemReader.consume();
    }
    

    /**
     * Returns the stem of the given word.
     * @param word the word to stem
     * @return the stem as <code>CharArrayReference</code>
     */
    CharArrayReference getStemWord(final CharArrayReference word) {
    	return m_ftstemmer.stem(FTComparator.DEFAULT, word);
    }
    
    
    /**
     * Returns the set of stemming values of the given stem key.
     * 
     * @param stemKey <code>CharArrayReference</code>
     * @return <code>Set</code>, or <code>null</code> if the stem is unknown
     */
    public Set<String> getKeysFromStem(final CharArrayReference stemKey) {
    	
    	String basis = stemKey.toString();
    	Set<String> values = null;

    	synchronized (m_indexStemKeys) {
    		values =  m_indexStemKeys.get(basis);
    	}
    	
    	// Stored values are suffixes, or whole words after a "*". Each is expanded back to a full
    	// word: stem "run" with "ning" gives "running", with "*" gives "run". The caller gets a
    	// new set.
    	if (values != null) {
    		synchronized (values) {
    			Set<String> decompressedWords = new HashSet<String>();
    			for (String s : values) {
    				decompressedWords.add(decompressWord(basis, s));
    			}
    			return decompressedWords;
    		}
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns the set of basis strings in memory.
     * 
     * @return <code>Set</code>
     */
    public Set<String> getStems() {
    	synchronized (m_indexStemKeys) {
    		// Returns a copy of the keys taken under the lock, so the caller may iterate it freely.
    		return new HashSet<String>(m_indexStemKeys.keySet());
    	}
    }
    
    
    /**
     * This method is called to write the occurence of one pair: stem-word.
     * <p>
     * Note: this method does not write directly to disk file. It just adds 
     * the value into a list. 
     * The list is posted to the StemWriter, which writes it into the journal
     * file, when the transaction commits.
     * 
     * @param stem    the basis data expressed as CharArrayReference.
     * @param word   the current word that is a query to be stemmed.
	 */
    public boolean add(final CharArrayReference stem, 
    			final CharArrayReference word) {
    	
    	// Verify is this stem has been added.
    	String sStem = stem.toString();
    	// Linear search, because a document's list holds each stem once.
    	StemData stemData = null;
    	int sz = m_currentStemKeysDoc.size();
    	for (int i = 0 ; i < sz ; i++) {
    		StemData sd = m_currentStemKeysDoc.get(i);
    		if (sd.getStem().equals(sStem)) {
    			stemData = sd;
    			break;
    		}
    	}
    	if (stemData == null) {
    		stemData = new StemData(sStem);
    		m_currentStemKeysDoc.add(stemData);
    	}
    	// Only the part of the word after its stem is kept (the whole word if the stem does not
    	// start it).
    	stemData.add(compressWord(stem, word));

    	return true;
    }
    
    
    /**
     * Adds a stem and one of its (compressed) words into the in-memory
     * stemming data set.
     * @param stemKey  the stem.
     * @param wordKey  the compressed word represented by the stem.
     */
    public void addInternal(final String stemKey, final String wordKey) {
    	// m_stemCount counts distinct stems and m_wordCount distinct stem-word pairs.
    	Set<String> words;
    	synchronized (m_indexStemKeys) {
    		words = m_indexStemKeys.get(stemKey);
    		if (words == null) {
    			words = new java.util.HashSet<String>();
    			m_indexStemKeys.put(stemKey, words);
    			m_stemCount++;
    		}
    	}
    	
    	synchronized (words) {
    		if (words.add(wordKey)) {
    			m_wordCount++;
    		}
    	}
       
    	// This runs on every added word, so the line repeats while the stem count stays at a
    	// multiple of 5000.
    	if (m_stemCount % 5000 == 0) {
    		trace("===== Stem, Word:" + m_stemCount + "," + m_wordCount);
    	}
    }
    
    /**
     * Destroys the stemming index by closing and removing all stemming data.
     */
    public void destroy() {
    	// The writer stops first, so nothing more reaches the journal. Then the reader stops, and
    	// only then is the file closed and deleted.
    	m_stemWriter.waitOnClose();
    	m_stemReader.waitOnClose();
    	m_journalController.close();
    	deleteFile();
    	m_indexStemKeys.clear();
    }
    
    public StemJournalController getStemJournalController() {
    	return m_journalController;
    }
    
    
    
    /**
     * Serializes the index to the serializable file.
     */
    public void serialize() throws IOException {
    	trace("#### SERIALIZING.... #######");
    	// Record layout: stem length as a short, stem chars, word count as a short, then each word
    	// as a length plus chars. load() reads the same layout.
    	DataOutputStream dos = new DataOutputStream(new FileOutputStream(m_serializedFile));
    	
    	try {
    		// Holding the map lock blocks getKeysFromStem and getStems while the file is written.
    		synchronized (m_indexStemKeys) {
    			for (Map.Entry<String, Set<String>> stemEntry : m_indexStemKeys.entrySet()) {
    				String stem = stemEntry.getKey();
    				dos.writeShort(stem.length());
    				dos.writeChars(stem);
    				Set<String> values = stemEntry.getValue();
    				dos.writeShort(values.size());
    				for (String word : values) {
    					dos.writeShort(word.length());
    					dos.writeChars(word);
    				}
    			}
    		}
    		dos.flush();
    	} finally {
    		IO.close(dos);
    	}
    }
    
    
    /**
     * Loads the index from the file (or serializable file) to the memory.
     */
    public synchronized void load() {
    	trace("#### LOADING.... #######");
    	DataInputStream dis = null;
    	UnsyncStringBuffer sb = new UnsyncStringBuffer();
    	
    	try {
    		// First, load the serialized file.
    		if (m_serializedFile.length() > 0) {
    			dis = new DataInputStream(new FileInputStream(m_serializedFile));
    			try {
        			// End of file is the only exit from this loop: EOFException ends it.
        			while (true) {
        				int size = dis.readShort();
        				sb.setLength(0);
        				
        				for (int i = 0 ; i < size ; i++) {
        					sb.append(dis.readChar());
        				}
        				String stem = sb.toString();
        				
        				size = dis.readShort();
        				
        				for (int i = 0 ; i < size ; i++) {
        					int len = dis.readShort();
            				sb.setLength(0);
            				
            				for (int j = 0 ; j < len ; j++) {
            					sb.append(dis.readChar());
            				}
            				addInternal(stem, sb.toString());
        				}
        			}			
    			} catch (EOFException e) {}

    		}
    		
    		// Second, load the journal file (if any - realtime data).
    		if (m_journalController.isAvailableForRead()) {
    			while (m_journalController.isAvailableForRead()) {
    				String stem = m_journalController.readValue();
    				short count = m_journalController.readWordCounter();
    				for (int i = 0 ; i < count ; i++) {
    					String value = m_journalController.readValue();
    					addInternal(stem, value);
    				}
    			}
    			// Then serialize - write to the serialized file.
    			serialize();
    		}
            
    		// Re-init header.
    		m_journalController.initFileHeader();
    		
    	} catch (IOException e) {
    		// The error is only traced; the index keeps whatever was loaded before it.
    		trace("Unable to load stemming index.", e);
    	} finally {
    		IO.close(dis);
    	}
    }

    
	public void afterCompletion(int status) {
		// On commit the list is handed to the writer thread. Any other outcome discards it.
		if (status == Status.STATUS_COMMITTED) {
			if (m_currentStemKeysDoc != null) 
				m_stemWriter.post(m_currentStemKeysDoc);
		} else {
			if (m_currentStemKeysDoc != null) {
				m_currentStemKeysDoc.clear();
				m_currentStemKeysDoc = null;
			}
		}
	}


	public void beforeCompletion() {}

	
	
	public Iterator<Word> expand(QueryRuntime queryRuntime, FTComparator comparator,
			Word term) throws TLException {
		assert (term) != null : "Term cannot be <null>.";
				
		// Start with the term inside a set.
		Set<Word> stemSet = new HashSet<Word>();
		stemSet.add(term);
		
		// Without stemming only the term itself is returned.
		if (comparator.isWithStemming()) {
			
			CharArrayReference basis = term.getBasis();
			if (basis != null) {
				// The basis is stemmed with FTComparator.DEFAULT, not the given comparator, and
				// all words stored under that stem are added.
				CharArrayReference stemKey = getStemWord(basis);
				Set<String> values = getKeysFromStem(stemKey);
				if (values != null) {
					for (String s : values) {
						stemSet.add(new Word(s));
					}
				}
			}
		}
		return stemSet.iterator();
	}
	
	
    /**
     * Returns true if the index can open the appropriate file(s) and prepare all
     * internal files to write and read.
     * 
     * @return boolean True if the initialization is successful, false otherwise.
     */
    private boolean initFile(boolean creating) {
    	boolean result = false;
    	
    	// Files are named <tigerlogic.home>/database/collections/<id>/<id>.jnl and .ser.
    	String workingDir = FILES_DIR + File.separator + m_collectionIdString;
    	m_stemmingFile   = new File(workingDir, m_collectionIdString + ".jnl"); // Journal file.
    	m_serializedFile = new File(workingDir, m_collectionIdString + ".ser"); // Serialized file.
    	
    	
    	try {
    		if (creating) {
    			// The native store keeps its collections elsewhere, so the folder is made when
    			// missing.
    			new File(workingDir).mkdirs();
    			// The result reflects only the journal; createNewFile returns false if the file
    			// already exists.
    			result = m_stemmingFile.createNewFile();
    			m_serializedFile.createNewFile();
    		} else {
    			result = m_stemmingFile.exists();
    		}
    		
    		// Order matters: the writer and the reader fetch the journal controller in their
    		// constructors.
    		m_tracing = new StemTracing(workingDir, m_collectionIdString, creating);
    		m_journalController = new StemJournalController(m_stemmingFile, creating, m_tracing);
        	
        	// Initialize stemming writer thread.
        	m_stemWriter = new StemWriter(this);
        	
        	// Initialize the reader.
        	m_stemReader = new StemReader(this);
    	} catch (IOException e) {
    		trace("Fail to init files forstemming index.", e);
    	}
    	
    	trace("--- Stemming index file: " + m_stemmingFile.getPath());
    	
    	return result;
    }
    
    
    /**
     * Deletes all stemming index files (journal & serializable).
     * @return <code>true</code> if the files are deleted successfully,
     *			<code>false</code> otherwise.
     */
    private boolean deleteFile() {
    	boolean result = false;
    	if (m_stemmingFile != null) {
    		trace("--- Deleting stemming index file: " + m_stemmingFile.getPath());
    		result = m_stemmingFile.delete();
    		trace("--- Deleting serialized index file: " + m_serializedFile.getPath());
    		m_serializedFile.delete();
    		if (m_tracing != null) {
    			m_tracing.delete(); // Delete the trace log.
    			m_tracing = null;
    		}
    	}
    	return result;
    }
    
    /**
     * A word that starts with its stem keeps only its tail: stem "run" and "running" give "ning",
     * and a word equal to its stem gives "*". Any other word is kept whole after a "*", e.g. stem
     * "happi" and "happy" give "*happy" (words hold no "*").
     */
    private static String compressWord(CharArrayReference stem, CharArrayReference word) {
    	if (!word.toString().startsWith(stem.toString())) {
    		return "*" + word;
    	} else if (stem.length() == word.length()) {
    		return "*";
    	} else {
    		return word.getSubSequence(stem.length(), word.length()).toString();
    	}
    }
    
    /**
     * "*" maps back to the stem itself, a value after a "*" is the whole word; any other value is
     * appended to the stem.
     */
    private static String decompressWord(String stem, String word) {
    	if (word.equals("*")) {
    		return stem;
    	} else if (word.startsWith("*")) {
    		return word.substring(1);
    	} else {
    		return stem + word;
    	}
    }
    
    
    public void trace(String message) {
    	// m_tracing is null before initFile and after deleteFile, and tracing is then skipped.
    	if (m_tracing != null) m_tracing.trace(message);
    }
    
    public void trace(String message, Throwable throwable) {
    	if (m_tracing != null)  m_tracing.trace(message, throwable);
    }

}
