package com.drabenix.server.castor;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;

import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Unmarshals the server's data objects from the engine's node stream.
 */
public final class Castor {

	private Castor() {
	}

	/**
	 * Unmarshals an object of the given class from the nodes of a sequence, replayed as SAX events
	 * into a Castor unmarshal handler. Classes named in the XML resolve through the loader of the
	 * given class.
	 */
	public static Object unmarshal(Class type, InputSequence input) throws TLException {
		UnmarshalHandler handler = new Unmarshaller(type, type.getClassLoader()).createHandler();
		InputUtility.read(input, new CastorOutputSequence(handler), true);
		return handler.getObject();
	}
}
