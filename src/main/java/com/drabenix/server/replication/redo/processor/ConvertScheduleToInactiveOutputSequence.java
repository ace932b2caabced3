/*
 * Wraps a target output sequence and rewrites the status attribute on every schedule element to
 * "inactive", whatever its value.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.AttributeConversionOutputSequence;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

/**
 * Output Sequence that converts the status of schedules on the wire
 * to inactive.
 */
public class ConvertScheduleToInactiveOutputSequence extends AttributeConversionOutputSequence
{
	private static final CharString SCHEDULE_ELEMENT = new CharString("schedule");
	private static final CharString STATUS_ATTRIBUTE = new CharString("status");

	private static final String INACTIVE = "inactive";
	/**
	 * Constructor
	 *
	 * @param targetOutputSequence target output sequence
	 */
	public ConvertScheduleToInactiveOutputSequence(OutputSequence targetOutputSequence)
	{
		super(targetOutputSequence);
	}

	/**
	 * The value is ignored: a status that is already "inactive" is written the same way.
	 */
	protected String convert( QName elementName, QName attributeName, String attributeValue)
		throws TLException
	{
		return INACTIVE;
	}

	protected boolean shouldConvert(QName elementName, QName attributeName)
	{
		if (matchesActiveSchedule(elementName, attributeName))
			return true;
		return false;
	}

	private final boolean matchesActiveSchedule(QName elementName, QName attributeName)
	{
		// Only local names are compared, so a schedule element or status attribute in any
		// namespace matches.
		return elementName.getLocalName().equals(SCHEDULE_ELEMENT) && attributeName.getLocalName().equals(STATUS_ATTRIBUTE);
	}
}
