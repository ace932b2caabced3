/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): writes a window of the
 * current document's nodes in the XML layer's stream format (16-character node headers followed by
 * the value's UTF-16 characters) and the 32-character stream profile, as the Java decoder in
 * com.drabenix.xquery.tlx.streaming reads them.
 */
package nativestore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.List;

import nativestore.StoreDocument.StoreNode;

/**
 * A stream token: the fields it includes (none for all), and the writer of node windows.
 */
public final class StoreStream {
	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	/** The store's text encoding: UTF-16 in the platform's byte order. */
	public static final Charset UTF16 = Charset.forName(LITTLE_ENDIAN ? "UTF-16LE" : "UTF-16BE");
	/**
	 * The most characters of a value that one header carries (the decoder's length for a header of
	 * length CONTINUED); the rest goes on after a header of its own.
	 */
	private static final int PIECE = 32766, CONTINUED = 65535;
	private final int[] m_fields;
	/** Where a call that passes the empty index goes on: the index after the last node written. */
	private int m_cursor = -1;
	/** The node whose value the last call cut at the window's end, and how many of its characters it wrote. */
	private StoreNode m_cut;
	private int m_cutAt;

	public StoreStream(int[] fields) {
		m_fields = fields;
	}

	/** Whether the token includes the node's field. */
	public boolean includes(StoreNode node) {
		if (m_fields == null)
			return true;
		for (int field : m_fields)
			if (field == -1 || field == node.m_field)
				return true;
		return false;
	}

	/** Which nodes a stream call takes, and where it stops. */
	public interface Scope {
		boolean takes(StoreNode node);

		boolean ends(StoreNode node);
	}

	/**
	 * Writes the nodes that the scope takes, from the given 12-byte native index on (from where the
	 * last call stopped when it is the empty index), until the scope ends or the window is full;
	 * returns their count, or -1 when there is none.
	 */
	public int write(StoreQuery query, byte[] index, Scope scope, char[] array, int offset, int length, char[] profile) {
		int start = ByteBuffer.wrap(index).order(ByteOrder.nativeOrder()).getInt(0);
		if (start == -1)
			start = m_cursor;
		else
			m_cut = null;
		if (query.m_current == null)
			return -1;
		List<StoreNode> nodes = query.m_current.getNodes();
		int end = Math.min(array.length, offset + length);
		int at = offset;
		int count = 0;
		StoreNode first = null;
		StoreNode last = null;
		if (m_cut != null) {
			// the rest of the cut value comes first, without a header until its next piece
			first = last = m_cut;
			count++;
			at = pieces(m_cut, m_cutAt, array, at, end);
		}
		boolean exhausted = m_cut == null;
		for (StoreNode node : nodes) {
			if (m_cut != null)
				break;
			if (node.m_index < start || !scope.takes(node))
				continue;
			if (scope.ends(node))
				break;
			int size = 16 + node.m_value.length();
			if (at + size > end) {
				exhausted = false;
				// a value that fits no window left is cut: its header and what fits now, the rest next call
				if (count > 0 || at + 16 > end)
					break;
			}
			header(node, node.m_value.length(), array, at);
			at = pieces(node, 0, array, at + 16, end);
			if (first == null)
				first = node;
			last = node;
			count++;
		}
		if (count == 0)
			return -1;
		m_cursor = last.m_index + 1;
		putInt(profile, 0, at - offset);
		putInt(profile, 2, 0);
		putInt(profile, 4, first.m_index);
		putInt(profile, 6, 0);
		putInt(profile, 8, last.m_index);
		putInt(profile, 10, 0);
		putInt(profile, 12, first.m_field);
		putInt(profile, 14, last.m_field);
		putInt(profile, 16, exhausted ? 1 : 0);
		putInt(profile, 18, first == nodes.get(0) ? 1 : 0);
		return count;
	}

	/** A node's header, for a piece of its value that has the given number of characters left from its start. */
	private static void header(StoreNode node, int left, char[] array, int at) {
		putInt(array, at, node.m_field);
		putInt(array, at + 2, node.m_index);
		putInt(array, at + 4, 0);
		putInt(array, at + 6, node.m_field);
		putInt(array, at + 8, node.m_next);
		putInt(array, at + 10, 0);
		array[at + 12] = (char) (LITTLE_ENDIAN ? node.m_type << 8 | node.m_dataType : node.m_dataType << 8 | node.m_type);
		array[at + 13] = (char) node.m_prefix;
		array[at + 14] = (char) node.m_depth;
		array[at + 15] = (char) (left > PIECE ? CONTINUED : 2 * left);
	}

	/**
	 * Writes the node's value from the given character on until the window is full, in pieces of at
	 * most PIECE characters; each piece after the first has a header of its own, put only where a
	 * character can follow it. Returns where it stopped, and keeps the node as cut if the value goes on.
	 */
	private int pieces(StoreNode node, int from, char[] array, int at, int end) {
		int length = node.m_value.length();
		m_cut = node;
		while (from < length && at < end) {
			if (from > 0 && from % PIECE == 0) {
				if (at + 16 >= end)
					break;
				header(node, length - from, array, at);
				at += 16;
			}
			int part = Math.min(Math.min(PIECE - from % PIECE, length - from), end - at);
			node.m_value.getChars(from, from + part, array, at);
			at += part;
			from += part;
		}
		if (from == length)
			m_cut = null;
		m_cutAt = from;
		return at;
	}

	private static void putInt(char[] array, int at, int value) {
		array[at + (LITTLE_ENDIAN ? 0 : 1)] = (char) value;
		array[at + (LITTLE_ENDIAN ? 1 : 0)] = (char) (value >>> 16);
	}
}
