package com.drabenix.server.index.datatype;

import com.drabenix.error.ValidationException;
import com.drabenix.error.server.InvalidIndexPatternException;
import com.drabenix.server.dataobjects.tlx.NamespaceType;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.QueryRuntime;

import java.text.ParseException;

/**
 * Class that parses a single character array containing
 * an index selection pattern (as specified in the TLX spec)
 * and creates the resulting datastructures for processing
 * of those patterns.
 */
public class IndexPatternRestrictedXPathParser {
    
    /**
     * Reusable window over the pattern text. It is retargeted and repositioned before each name is
     * read, so a name kept beyond the current step has to be copied out of it.
     */
    private final CharArraySequence m_sequence = new CharArraySequence(null, 0, 0);
    private Pattern m_pattern;
    private QueryRuntime m_queryRuntime;

    private NamespaceType m_nameSpaceType[];
    
  
    public IndexPatternRestrictedXPathParser(QueryRuntime queryRuntime) {
        m_queryRuntime = queryRuntime;
    }
    
    /**
     * Splits the text on '|' into one Pattern per alternative and adds them to a new Selector in
     * source order. Empty or all-whitespace input still yields a selector holding one pattern with
     * no steps. Any ParseException is reported as an InvalidIndexPatternException carrying the
     * whole pattern text.
     */
    public Selector parse(CharArrayReference selectPattern) throws ValidationException, InvalidIndexPatternException {
        assert(selectPattern != null) : "IndexPatternRestrictedXPathParser::parse(): selector is null.";
        
        Selector selector = new Selector();
        m_pattern = new Pattern();
        
        int length = selectPattern.getLength();
        char data[] = selectPattern.getArray();
        int start = selectPattern.getOffset();
        int index = start;
        int end = start + length;
        
        // try to parse the select pattern
        try {    
            // Skip preceding whitespace
            boolean firstPattern = true;
            while (true) {
                while (index < end && CharacterClasses.isWhitespace(data[index])) {
                    index++;
                }
                
                // The pattern in progress is not added here. The add after the loop covers it,
                // including the last alternative after a '|'.
                if (index >= end) {
                    break;
                }
                
                // see if the split operator is found, and if so, prepare for the next
                // pattern that appears after it 
                if (data[index] == '|') {
                    // we allow multiple selection patterns to be separated by the split operator (|)
                    selector.addPattern(m_pattern);
                    // Each '|' closes the current pattern, so "a | b" yields two patterns of one
                    // step each.
                    m_pattern = new Pattern();
                    index++;
                    index = parsePath(data, index, end);
                } else {
                
	                // if we get here, then either we just started with the first pattern,
	                // or we have hit invalid syntax
	                if (!firstPattern) {
	                    InvalidIndexPatternException e = new InvalidIndexPatternException();
	                    e.setArguments(selectPattern.toString());
	                    throw e;
	                }
	                
	                index = parsePath(data, index, end);
                }
                firstPattern = false;
                if (index <= 0) {
                    break;
                }
            }
        } catch (ParseException e) {
            // The parse exception is converted to an
            // invalid index pattern exception
            InvalidIndexPatternException ex = new InvalidIndexPatternException();
            ex.setArguments(selectPattern.toString());
            throw ex;
        }
        
        selector.addPattern(m_pattern);
        
        return selector;
    }
    
    
    /**
     * Bindings set here are checked before the runtime prefix mapping when a prefix is resolved.
     */
    public void setNameSpaceType(NamespaceType[] value) {
        m_nameSpaceType = value;
    }

    /**
     * Copies the prefix and URI of each entry into the tlx NamespaceType, so one lookup serves
     * both types.
     */
    public void setNameSpaceType(com.drabenix.server.dataobjects.NamespaceType[] value) {
        m_nameSpaceType = new NamespaceType[value.length];
        for (int i = 0; i < value.length; i++) {
            m_nameSpaceType[i] = new NamespaceType();
            m_nameSpaceType[i].setPrefix(value[i].getPrefix());
            m_nameSpaceType[i].setUri(value[i].getUri());
        }
    }


    
    
