/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.index.JXIndex: lists the keys
 * of a file's full-text index, that is the words of the token field (-90) of its items, which the
 * Java side writes (com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode): per word field an
 * 8-byte group header (field number, type 20, flags, length 0), then per token an 8-byte header
 * (word position, type 22, flags 48, or 59 for a stem, byte length) and its UTF-16 characters,
 * padded to 4 bytes (data model 3 writes the sorted distinct keys instead, see sortedKeys). The
 * keys are the distinct words in order, those the pattern matches ('*' for any characters); they
 * are streamed as JXIndex reads them: a header of four characters
 * (protocol 0, index type 1 for full text, data model 2, no reserved data), then each key as its
 * byte length and characters.
 */
package nativestore.server.index;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import nativestore.Store;
import nativestore.StoreDocument;
import nativestore.StoreFile;
import nativestore.StoreRecord;
import nativestore.StoreRecordQuery;
import nativestore.StoreStream;

/**
 * The tljs natives of JXIndex. The handle is the index listing's.
 */
public final class JXIndex {
	private static final int TOKEN_FIELD = -90, TOKEN = 22, STEM = 59;
	private static final char[] HEADER = { 0, 1, 2, 0 };

	/** A listing: the index's file and the keys left to stream. */
	private static final class Listing {
		private final StoreFile m_file;
		private Iterator<String> m_keys;

		private Listing(StoreFile file) {
			m_file = file;
		}
	}

	private JXIndex() {
	}

	/** A listing of the index the correlative names on the file of the query. */
	public static long create(com.drabenix.server.index.JXIndex self, long contextHandle, String query) {
		return Store.add(new Listing(Store.<StoreRecordQuery> get(contextHandle).getFile()));
	}

	public static void delete(com.drabenix.server.index.JXIndex self, long handle) {
		Store.remove(handle);
	}

	/**
	 * Fills the buffer with the next keys (from the first, with the header, when initial); returns
	 * the bytes written, -1 at the end.
	 */
	public static int next(com.drabenix.server.index.JXIndex self, long handle, char[] buffer, String pattern,
			boolean isInitial, boolean excludeStem) {
		Listing listing = Store.get(handle);
		int at = 0;
		if (isInitial) {
			listing.m_keys = words(listing.m_file, pattern, excludeStem).iterator();
			if (!listing.m_keys.hasNext())
				return -1;
			System.arraycopy(HEADER, 0, buffer, 0, HEADER.length);
			at = HEADER.length;
		}
		while (listing.m_keys.hasNext()) {
			String key = listing.m_keys.next();
			if (at + 1 + key.length() > buffer.length) {
				listing.m_keys = prepend(key, listing.m_keys);
				break;
			}
			buffer[at++] = (char) (2 * key.length());
			key.getChars(0, key.length(), buffer, at);
			at += key.length();
		}
		return at == 0 ? -1 : 2 * at;
	}

	private static Iterator<String> prepend(String key, Iterator<String> rest) {
		List<String> keys = new ArrayList<String>();
		keys.add(key);
		rest.forEachRemaining(keys::add);
		return keys.iterator();
	}

	/** The distinct words of the file's token fields that the pattern matches, in order. */
	private static TreeSet<String> words(StoreFile file, String pattern, boolean excludeStem) {
		Pattern matcher = Pattern.compile(pattern == null || pattern.isEmpty() ? ".*"
				: ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
		TreeSet<String> words = new TreeSet<String>();
		try {
			for (String name : file.getDocumentNames()) {
				List<String> keys = new ArrayList<String>(), stems = new ArrayList<String>();
				keys(file.readItem(name), keys, stems);
				if (!excludeStem)
					keys.addAll(stems);
				for (String text : keys)
					if (matcher.matcher(text).matches())
						words.add(text);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return words;
	}

	/** Adds the keys of an item's token field, each time it holds them: its words, and its stems apart. */
	public static void keys(StoreRecord item, List<String> words, List<String> stems) throws IOException {
		ByteBuffer field = ByteBuffer.wrap(item.get(TOKEN_FIELD)).order(ByteOrder.nativeOrder());
		if (item.get(StoreDocument.EVENTS_FIELD).length > 0)
			sortedKeys(field, words, stems);
		else while (field.remaining() >= 8) {
			field.getInt();
			int type = field.get();
			int flags = field.get() & 0xFF;
			int length = field.getShort() & 0xFFFF;
			byte[] word = new byte[length];
			field.get(word);
			field.position(Math.min(field.limit(), field.position() + (4 - length % 4) % 4));
			if (type == TOKEN)
				(flags == STEM ? stems : words).add(new String(word, StoreStream.UTF16));
		}
	}

	/**
	 * Adds the keys of a token field that data model 3 wrote (SortedTokenKeyWriterNode): a zero
	 * int, then per distinct key its byte length (the top bit marking a stem), its characters and a
	 * location flag (the full-text listener gives no locations).
	 */
	private static void sortedKeys(ByteBuffer field, List<String> words, List<String> stems) throws IOException {
		field.position(Math.min(field.limit(), 4));
		while (field.remaining() >= 4) {
			int length = field.getShort() & 0xFFFF;
			byte[] word = new byte[length & 0x7FFF];
			field.get(word);
			if (field.getShort() != 0)
				throw new IOException("token key locations are not read");
			((length & 0x8000) != 0 ? stems : words).add(new String(word, StoreStream.UTF16));
		}
	}
}
