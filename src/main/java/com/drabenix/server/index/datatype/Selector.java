package com.drabenix.server.index.datatype;

import com.drabenix.server.nodedefinitions.NodeDefinition;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Set of patterns and nested selectors that decides whether
 * a node definition is selected
 */
public class Selector {
    
    /**
     * All-match selector.
     */
    public static final Selector SELECT_ALL_SELECTOR = new SelectAllSelector();
    
    
    private List m_patterns; 
    private List m_selectors;
    private String m_type;
    
    public Selector() {
        super();
    	m_patterns = new LinkedList();
        m_selectors = new LinkedList();
    }

    /**
     * True when any own pattern matches, otherwise when any nested selector does. A nested match
     * also copies that selector's type into m_type, so getType reflects the last nested match.
     * With no patterns and no selectors the result is false.
     */
    public boolean match(NodeDefinition node) {
        boolean match = false;
        // loop over all the patterns, and if any one of them matches,
        // then the selector is a match
        for (Iterator patterns = m_patterns.iterator(); patterns.hasNext(); ) {
            Pattern pattern = (Pattern)patterns.next();
            if (pattern.match(node)) {
                match = true;
                break;
            }
        }
        
        if (! match) {
            // If we haven't found a match yet, then look at all of the composite
            // selectors and see if this object is a match against those
            for (Iterator selectors = m_selectors.iterator(); selectors.hasNext(); ) {
                Selector selector = (Selector)selectors.next();
                if (selector.match(node)) {
                    match = true;
                    m_type = selector.getType();
                    break;
                }
            }
        }
        
        return match;
    }
    
    public void addPattern(Pattern pattern) {
        m_patterns.add(pattern);
    }
    
    public void addSelector(Selector selector) {
        m_selectors.add(selector);
    }
    
    public List getPatterns() {
        return m_patterns;
    }
    
    public void setType(String type) {
        m_type = type;
    }
    
    public String getType() {
        return m_type;
    }
    
    /**
     * Shared by every user of SELECT_ALL_SELECTOR. Patterns or selectors added to it never affect
     * the result, and matching never changes its type.
     */
    private static class SelectAllSelector extends Selector {
    
        /**
         * Returns <code>true</code> to always match.
         */
        public boolean match(NodeDefinition node) {
            return true;
        }
    
    }
}