    /**
     * length is the exclusive end offset in data, not a count. A leading "./" is skipped, and
     * ".//" adds a null step for a descendant gap. A '.' not followed by '/' is left for parseStep
     * as an identity step. Returns the offset of the first character not consumed.
     */
    private int parsePath(char[] data, int index, int length) throws ParseException {
        // Skip preceding whitespace
        while (index < length && CharacterClasses.isWhitespace(data[index])) {
            index++;
        }
        
        // Check for recursive select
        if (index < length && data[index] == '.') {
            index++;
            if (index < length && data[index] == '/') {
                index++;
                if (index < length && data[index] == '/') {
                    m_pattern.addStep(null);
                    index++;
                }
            } else {
                index--;
            }
        }
        // Only the first step may appear without a leading '/'. The loop stops at the first later
        // character that is not '/' and leaves it for parse to check.
        boolean firstStep = true;
        // Parse path steps
        while (true) {
            // Skip preceding whitespace
            while (index < length && CharacterClasses.isWhitespace(data[index])) {
                index++;
            }
            
            if (index < length && data[index] == '/') {
                index++;
                // For "a//b" the second '/' makes parseStep add a null step without consuming it,
                // and the next round consumes it, giving the steps a, null, b.
                index = parseStep(data, index, length);
            } else if (firstStep) {
                index = parseStep(data, index, length);
            } else {
                break;
            }
            firstStep = false;
            
            if (index > 0 && index < length) {
                continue;
            } else {
                break;
            }
        }
        
        return index;
    }
    
    private int parseStep(char[] data, int index, int length) throws ParseException {
        // Skip preceding whitespace
        while (index < length && CharacterClasses.isWhitespace(data[index])) {
            index++;
        }
        if (index >= length) {
            throw new ParseException("NameTest", index);
        }
        if (data[index] == '.') {
            // An identity step
            m_pattern.addStep(null);
            index++;
            return index;
        } else if (data[index] == '/') {
            // Virtual identity step
            m_pattern.addStep(null);
            return index;
        }
        
        boolean forAttribute = false;

        // check for an indication that we are attempting to match an attribute
        if (data[index] == '@') {
            forAttribute = true;
            ++index;
            if (index >= length) {
                throw new ParseException("NameTest", index);
            }
        }
        
        if (data[index] == '{') {
            // Clark-form QName
            index = parseClarkFormQName(data, index, length);
        } else {
            // Must be a QName
            index = parseQName(data, index, length, forAttribute);
        }
        
        return index;
    }
    
