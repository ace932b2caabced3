package com.drabenix.server.datatypes;

/**
 * The <code>GDayMonthAbstract</code> class will be used as a parent for the GDay and GMonth classes to
 * encapsulate their similar characteristics. This class will represent the W3C XMLSchema Recommendation data type of gday 
 *
 * 
 */
public abstract class GDayMonthAbstract
{
    public static int LENGTH_IN_BYTES = 4;
    
    /**
     * Zero fill, so digits missing from the input parse as 0, and a value without a time zone gets
     * offset 0.
     */
    private static String INITIALIZE_STRING = "0000";
    
    /**
     * A char array representation of the lexical string
     */
    protected char []   m_charBufferA;
    
    /**
     * The time zone offset represented by the lexical char array
     */
    protected short     m_timeZoneOffset;
    
    private boolean     m_isPlus;
    
    /**
     * Initializes the <code>GDayMonthAbstract</code> class
     */
    protected GDayMonthAbstract()
    {
        initialize();
    }

    /**
     * Initializes the <code>GDayMonthAbstract</code> class with the passed in lexical representation char array and 
     * the number of bytes does the character array has that it will iterate and parse
     * 
     * @param value
     *          The char array representation.
     * @param startOffset
     *          The beginning offset in the char array
     * @param length
     *          The length of the char array to parse
     */
    protected GDayMonthAbstract(char[] value, int startOffset, int length)
    {
        initialize();
        
        parse(value, startOffset, length);
        // Runs after parse() because it reads the zone digits and the sign that parse() sets.
        setTimeZoneOffset();
    }
    
    public short getTimeZoneOffset()
    {
        return m_timeZoneOffset;
    }

    private void parse(char[] charBuffer, int offsetI, int lengthI)
    {
        int charBufferIndexI = 0;
        
        // At most four digits are kept: two for the day or month and two for the zone hours. Zone
        // minutes are ignored.
        for (int i = offsetI; i < (lengthI + offsetI) && charBufferIndexI < LENGTH_IN_BYTES; ++i)
        {
            char currentChar = charBuffer[i];

            if (isDigit(currentChar))
            {
                m_charBufferA[charBufferIndexI++] = currentChar;
            }
            
            // A '-' after the two date digits marks a negative time zone offset
            if (charBufferIndexI == ShortExtension.LENGTH_IN_BYTES && '-' == currentChar)
            {
                m_isPlus = false;
            }
        }
    }
    
    private void setTimeZoneOffset()
    {
        // The offset is in whole hours only, so "-05:00" gives -5.
        if(m_isPlus)
        {
            char[] tempCharBufferA = new char[2];
            tempCharBufferA[0] = m_charBufferA[2];
            tempCharBufferA[1] = m_charBufferA[3];
        
            m_timeZoneOffset = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
        }
        else
        {
            // The sign is prepended as text so that parseShort returns a negative value.
            char[] tempCharBufferA = new char[3];
            tempCharBufferA[0] = '-';
            tempCharBufferA[1] = m_charBufferA[2];
            tempCharBufferA[2] = m_charBufferA[3];
            
            m_timeZoneOffset = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
        }      
    }
    
    private boolean isDigit(char charP)
    {
        return Character.isDigit(charP);
    }
    
    private void initialize()
    {
       m_timeZoneOffset = 0;
       m_isPlus = true;
       m_charBufferA = INITIALIZE_STRING.toCharArray();
    }
}
