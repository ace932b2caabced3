/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): an item of the record
 * layer, that is a document of a file as its numbered fields of bytes, as the Java side writes them
 * through a record query. The store keeps it so, in a file of its own: for each field its number,
 * its length and its bytes.
 */
package nativestore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An item: its id and its fields, each a run of bytes written and read at offsets.
 */
public final class StoreRecord {
	private static final char VALUE_MARK = 253;
	private final StoreFile m_file;
	private final String m_id;
	private final Map<Integer, byte[]> m_fields = new TreeMap<Integer, byte[]>();
	private final Map<Integer, Integer> m_lengths = new TreeMap<Integer, Integer>();
	private boolean m_deleted;

	public StoreRecord(StoreFile file, String id) {
		m_file = file;
		m_id = id;
	}

	/** The file the item belongs to. */
	public StoreFile getFile() {
		return m_file;
	}

	public String getId() {
		return m_id;
	}

	public boolean isDeleted() {
		return m_deleted;
	}

	public void setDeleted() {
		m_deleted = true;
	}

	/**
	 * Writes bytes to a field: at a byte offset, at its end (-1), or in place of its value (0 and
	 * -2).
	 */
	public void write(int field, byte[] data, int offset, int length, int position) {
		int size = length(field);
		if (position == -1)
			position = size;
		else if (position <= 0)
			size = position = 0;
		byte[] bytes = m_fields.get(field);
		if (bytes == null || bytes.length < position + length)
			bytes = Arrays.copyOf(bytes == null ? new byte[0] : bytes, Math.max(64, 2 * (position + length)));
		System.arraycopy(data, offset, bytes, position, length);
		m_fields.put(field, bytes);
		m_lengths.put(field, Math.max(size, position + length));
	}

	/**
	 * Adds a value to a field that holds a list of values (separated by the value mark, character
	 * 253), or removes one.
	 */
	public void setValue(int field, byte[] value, boolean add) {
		String mark = String.valueOf(VALUE_MARK);
		List<String> values = new ArrayList<String>();
		if (length(field) > 0)
			values.addAll(Arrays.asList(getText(field).split(mark, -1)));
		String text = new String(value, StoreStream.UTF16);
		// a file has one cache correlative ("H..."): a new one replaces it, and any removes it
		if (text.startsWith("H"))
			values.removeIf(cache -> cache.startsWith("H"));
		if (add)
			values.add(text);
		else
			values.remove(text);
		byte[] bytes = String.join(mark, values).getBytes(StoreStream.UTF16);
		write(field, bytes, 0, bytes.length, 0);
	}

	/** Reads up to length bytes of a field from a byte offset; returns their count (0 at its end). */
	public int read(int field, int position, byte[] data, int offset, int length) {
		int count = Math.max(0, Math.min(length, length(field) - position));
		if (count > 0)
			System.arraycopy(m_fields.get(field), position, data, offset, count);
		return count;
	}

	/** The length of a field in bytes. */
	private int length(int field) {
		Integer length = m_lengths.get(field);
		return length == null ? 0 : length;
	}

	/** Writes the item's fields to its file (whole: readers on other threads see it as before or after). */
	public void save(File file) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		File written = new File(file.getParentFile(), "." + file.getName());
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(written.toPath()))) {
			out.writeInt(m_lengths.size());
			for (Map.Entry<Integer, Integer> field : m_lengths.entrySet()) {
				out.writeInt(field.getKey());
				out.writeInt(field.getValue());
				out.write(m_fields.get(field.getKey()), 0, field.getValue());
			}
		}
		Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Reads an item of the file from its file. */
	public static StoreRecord load(StoreFile owner, String id, File file) throws IOException {
		StoreRecord record = new StoreRecord(owner, id);
		try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
			for (int count = in.readInt(); count > 0; count--) {
				int field = in.readInt();
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				record.write(field, bytes, 0, bytes.length, 0);
			}
		}
		return record;
	}

	/** A copy of the item, to be written apart from it. */
	public StoreRecord copy() {
		StoreRecord copy = new StoreRecord(m_file, m_id);
		for (Map.Entry<Integer, Integer> field : m_lengths.entrySet())
			copy.write(field.getKey(), m_fields.get(field.getKey()), 0, field.getValue(), 0);
		return copy;
	}

	/** A field's value as text (UTF-16). */
	public String getText(int field) {
		return new String(get(field), StoreStream.UTF16);
	}

	/** A field's bytes. */
	public byte[] get(int field) {
		return Arrays.copyOf(m_fields.containsKey(field) ? m_fields.get(field) : new byte[0], length(field));
	}
}
