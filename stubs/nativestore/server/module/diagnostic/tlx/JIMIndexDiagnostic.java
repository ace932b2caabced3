/*
 * Stand-in for the native side (library tljs) of
 * com.drabenix.server.module.diagnostic.tlx.JIMIndexDiagnostic: the summary of a file's in-memory
 * full-text index, which the store keeps as the keys of its items' token fields (see
 * nativestore.server.index.JXIndex). Records go into the buffer as IMIndexSummary reads them: key
 * length, key, count and size (an int in two characters each, in the platform's byte order) and
 * depth. The index (depth 0, the file: items and bytes of their keys) holds the stem index and the
 * composite index of words (depth 1: keys and bytes); unless details are hidden, each holds a node
 * per item (depth 2, the item's name) with a bucket per distinct key (depth 3: how often the item
 * holds it and its bytes).
 */
package nativestore.server.module.diagnostic.tlx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import nativestore.Store;
import nativestore.StoreFile;
import nativestore.StoreRecordQuery;
import nativestore.server.index.JXIndex;

/**
 * The tljs natives of JIMIndexDiagnostic. The handle is the summary's: the records left to give.
 */
public final class JIMIndexDiagnostic {
	private static final boolean LITTLE_ENDIAN = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN;

	private JIMIndexDiagnostic() {
	}

	/** The summary of the in-memory index of the query's file. */
	public static long create(com.drabenix.server.module.diagnostic.tlx.JIMIndexDiagnostic self, long tlxHandle,
			String path, boolean hideDetails) {
		StoreFile file = Store.<StoreRecordQuery> get(tlxHandle).getFile();
		Map<String, List<String>> words = new TreeMap<String, List<String>>(), stems = new TreeMap<String, List<String>>();
		try {
			for (String name : file.getDocumentNames()) {
				List<String> itemWords = new ArrayList<String>(), itemStems = new ArrayList<String>();
				JXIndex.keys(file.readItem(name), itemWords, itemStems);
				words.put(name, itemWords);
				stems.put(name, itemStems);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<char[]> records = new ArrayList<char[]>();
		records.add(record(file.getName(), words.size(), bytes(words) + bytes(stems), 0));
		section(records, "stem-index", stems, hideDetails);
		section(records, "composite-index", words, hideDetails);
		return Store.add(records.listIterator());
	}

	public static void destroy(com.drabenix.server.module.diagnostic.tlx.JIMIndexDiagnostic self, long handle) {
		Store.remove(handle);
	}

	/** Fills the buffer with the next whole records; false when none is left. */
	public static boolean next(com.drabenix.server.module.diagnostic.tlx.JIMIndexDiagnostic self, long handle,
			char[] buffer, int bufSize) {
		ListIterator<char[]> records = Store.get(handle);
		int at = 0;
		while (records.hasNext()) {
			char[] record = records.next();
			if (at + record.length > bufSize) {
				records.previous();
				break;
			}
			System.arraycopy(record, 0, buffer, at, record.length);
			at += record.length;
		}
		return at > 0;
	}

	/** A section of the index, with a node per item holding keys and a bucket per key, unless hidden. */
	private static void section(List<char[]> records, String name, Map<String, List<String>> keys, boolean hideDetails) {
		int count = 0;
		for (List<String> itemKeys : keys.values())
			count += itemKeys.size();
		records.add(record(name, count, bytes(keys), 1));
		for (Map.Entry<String, List<String>> item : keys.entrySet()) {
			if (hideDetails || item.getValue().isEmpty())
				continue;
			records.add(record(item.getKey(), item.getValue().size(), bytes(item.getValue()), 2));
			Map<String, Integer> buckets = new TreeMap<String, Integer>();
			for (String key : item.getValue())
				buckets.merge(key, 1, Integer::sum);
			for (Map.Entry<String, Integer> bucket : buckets.entrySet())
				records.add(record(bucket.getKey(), bucket.getValue(), 2 * bucket.getKey().length() * bucket.getValue(), 3));
		}
	}

	private static int bytes(Map<String, List<String>> keys) {
		int bytes = 0;
		for (List<String> itemKeys : keys.values())
			bytes += bytes(itemKeys);
		return bytes;
	}

	private static int bytes(List<String> keys) {
		int bytes = 0;
		for (String key : keys)
			bytes += 2 * key.length();
		return bytes;
	}

	/** A record: key length, key, count, size, depth. */
	private static char[] record(String key, int count, int size, int depth) {
		char[] record = new char[key.length() + 6];
		record[0] = (char) key.length();
		key.getChars(0, key.length(), record, 1);
		putInt(record, key.length() + 1, count);
		putInt(record, key.length() + 3, size);
		record[key.length() + 5] = (char) depth;
		return record;
	}

	private static void putInt(char[] buffer, int at, int value) {
		buffer[at + (LITTLE_ENDIAN ? 0 : 1)] = (char) value;
		buffer[at + (LITTLE_ENDIAN ? 1 : 0)] = (char) (value >>> 16);
	}
}
