package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;

/**
 * Tag-level reading of a sequence positioned on an element: its name and its attributes by name.
 */
public interface TagAccess {
	/** The name of the current element, or null when not on an element. */
	QName getTagName() throws TLException;

	/** The value of an attribute of the current element, or null. */
	CharSequence getAttribute(QName name) throws TLException;
}
