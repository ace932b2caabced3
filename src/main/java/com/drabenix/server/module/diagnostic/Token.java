/*
 * Holds one token read by TokenReader: its characters and whether it was flagged as a stem.
 */
package com.drabenix.server.module.diagnostic;

import com.drabenix.util.CharArrayReference;

public class Token {
    
    Token() {
        m_isStem = false;
        m_value = CharArrayReference.NULL_REFERENCE;
    }
    
    Token(boolean isStem, CharArrayReference value) {
        m_isStem = isStem;
        m_value = value;
    }
    
    /**
     * TokenReader.next refills a single Token through this method, so a Token it returned changes
     * on the next call.
     */
    void assign(boolean isStem, CharArrayReference value) {
        m_isStem = isStem;
        m_value = value;
    }
    
    public boolean isStem() {
        return m_isStem;
    }
    
    public CharArrayReference value() {
        return m_value;
    }

    private boolean m_isStem;

    private CharArrayReference m_value;
}
