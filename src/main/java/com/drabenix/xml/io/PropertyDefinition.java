package com.drabenix.xml.io;

import com.drabenix.util.xml.QName;

/**
 * Describes one document property: its name and the type id of its values.
 */
public interface PropertyDefinition {

	QName getName();

	int getTypeId();
}
