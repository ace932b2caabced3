package com.drabenix.server.index.fulltext.stem;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the basis and the actual values which subject to stemming.
 * StemData has a 1to* relationship with the words it represents. 
 * <p>
 * For instance, the words: 'runner', 'running' and 'run' and the basis run 
 * one StemData instance - StemData("run") will be created.
 * 
 */
public final class StemData {

    /**
     * The stem is fixed at construction; words are added under it one at a time.
     */
    private final String m_stem;
    
    private final List<String> m_words; 

    
    
    /**
     * Constructor.
     * @param basis character stream
     */
    public StemData(String basis) {
    	m_stem = basis;
        m_words = new ArrayList<String>();
    }
    
    
    /**
     * Adds an actual word that the basis represents.
     * 
     * @param word character stream
     */
    public void add(final String word) {
        // Duplicate words are dropped, so wordCount() counts distinct words only.
        if (!m_words.contains(word)) {
            m_words.add(word);
        }
    }

    
    /**
     * Return a <code>List</code> of words that are subject to stemming.
     * @return <code>List</code>
     */
    public List<String> getWords() {
        // Returns the live list, not a copy; StemWriter reads it by index while writing the
        // journal.
        return m_words;
    }
    
    /**
     * Returns the stem.
     * @return <code>String</code>
     */
    public String getStem() {
    	return m_stem;
    }

    
    /**
     * Returns the word count.
     * @return <code>int</code>
     */
    public int wordCount() {
        return m_words.size();
    }
    
}
