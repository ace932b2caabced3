package com.drabenix.server.collections.discovery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/*
** This class holds information about an index,
** that is, an index which can be used to speed up queries.
** 
** @see IndexList
** 
*/
public class IndexInfo {

	/**
	 * Set once by the five-argument constructor; m_properties is null when no properties were
	 * given.
	 */
	private final CharArrayReference m_name;
	private final CharArrayReference m_type;
	private final CharArrayReference m_status;
	private final CharArrayReference m_applicablePaths;
	private final CharArrayReference m_properties;

	public IndexInfo(
			String name,
			String type,
			String status,
			String applicablePaths
			) {
		// Wraps each String in a CharString; this form has no properties.
		this(
			new CharString(name),
			new CharString(type),
			new CharString(status),
			new CharString(applicablePaths),
			null
			);
	}

	public IndexInfo(
			String name,
			String type,
			String status,
			String applicablePaths,
			String properties
			) {
		// A null properties String stays null instead of being wrapped, so getProperties can
		// return null.
		this(
			new CharString(name),
			new CharString(type),
			new CharString(status),
			new CharString(applicablePaths),
			(properties != null) ? new CharString(properties) : null
			);
	}

	public IndexInfo(
			CharArrayReference name,
			CharArrayReference type,
			CharArrayReference status,
			CharArrayReference applicablePaths
			) {
		this(
			name,
			type,
			status,
			applicablePaths,
			null
			);
	}

	/**
	 * Every other constructor ends here. The references are stored as passed, with no null checks.
	 */
	public IndexInfo(
			CharArrayReference name,
			CharArrayReference type,
			CharArrayReference status,
			CharArrayReference applicablePaths,
			CharArrayReference properties
			) {
		m_name = name;
		m_type = type;
		m_status = status;
		m_applicablePaths = applicablePaths;
		m_properties = properties;
	}

	/*
	** Returns the name of this index.
	** 
	** @return
	**   the name of this index.
	*/
	public final CharArrayReference getName () {
		return m_name;
	}

	/*
	** Returns the type of this index.
	** 
	** @return
	**   the type of this index.
	*/
	public final CharArrayReference getType () {
		return m_type;
	}

	/*
	** Returns the status of this index.
	** 
	** @return
	**   the status of this index.
	*/
	public final CharArrayReference getStatus () {
		return m_status;
	}

	/*
	** Returns the applicable paths of this index.
	** 
	** @return
	**   the applicable paths of this index.
	*/
	public final CharArrayReference getApplicablePaths () {
		return m_applicablePaths;
	}

	/*
	** Returns the properties of this index.
	** 
	** @return
	**   the properties of this index, or null if none were given.
	*/
	public final CharArrayReference getProperties () {
		return m_properties;
	}
}
