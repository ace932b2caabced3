package com.drabenix.xml.types.uniqueids;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.UniqueId;

import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Codec of one kind of {@link UniqueId}/{@link NodeId} (told by {@link #getTypeId()}); the kinds
 * in use are registered with {@link #register(UniqueIdFactory)} and found by {@link #getFactory(int)}.
 */
public abstract class UniqueIdFactory {

	private static final ConcurrentHashMap<Integer, UniqueIdFactory> m_factories = new ConcurrentHashMap<>();

	/** Registers {@code factory} under its type id, replacing an earlier one. */
	public static void register(UniqueIdFactory factory) {
		m_factories.put(factory.getTypeId(), factory);
	}

	/** The factory registered for {@code typeId}, or null. */
	public static UniqueIdFactory getFactory(int typeId) {
		return m_factories.get(typeId);
	}

	public abstract int getTypeId();

	public abstract UniqueId create();

	/** A new id in document {@code documentId}. */
	public abstract UniqueId create(CharArrayReference documentId);

	public abstract UniqueId readUniqueId(Reader reader);

	public abstract NodeId readNodeId(Reader reader);

	public abstract void write(UniqueId id, Writer writer);
}
