package com.drabenix.server.fieldhandlers;

import com.drabenix.server.dataobjects.TransactionDescriptor;
import com.drabenix.server.transaction.TLXid;
import com.drabenix.util.io.HexEncoder;

import org.exolab.castor.mapping.AbstractFieldHandler;

/**
 * Castor handler that writes only the global transaction id of a TransactionDescriptor's Xid, hex
 * encoded. Reading it back is not supported.
 */
public class XIDFieldHandler extends AbstractFieldHandler
{

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#getValue(java.lang.Object)
	 */
	public Object getValue(Object object) throws IllegalStateException
	{
		if (object == null)
		{
			return null;
		}

		// the global transaction id is stored hex encoded
		byte[] gtid = ((TransactionDescriptor) object).getXid().getGlobalTransactionId();

		// A new encoder is made on each call, so no encoder state is shared between calls.
		HexEncoder encoder = new HexEncoder();
		encoder.encode(gtid, 0, gtid.length);

		return encoder.getEncodedBytes();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object)
	 */
	public Object newInstance(Object parent) throws IllegalStateException
	{
		// Each call gives a fresh TLXid as the placeholder instance.
		return new TLXid();
	}

	/**
	 * @see org.exolab.castor.mapping.FieldHandler#newInstance(java.lang.Object, java.lang.Object[])
	 */
	public Object newInstance(Object parent, Object[] args) throws IllegalStateException
	{
		return new TLXid();
	}

	/**
	 * @see org.exolab.castor.mapping.AbstractFieldHandler#resetValue(java.lang.Object)
	 */
	public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException
	{
		// we don't want to inflict any problems by pretending that we can reset the gtid.
	}

	/**
	 * @see org.exolab.castor.mapping.AbstractFieldHandler#setValue(java.lang.Object, java.lang.Object)
	 */
	public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException
	{
		// This always throws, so this field can be written but never loaded.
		throw new IllegalStateException("It is not supported to convert a string hex value into an XID.");
	}

}
