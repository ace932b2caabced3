package com.drabenix.server.xml;

/**
 * Defines how an XMLFromSchemaProvider interacts with a value to store it to an
 * OutputSequence. The return value of isBinary() depends on the whether
 * storeBinaryValue or storeTextValue should be used to store the value.
 * Additionally, since there is no guarantee that there is any coorelation
 * between the two methods, calling one with a starting location of 0 should
 * always be sufficient to reset the internal store location to the
 *  (re)begninning state.
 */
public interface XMLValue
{
	/**
	 * Based on the return of the method, the user may either deteremine to
	 * store the element content on storeTextValue or storeBinaryValue.
	 * StoreBinaryValue should be used, and will result in a storeBinary() call
	 * on the XML output sequence, if true, but use storeTextValue if false, and
	 * thus a storeText() call will be made.
	 * 
	 * @return True if the XMLValue has binary data that is used to make the
	 *              calls, or false if the character version should be used.
	 */
	public abstract boolean isBinary();

	/**
	 * The value of isNullValue() will determine whether either storeTextValue
	 * or storeBinaryValue will be called to store element content.
	 * 
	 * @return True if the XMLValue represents a null value.
	 */
	public abstract boolean isNullValue();

	/**
	 * Store the contents of the XMLValue's value in a character format.
	 * For example, a short that may contain the value 45, will produce the
	 * sequence "4","5" when dealing with small buffers.
	 * 
	 * @param position
	 *            Where to start storing the values (offset at position 0 of the
	 *            entire parameter array).
	 * @param characters
	 *            The array of characters to store content in. The maximum
	 *            character length of an array will vary due to the method in
	 *            which the XML is output.
	 * @return The number of characters stored into the parameter array.
	 */
	public abstract int storeTextValue(int position, char[] characters);

	/**
	 * Store the values in a byte[] for persistance within an OutputSequence and
	 * eventually a XMLNode.
	 * 
	 * @param position
	 *            Where to start storing the values (offset at position 0 of the
	 *            entire parameter array).
	 * @param bytes
	 *            The bytes to store the values in. The bytes represent a
	 *            TypedValue, that could be converted to pure XML or the
	 *            TypedValue may be needed for further modification.
	 */
	public abstract int storeBinaryValue(int position, byte[] bytes);

	/**
	 * Retrieve the name under which the XMLValue is referenced.
	 * 
	 * @return The name of the XMLValue.
	 */
	public abstract String getValueName();
}
