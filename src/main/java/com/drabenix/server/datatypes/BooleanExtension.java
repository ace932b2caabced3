package com.drabenix.server.datatypes;

/**
 * Holds a boolean plus a lazily created Boolean. Its canonical form is a single byte, 1 or 0.
 */
public class BooleanExtension
{

	// as an optimization we put the primitive
	// value inside of the object.  If people
	// want to change the value they
	// can free the object by setting it to null
	private boolean m_valueB = false;
	private Boolean m_objectBoolean = null;

	public static final byte TRUE = 1;
	public static final byte FALSE = 0;

	public BooleanExtension()
	{
		super();
	}

	/**
	 * @param aB
	 */
	public BooleanExtension(boolean aB)
	{
		this();
		m_valueB = aB;
	}

	/**
	 * @param aBoo
	 */
	public BooleanExtension(Boolean aBoo)
	{
		this();
		m_valueB = aBoo.booleanValue();
		m_objectBoolean = aBoo;
	}

	/**
	 * @param aBooleanString
	 */
	public BooleanExtension(String aBooleanString)
	{
		// Boolean.valueOf gives true only for "true" in any case. Any other string, including
		// null, gives false.
		this(Boolean.valueOf(aBooleanString));
	}

	/**
	 * @return boolean
	 */
	public boolean getBooleanValue()
	{
		return m_valueB;
	}
	

	/**
	 * @return byte
	 */
	public byte getCanonicalForm()
	{
		int result = (m_valueB ?  TRUE : FALSE);
		return (byte) result;
	}

	/**
	 * @return Boolean
	 */
	public Boolean getObjectValue()
	{
		// Cached after the first call. setValue(boolean) clears the cache.
		if (m_objectBoolean == null) {
			m_objectBoolean = new Boolean(m_valueB);
		}
		return m_objectBoolean;
	}

	public static boolean parseBoolean(char[] chars, int offset, int len)
	{
		boolean result = false;

		// True only for exactly four characters spelling true in any case. Anything else, " true"
		// or "1" included, is false.
		if(len == 4 
			&& caseInsensitiveCharactersMatch(chars[offset],     't')
			&& caseInsensitiveCharactersMatch(chars[offset + 1], 'r')
			&& caseInsensitiveCharactersMatch(chars[offset + 2], 'u')
			&& caseInsensitiveCharactersMatch(chars[offset + 3], 'e'))
		{
			result = true;
		}
		return result;
	}

	private static boolean caseInsensitiveCharactersMatch(char actual, char expected)
	{
		// expected - 32 is the ASCII upper-case letter for a lower-case expected. 't' (116) also
		// matches 'T' (84).
		return actual == expected || actual == expected - 32;
	}


	
	public void setValue(boolean aBoo)
	{
		m_objectBoolean = null;
		m_valueB = aBoo;
	}

	public void setValue(Boolean aBoo)
	{
		m_objectBoolean = aBoo;
		m_valueB = aBoo.booleanValue();
	}
}
