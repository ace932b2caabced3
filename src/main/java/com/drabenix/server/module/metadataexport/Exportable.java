package com.drabenix.server.module.metadataexport;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

/** Exportable:
 *
 * Any object that can be exported to an XQuery script implements this interface.
 */

public interface Exportable {

	/** generateXQueryCommands:
	 *
	 * Generates a series of XQuery statements to construct this object.
	 */
	void generateXQueryCommands(OutputSequence seq, int level, int position, boolean prettyPrint) throws TLException;

}//end interface Exportable
