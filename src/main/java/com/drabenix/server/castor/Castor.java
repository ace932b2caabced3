package com.drabenix.server.castor;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;

import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Unmarshals the server's data objects from the engine's node stream.
 */
public final class Castor {

	private Castor() {
	}

	/**
	 * Unmarshals an object of the given class from the nodes of a sequence positioned on its first
	 * item, as a function argument is, replayed as SAX events into a Castor unmarshal handler.
	 * Classes named in the XML resolve through the loader of the given class.
	 */
	public static Object unmarshal(Class type, InputSequence input) throws TLException {
		UnmarshalHandler handler = new Unmarshaller(type, type.getClassLoader()).createHandler();
		CastorOutputSequence output = new CastorOutputSequence(handler);
		do
			input.storeAll(output, 0);
		while (input.next());
		output.setComplete();
		return handler.getObject();
	}
}
