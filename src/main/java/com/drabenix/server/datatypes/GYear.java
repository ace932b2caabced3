/*
 * Parses a gYear lexical form such as 2004-05:00 or -0044Z into a signed year and a whole-hour
 * time zone offset. The constructor first scans the raw string to count the year characters and
 * choose the offset sign. Then parse gathers the digits into a zero-filled buffer, reads the year
 * from the first counted digits and reads the offset hours from the two digits after them.
 * initialize must run before parse, because both setters depend on m_numberOfYearDigit and
 * m_isPlusOffset.
 */
package com.drabenix.server.datatypes;

/**
 * The <code>GYear</code> class represents the W3C XMLSchema Recommendation data type of gYear. 
 * 
 * 
 */
public class GYear
{
    public static int LENGTH_IN_BYTES = 6;
    
    /**
     * Offset digits that the input does not supply stay zero, so 2004 alone gives an offset of 0.
     */
    private static String INITIALIZE_STRING = "0000000000";
    
    private char [] m_charBufferA;
    
    private int m_yearNumber;
    
    private short m_timeZoneOffset;
    
    private boolean m_isPlusOffset;
    
    /**
     * Number of characters before the time zone marker, after any leading minus; it is used as the
     * count of year digits.
     */
    private int m_numberOfYearDigit;
    
    private String  m_lexicalFormStr;
    
    /**
     * Initializes the <code>GYear</code> class with the passed in lexical representation char array and the number of 
     * bytes does the character array has that it will iterate and parse
     * 
     * @param value
     *          The char array representation.
     * @param startOffset
     *          The beginning offset in the char array
     * @param length
     *          The length of the char array to parse
     */
    public GYear(char[] value, int startOffset, int length)
    {
        assert value != null;
        assert (length >= 0);
        
        initialize(new String(value, startOffset, length));
        
        parse(value, startOffset, length);
    }
    
    public int getYearNumber()
    {
        return m_yearNumber;
    }

    public short getTimeZoneOffset()
    {
        return m_timeZoneOffset;
    }

    private void parse(char[] charBuffer, int offsetI, int lengthI)
    {
        int charBufferIndexI = 0;
        
        // Every digit in the range is copied, including offset minutes, which no setter reads.
        for (int i = offsetI; i < (lengthI + offsetI); ++i)
        {
            char currentChar = charBuffer[i];

            if (isDigit(currentChar))
            {
                m_charBufferA[charBufferIndexI++] = currentChar;
            }    
        }
      
        setYearNumber();
        setTimeZoneOffset();
    }
    
    private void setYearNumber()
    {
        char [] tempCharBufferA = new char[m_numberOfYearDigit];
        
        for(int i = 0; i < m_numberOfYearDigit; ++i)
        {
            tempCharBufferA[i] = m_charBufferA[i];
        }
        
        m_yearNumber = IntegerExtension.parseInt(tempCharBufferA, 0, tempCharBufferA.length);
        
        // The digit scan drops the sign, so a leading '-' in the raw string is applied again here:
        // -0044 parses as 44 and becomes -44.
        if(m_lexicalFormStr.charAt(0) == '-')
        {
            m_yearNumber = -m_yearNumber;
        }
    }
    
    private void setTimeZoneOffset()
    {
        if(m_isPlusOffset)
        {
            char[] tempCharBufferA = new char[2];
            // The offset hours follow the year digits. For 2004-05:00 the buffer starts 20040500,
            // so slots 4 and 5 give "05", and with the minus sign that becomes -5.
            tempCharBufferA[0] = m_charBufferA[m_numberOfYearDigit];
            tempCharBufferA[1] = m_charBufferA[m_numberOfYearDigit + 1];
        
            m_timeZoneOffset = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
        }
        else
        {
            char[] tempCharBufferA = new char[3];
            tempCharBufferA[0] = '-';
            tempCharBufferA[1] = m_charBufferA[m_numberOfYearDigit];
            tempCharBufferA[2] = m_charBufferA[m_numberOfYearDigit + 1];
            
            m_timeZoneOffset = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
        }
    }
    
    private boolean isDigit(char charP)
    {
        return Character.isDigit(charP);
    }
    
    private void initialize(String value)
    {
        m_lexicalFormStr = value;
        m_timeZoneOffset = 0;
        m_isPlusOffset = true;
        determineNumberDigitsOfYear();
        m_charBufferA = INITIALIZE_STRING.toCharArray();
    }
    
    private void determineNumberDigitsOfYear()
    {
        String tempLiteral;
        
        // A leading '-' marks a negative year, not an offset, so it is dropped before the search
        // for the offset marker.
        if(m_lexicalFormStr.charAt(0) == '-')
        {
            tempLiteral = m_lexicalFormStr.substring(1);
        }
        else
        {
            tempLiteral = m_lexicalFormStr;
        }
        
        // A '-' after the year marks a negative offset. If there is none, '+' and then 'Z' mark
        // where the year ends, and with no marker at all the whole string is the year; for
        // example, 2004+05:00 gives index 4, four year digits and a positive offset.
        int indexPosition = tempLiteral.lastIndexOf('-');
        
        if(indexPosition == -1)
        {            
            indexPosition = tempLiteral.indexOf('+');
            
            if(indexPosition == -1)
            {
                indexPosition = tempLiteral.indexOf("Z");
            }
            else
            {
                m_isPlusOffset = true;
            }
        }
        else
        {
            m_isPlusOffset = false;
        }
        
        if(indexPosition != -1)
        {
            m_numberOfYearDigit = tempLiteral.substring(0, indexPosition).length();
        }
        else
        {
            m_numberOfYearDigit = tempLiteral.length();
        }
    }
}
