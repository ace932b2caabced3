package com.drabenix.xquery;

/**
 * The XQuery language versions the engine accepts: the draft forms of November 2003 and
 * November 2005, the January 2007 recommendation and "1.0". A version's statement mask is the
 * value passed to {@link XQueryStatement#prepare(QueryContext, long)} and
 * {@link XQueryStatement#execute(QueryContext, com.drabenix.xml.io.OutputSequence, long)}; a mask
 * of 0 stands for the engine default.
 */
public final class XQueryVersion {

	public static final XQueryVersion XQUERY_1_0_NOV2003 = new XQueryVersion("Nov2003", 0);
	public static final XQueryVersion XQUERY_1_0_NOV2005 = new XQueryVersion("Nov2005", 1);
	public static final XQueryVersion XQUERY_1_0_JAN2007 = new XQueryVersion("Jan2007", 2);
	public static final XQueryVersion XQUERY_1_0 = new XQueryVersion("1.0", 3);

	private static final XQueryVersion[] VERSIONS = { XQUERY_1_0_NOV2003, XQUERY_1_0_NOV2005, XQUERY_1_0_JAN2007, XQUERY_1_0 };

	private final String m_name;
	private final int m_ordinal;

	private XQueryVersion(String name, int ordinal) {
		m_name = name;
		m_ordinal = ordinal;
	}

	/** The version of the given name (case-insensitive), or null for an unknown name. */
	public static XQueryVersion getVersion(String name) {
		for (XQueryVersion version : VERSIONS)
			if (version.m_name.equalsIgnoreCase(name.trim()))
				return version;
		return null;
	}

	/** The version a statement mask selects; the default (Jan2007) for 0 or an unknown mask. */
	public static XQueryVersion forMask(long mask) {
		for (XQueryVersion version : VERSIONS)
			if (version.getStatementMask() == mask)
				return version;
		return XQUERY_1_0_JAN2007;
	}

	public long getStatementMask() {
		return 1L << m_ordinal;
	}

	/** True for the working drafts, which accept the older prolog forms without a warning. */
	public boolean isDraft() {
		return m_ordinal < 2;
	}

	public char[] getLiteral() {
		return m_name.toCharArray();
	}

	public String toString() {
		return m_name;
	}
}
