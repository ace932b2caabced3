/*
 * Parses a year-month lexical form into a signed year, a month and a signed zone hour offset. It
 * accepts an optional leading minus and an optional two-digit zone hour. The constructor must call
 * initialize before parse. initialize stores the string, counts the year digits, works out the
 * zone sign and resets the ten-char digit buffer. parse then copies only the digits into that
 * buffer and cuts it into fields by position.
 */
package com.drabenix.server.datatypes;

public class GYearMonth
{
	public static int LENGTH_IN_BYTES = 8;
	
	/**
	 * Ten zeros seed the digit buffer, so a missing month or zone field reads as zeros, and the
	 * input may hold at most ten digits in total.
	 */
	private static String INITIALIZE_STRING = "0000000000";
	
	private char[]	m_charBufferA;

	private short	m_timeZoneOffset;
	/**
	 * True when no second minus follows the year separator; e.g. "2004-05+03" gives true and
	 * "2004-05-03" gives false.
	 */
	private boolean	m_isPlusOffset;
	/**
	 * Starts as the count of year digits; setInternalData then advances it by two to index the
	 * zone digits, so the parse must run only once per instance.
	 */
	private int	 	   m_numberOfYearDigit;

	private String	m_lexicalFormStr;
	
	private int	 	m_numberOfYears;
	private short	m_numberOfMonths;
	
	public GYearMonth( char[] value , int encodingValueOffset , int length )
	{
		assert value != null;
		assert length >= 0;

		this.initialize( new String( value , encodingValueOffset , length ) );
		parse( value , encodingValueOffset , length );
	}
	
	public int getNumberOfYears()
	{
		return m_numberOfYears;
	}
	
	public short getNumberOfLeftoverMonths()
	{
		return m_numberOfMonths;
	}
	
	public short getTimeZoneOffset()
	{
		return m_timeZoneOffset;
	}

	private void parse( char[] value , int encodingValueOffset , int length )
	{
		int bufferIndex = 0;

		// Every non-digit (signs, separators) is skipped, so buffer positions depend on digit
		// count alone; e.g. "2004-05-03" fills the buffer as "2004050300".
		for( int index = encodingValueOffset ; index < (length + encodingValueOffset) ; index ++ )
		{
			char c = value[ index ];
			if( isDigit(c) )
			{
					m_charBufferA[ bufferIndex++ ] = c;
			}
		}

		setInternalData();
	}

	private void setInternalData()
	{
		char []  yearBuffer = getYearBuffer();
		m_numberOfYears = IntegerExtension.parseInt( yearBuffer, 0, yearBuffer.length);
		// The sign is taken from the raw string because the digit buffer has lost it; "-0044-03"
		// yields 44, then -44.
		if( m_lexicalFormStr.charAt( 0 ) == '-' )
		{
			m_numberOfYears = -m_numberOfYears;
		}
		// Months are the two digits after the year; for "2004050300" with four year digits that is
		// "05", i.e. 5.
		m_numberOfMonths = ShortExtension.parseShort( new char[] { m_charBufferA[ m_numberOfYearDigit ] ,
			                           m_charBufferA[ m_numberOfYearDigit + 1] } , 0 , 2);
		m_numberOfYearDigit += 2;
		
		// The zone is the next two digits, with a '-' prepended when negative, so "03" becomes -3
		// via parseShort("-03"); a missing zone reads "00" as 0.
		if( m_isPlusOffset )
		{
			m_timeZoneOffset = ShortExtension.parseShort( new char[] { m_charBufferA[ m_numberOfYearDigit ] ,
				 	 m_charBufferA[ m_numberOfYearDigit + 1] } , 0 , 2);
		}
		else
		{
			m_timeZoneOffset = ShortExtension.parseShort( new char[] { '-' ,
				 	 m_charBufferA[ m_numberOfYearDigit ] ,
				 	 m_charBufferA[ m_numberOfYearDigit + 1] } , 0 , 3);
		}
	}

	private char[] getYearBuffer()
	{
		char[] yearBuffer = new char[ m_numberOfYearDigit ];
		
		for( int i = 0 ; i < yearBuffer.length ; i++ )
		{
			yearBuffer[ i ] = m_charBufferA[ i ];
		}

		return yearBuffer;
	}

	private boolean isDigit( char c )
	{
		return Character.isDigit( c );
	}

	private void initialize( String lexicalFormStr )
	{
		this.m_lexicalFormStr = lexicalFormStr;
		this.m_timeZoneOffset = 0;
		
		//defaults
		this.m_numberOfYears  = 0;
		this.m_numberOfMonths = 0;
		
		determineNumberDigitsOfYear();
		
		m_charBufferA = INITIALIZE_STRING.toCharArray();
	}

	private void determineNumberDigitsOfYear()
	{
		String lexicalStringIgnoredWithoutPrefixFormat = getLexicalStringIgnoredWithoutPrefixFormat();

		// The first '-' after any leading sign separates year from month, and everything before it
		// counts as year digits, e.g. 4 for "2004-05".
		int indexOf = lexicalStringIgnoredWithoutPrefixFormat.indexOf( '-' );
		
		if( indexOf != -1 )
		{
			m_numberOfYearDigit = lexicalStringIgnoredWithoutPrefixFormat.substring( 0 , indexOf ).length();	
			m_isPlusOffset = (lexicalStringIgnoredWithoutPrefixFormat.lastIndexOf( '-' ) <= indexOf);

		}
		else
		{
			// With no separator the whole string counts as year, and m_isPlusOffset keeps its
			// default false.
			m_numberOfYearDigit = lexicalStringIgnoredWithoutPrefixFormat.length();
		}
	}

	private String getLexicalStringIgnoredWithoutPrefixFormat()
	{
		String result;
		
		if( m_lexicalFormStr.charAt( 0 ) == '-' )
		{
			result = m_lexicalFormStr.substring( 1 );
		}
		else
		{
			result = m_lexicalFormStr;
		}
		
		return result;
	}
}
