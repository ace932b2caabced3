package com.drabenix.xquery.io;

import com.drabenix.error.TLException;

import java.io.IOException;

/**
 * An InputStream of the XML text of a sequence, which is serialized when the stream is created,
 * from the item it is on (callers move it to its first item to see whether there is any), or from
 * its first when it is not positioned, to its last; subclasses add what closing must release.
 */
public class IteratingSerializer extends InputSequenceStream {
	public IteratingSerializer(InputSequence sequence, boolean end) throws TLException {
		try {
			serialize(sequence, end, true);
		} catch (IOException e) {
			throw new TLException(e);
		}
	}
}
