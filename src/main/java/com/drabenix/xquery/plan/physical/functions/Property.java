package com.drabenix.xquery.plan.physical.functions;

import com.drabenix.util.xml.QName;

/**
 * A plan step reading a document property (e.g. tig:get-property) of its input.
 */
public interface Property {

	QName getPropertyName();

	/** The input whose property is read, past any indirection. */
	Object resolveIndirect();
}