    /**
     * Reads one name test at start and appends its QName step. '*' and '*:*' give QName.ANY, and
     * '*:name' gives the local name in the namespace "*". 'p:*' and 'p:name' resolve p, and a bare
     * name takes the default namespace for elements only. Returns the offset after the name.
     */
    private int parseQName(char[] data, int start, int length, boolean forAttribute) throws ParseException {
        assert(data != null) : "IndexPatternRestrictedXPathParser::parseQName(): array is null.";
        assert(start >= 0 && start < data.length) : "IndexPatternRestrictedXPathParser::parseQName(): start out of range.";
        int index = start;
        QNameTable nameTable = m_queryRuntime.getNameTable();
        
        m_pattern.setMatchesAtributes(forAttribute);
        
        if (index < length) {
	        // Check for arbitrary NCName
	        if (data[index] == '*') {
	            // Either '*' or '*:*' or '*:NCName'
	            if (index+1 < length && data[index+1] == ':') {
	                index++;
	                if (index+1 < length && data[index+1] == '*') {
	                    index++;
	                	m_pattern.addStep(QName.ANY);
	                	return ++index;
	                }
	                // pos is the first character after the colon, so for "*:item" the window
	                // covers "item".
	                int pos = index+1;
	                while (++index < length && CharacterClasses.isNameCharacter(data[index]));
	                m_sequence.retarget(data);
	                m_sequence.reposition(pos, index - pos);
	                
	                // Local name in any namespace
	                m_pattern.addStep(nameTable.get(new CharString("*"), m_sequence.copy(false)));
	                
                    return index;
	            }
	            m_pattern.addStep(QName.ANY);
	            return ++index;
	        }
	        
	        // Check if we have a valid name start character
	        if (! CharacterClasses.isLegalNameStart(data[index])) {
	            throw new ParseException("NameTest", index);
	        }
	        
	        // Offset of the one colon allowed in the name, or -1 if there is none.
	        int colon = -1;
	        // Attempt to find the end of the QName, should contain no more than one colon
	        while (++index < length && CharacterClasses.isNameCharacter(data[index])) {
	            if (data[index] == ':') {
	                if (colon >= 0) {
	                    // There is already a colon
	                    throw new ParseException("NameTest", index);
	                }
	                colon = index;
	            }
	        }
	        
	        
	        PrefixMapping prefixMapping = m_queryRuntime.getPrefixMapping();
	        // colon == index - 1 means the name stopped right after the colon, as in "p:*". Only
	        // '*' may follow, and it is consumed.
	        if (colon == index - 1) {
	            // Name ends with a colon
	            if (index >= length || data[index] != '*') {
	                throw new ParseException("NameTest", index);
	            }
	            // Only prefixed names end with the colon followed by asterisk
	            m_sequence.retarget(data);
	            m_sequence.reposition(start, colon - start);
	            // Prefixes are looked up in the configured namespace types first and then in the
	            // runtime mapping. An unbound prefix fails with the prefix as the message.
	            CharArrayReference uri = retrievePrefixFromPatterns(m_sequence.toString()); 
                    if (uri == null) {
	                uri = prefixMapping.get(m_sequence);
	            }
	            if (uri == null) {
	                throw new ParseException(
	                    m_sequence.toString(),
	                    start
	                );
	            }
	            m_pattern.addStep(nameTable.get(uri, new CharString("*")));
	            return ++index;
	        } else if (colon >= 0) {
	            // There is a colon in the middle of the name
	            // Prefixed QName
	            m_sequence.retarget(data);
	            m_sequence.reposition(start, colon - start);
	            CharArrayReference uri = retrievePrefixFromPatterns(m_sequence.toString()); 
                    if (uri == null) {
	                uri = prefixMapping.get(m_sequence);
	            }
	            if (uri == null) {
	                throw new ParseException(
	                    m_sequence.toString(),
	                    start
	                );
	            }
	            // Narrows the window to the local part. The copy detaches it from m_sequence,
	            // which the next name reuses.
	            m_sequence.reposition(colon + 1, index - colon - 1);
	            m_pattern.addStep(nameTable.get(uri, m_sequence.copy(false)));
	            return index;
	        }
	        
	        // Unprefixed QName
	        m_sequence.retarget(data);
	        m_sequence.reposition(start, index - start);
	        CharArrayReference uri = null;
                // Only element names take the default namespace. Unprefixed attribute names keep a
                // null namespace, as in XPath.
                if (!forAttribute) {
	            // General rule for for unprefixed QNames
	            uri = prefixMapping.get(null);
	        }
	        m_pattern.addStep(nameTable.get(uri, m_sequence.copy(false)));

        } else {
            // An empty name test at the end of the text is a parse error.
            throw new ParseException("NameTest", index);
        }
        
        return index;
    }
    
    /**
     * Reads "{ns}local" and appends the step for that pair; "{ns}item" gives namespace "ns" and
     * local name "item". Without a closing brace the namespace stays NULL_REFERENCE and the local
     * name spans from the brace to length. No ParseException is thrown here.
     */
    private int parseClarkFormQName(char[] data, int start, int length) {
        assert(data != null) : "IndexPatternRestrictedXPathParser::parseClarkFormQName(): array is null.";
        assert(start >= 0 && start < data.length) : "IndexPatternRestrictedXPathParser::parseClarkFormQName(): start out of range.";
        int index = start;
        int ns = index + 1;
        CharArrayReference uri = CharArrayReference.NULL_REFERENCE;
        int end = start; 
        // Find the closing brace of the namespace, then the end of the local name
        while (++index < length) {
            if (data[index] == '}') {
            	uri = new CharString(data, ns, index-ns);
                end = index+1;
                while (++index < length && CharacterClasses.isNameCharacter(data[index]));
                break;
            }
        }
        
        CharString lcase = new CharString(data, end, index - end);
        QNameTable nameTable = m_queryRuntime.getNameTable();
        m_pattern.addStep(nameTable.get(uri, lcase));
        
        return index;
    }
    
    /**
     * Returns the URI of the first entry whose prefix equals the given one. Returns null when none
     * matches or no types were set.
     */
    private CharArrayReference retrievePrefixFromPatterns(String prefix) {
        if (m_nameSpaceType == null)
            return null;

        for (int i = 0; i < m_nameSpaceType.length; i++) {
            if (m_nameSpaceType[i].getPrefix().equals(prefix))
                return new CharString(m_nameSpaceType[i].getUri());
        }
        return null;
    }

}
