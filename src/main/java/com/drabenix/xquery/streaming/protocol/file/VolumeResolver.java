package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Maps volume serial numbers (hexadecimal, the authority of a file URI) to the root the volume is
 * mounted at, so file URIs stay valid when removable media move.
 */
public interface VolumeResolver {
	/** The mount root of the volume whose serial is serialNumber[offset, offset + length). */
	CharArrayReference resolve(CharSequence serialNumber, int offset, int length) throws VolumeResolutionException;

	/** Writes the known volumes to the output. */
	void listVolumes(QueryRuntime runtime, OutputSequence output) throws TLException;
}
