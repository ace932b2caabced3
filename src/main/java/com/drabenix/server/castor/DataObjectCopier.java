package com.drabenix.server.castor;

import org.exolab.castor.mapping.UnmarshallingContentHandler;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;

/**
 * The deep copy behind the data objects' clone methods.
 */
public final class DataObjectCopier {

	private DataObjectCopier() {
	}

	/**
	 * Deep copy of a data object, made by marshalling it straight into an unmarshaller of its own
	 * class; the classes of the copy resolve through the given loader. Only what marshalling
	 * writes is copied; the object is not validated first.
	 *
	 * @throws IllegalStateException if marshalling fails
	 */
	public static Object copy(Object object, ClassLoader loader) {
		UnmarshalHandler handler = new Unmarshaller(object.getClass(), loader).createHandler();
		try {
			Marshaller marshaller = new Marshaller(new UnmarshallingContentHandler(handler));
			marshaller.setValidation(false);
			marshaller.marshal(object);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString(), e);
		}
		return handler.getObject();
	}
}
