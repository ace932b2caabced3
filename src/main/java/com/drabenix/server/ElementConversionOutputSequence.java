package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;

/**
 * Very simple class that can be extended by any output component that wishes to
 * intercept and conditionally convert an element text value before it is
 * passed on to the delegate output sequence.
 */
public abstract class ElementConversionOutputSequence extends
		DelegatingOutputSequence {
	/**
	 * Holds the last element stored. Text is converted according to this name, so an element must
	 * be stored before its text.
	 */
	private QName m_currentElementBeingProcessed;

	public ElementConversionOutputSequence(OutputSequence outputSequence) {
		super(outputSequence);
	}

	@Override
	public void storeElement(int branchId, CharArrayReference prefix,
			QName qName, int valueIndex, ElementAnnotation typeAnnotation,
			boolean commit) throws TLException {
		m_currentElementBeingProcessed = qName;
		super.storeElement(branchId, prefix, qName, valueIndex, typeAnnotation,
				commit);
	}

	@Override
	public void storeText(int branchId, CharArrayReference value,
			int valueIndex, boolean commit) throws TLException {
		CharArrayReference tmpValue = value;
		// Each text chunk is converted on its own, with no buffering. For example, "ab" then "cd"
		// reach convert as two separate calls, never as "abcd".
		if (shouldConvert(m_currentElementBeingProcessed)) {
			final String val = value.toString();
			final String convertedVal = convert(m_currentElementBeingProcessed,
					val);
			tmpValue = new CharString(convertedVal);
		}

		super.storeText(branchId, tmpValue, valueIndex, commit);
	}

	protected abstract boolean shouldConvert(QName elementQName);

	protected abstract String convert(QName elementQName, String value)
			throws TLException;
}
