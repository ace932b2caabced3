package com.drabenix.util.xml;

import static org.junit.Assert.assertSame;

import com.drabenix.util.CharArrayReference;

import org.junit.Test;

/**
 * tig:drop-data-source($name) passes its missing adapter as a QName's empty local name, which the
 * back end tells from a given one by identity with CharArrayReference.NULL_REFERENCE.
 */
public class QNameTest {

	@Test
	public void anEmptyLocalNameIsTheNullReference() {
		assertSame(CharArrayReference.NULL_REFERENCE, new QName("orders", CharArrayReference.NULL_REFERENCE).getLocalName());
		assertSame(CharArrayReference.NULL_REFERENCE, new QName(null, "").getLocalName());
	}
}
