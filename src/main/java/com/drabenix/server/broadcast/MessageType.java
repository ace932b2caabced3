package com.drabenix.server.broadcast;

/**
 * The roots of the hierarchy of MessageTypes.
 */

public class MessageType
{
	public static final MessageType TRANSACTION_MESSAGE = new MessageType();

	public static final MessageType DATABASE_MESSAGE = new MessageType();

	public static final MessageType COLLECTION_MESSAGE = new MessageType();

	public static final MessageType USER_MESSAGE = new MessageType();

	/**
	 * Each root type is a distinct instance using identity equals, so Broadcaster keeps one
	 * receiver list per entry here.
	 */
	protected static final MessageType[] MESSAGE_TYPE_ARRAY = 
		new MessageType[] {TRANSACTION_MESSAGE, DATABASE_MESSAGE,
		COLLECTION_MESSAGE, USER_MESSAGE};

	/**
	 * Returns the root MessageTypes. Used by Broadcaster to set up its
	 * receiver map.
	 * 
	 * @return The array of root MessageTypes
	 */
	public static MessageType[] getMessageTypeArray()
	{
		// Returns the shared array itself, so callers must not modify it.
		return MESSAGE_TYPE_ARRAY;
	}
}
