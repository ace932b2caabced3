/*
 * Default Exportable whose XQuery generation writes nothing, so subclasses override only when they
 * contribute commands.
 */
package com.drabenix.server.module.metadataexport;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

public class AbstractExportable implements Exportable {

	public void generateXQueryCommands(OutputSequence seq, int depth, int level, boolean prettyPrint) throws TLException {
    // default implementation generates nothing
	}

}
