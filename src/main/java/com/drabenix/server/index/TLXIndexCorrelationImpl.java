/*
 * Builds the correlation strings that name a TLX index from a data model version and a field
 * number. For example, unsigned, version 2, unique, canonical form, scheme ABC and field 1 give
 * IA:U2(1)BABC:1.
 */
package com.drabenix.server.index;

import com.drabenix.util.CharacterConstants;

public class TLXIndexCorrelationImpl implements IndexCorrelation, CharacterConstants
{
    public TLXIndexCorrelationImpl(int dataModelVersion,
                                   int fieldNumber)
    {
        m_dataModelVersion = dataModelVersion;
        m_fieldNumber = fieldNumber;
    }

    /** (non-Javadoc)
     * @see com.drabenix.server.index.IndexCorrelation#getDataTypeCorrelation(String, boolean, boolean, boolean)
     */
    public String getDataTypeCorrelation(String tlxIndexScheme,
                                         boolean isCanonicalForm,
                                         boolean isUnsignedType,
                                         boolean isUnique)
    {
        StringBuffer dataTypeCorrelation = new StringBuffer(A_CORRELATION_PREFIX);
        
        if (isUnsignedType) {
            dataTypeCorrelation.append("U");
        }
        
        // Any version other than 2, whether 3, 0 or 4, is written as 3.
        dataTypeCorrelation.append((m_dataModelVersion == 2) ? 2 : 3);
        
        dataTypeCorrelation.append(buildUniqueConstraintOptions(isUnique));
        
        // B marks canonical form and S marks the other form; exactly one of them always follows
        // the unique option.
        if(isCanonicalForm) {
            dataTypeCorrelation.append("B");
        }
        else {
            dataTypeCorrelation.append("S");
        }

        // StringBuffer writes a null scheme as the text null, so a null scheme is not rejected
        // here.
        dataTypeCorrelation.append(tlxIndexScheme)
                           .append(':')
                           .append(m_fieldNumber);

        return dataTypeCorrelation.toString();
    }
    
    /**
     * Always uses S with the wordlist collection; for example, format F and field 0 give
     * IA:STW,DATA,admin,wordlist,F:0.
     */
    public String getWordCorrelation(String encodingFormat)
    {
        StringBuffer wordCorrelation = new StringBuffer(A_CORRELATION_PREFIX);
        
        wordCorrelation.append("S")
                       .append("TW,DATA,")
                       .append(WORDLIST_COLLECTION)
                       .append(encodingFormat)
                       .append(':')
                       .append(m_fieldNumber);

        return wordCorrelation.toString();
    } 

    
    private String buildUniqueConstraintOptions(boolean isUnique)
    {
        // Gives (1) for unique and (0) otherwise.
        return "(" + (isUnique ? 1 : 0) + ")";
    }    

    
    private final int m_dataModelVersion;
    private final int m_fieldNumber;
    
    private static final String A_CORRELATION_PREFIX = "IA:";
    private static final String WORDLIST_COLLECTION = "admin,wordlist,";
}
