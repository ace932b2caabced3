/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): the store's debug file
 * (level "debug" of the file "system" of the account dm, the collection "system,debug,"), whose
 * every document is the answer to the debug command its name gives, one CDATA section computed
 * from the store's state when it is read, in the text the Java side reads back by its labels
 * (com.drabenix.server.module.diagnostic.DiagnosticFunctions, DiagnosticInMemory,
 * com.drabenix.server.module.inmemorycache.InMemoryCacheFunctions): "fileinfo <database>
 * <collection> -t|-d|-m" gives a file's size on disk (its documents and items) and its modulo (the
 * store keeps each document in a file of its own, so it has one group per document); "cache -s"
 * the cache's size (the heap the store lives in, unless set), the memory in use, the sum of the
 * minimum sizes of the cached files and the cache's hits and misses (a read of a document read
 * before since the statistics were cleared is a hit); "cache -u" each cached file, that is each
 * file whose item in its account's metadata file holds a cache correlative
 * ("H01:<profile>:<min MB>:<max MB>", field 32), with its sizes; "cache -c" clears the statistics.
 */
package nativestore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nativestore.server.jni.JDomain;

/**
 * The debug file's answers and the cache statistics they report.
 */
public final class StoreDebug {
	private static final String ACCOUNT = "dm", FILE = "system,debug", METADATA = ",files", CACHE = "H";
	private static final int INDEXES_FIELD = 32;
	private static final char VALUE_MARK = 253;
	private static final Set<String> READ = new HashSet<String>();
	private static long s_hits, s_misses;

	private StoreDebug() {
	}

	/** Whether the file is the store's debug file. */
	public static boolean isDebugFile(StoreFile file) {
		return ACCOUNT.equals(file.getAccount()) && FILE.equals(file.getName());
	}

	/** Counts a read of a document: a hit if it was read before since the last clearing. */
	public static synchronized void noteRead(StoreFile file, String name) {
		if (READ.add(file.getAccount() + "/" + file.getName() + "/" + name))
			s_misses++;
		else
			s_hits++;
	}

	/** The document that answers the command. */
	public static StoreDocument read(String command) throws IOException {
		return new StoreDocument(command, answer(command.trim().split("\\s+")));
	}

	private static String answer(String[] words) throws IOException {
		String option = words[words.length - 1];
		if (words[0].equals("fileinfo") && words.length == 4) {
			StoreFile file = new StoreFile(words[1], words[2]);
			String size = "Total Size  : " + kilobytes(file) + "K\r\n";
			String modulo = "Modulo    : " + Math.max(1, file.getDocumentNames().size()) + " Files\r\n";
			return option.equals("-m") ? modulo : option.equals("-t") || option.equals("-d") ? size : size + modulo;
		}
		if (words[0].equals("cache")) {
			if (option.equals("-c"))
				return clear();
			String statistics = statistics(), usage = usage();
			return option.equals("-s") ? statistics : option.equals("-u") ? usage : statistics + usage;
		}
		return "Unknown debug command: " + String.join(" ", words) + "\r\n";
	}

	private static synchronized String clear() {
		READ.clear();
		s_hits = s_misses = 0;
		return "true\r\n";
	}

	private static String statistics() throws IOException {
		long minimum = 0;
		for (String[] file : cachedFiles())
			minimum += Long.parseLong(file[2]);
		Runtime heap = Runtime.getRuntime();
		synchronized (StoreDebug.class) {
			return "Cache Size: " + JDomain.getCacheSize() + "K Used: " + ((heap.totalMemory() - heap.freeMemory()) >> 10)
					+ "K Total Min Size: " + minimum + "K\r\nCache Hits: " + s_hits + ". Cache Misses: " + s_misses + "\r\n";
		}
	}

	private static String usage() throws IOException {
		StringBuilder usage = new StringBuilder();
		int number = 0;
		for (String[] file : cachedFiles())
			usage.append("Database: ").append(file[0]).append(", Collection: ").append(file[1]).append(", FileNo: ")
					.append(++number).append(" Min: ").append(file[2]).append("K Max: ").append(file[3])
					.append("K Current:  ").append(kilobytes(new StoreFile(file[0], file[1]))).append("K\r\n");
		return usage.toString();
	}

	/** The cached files: account, file, minimum and maximum size in kilobytes. */
	private static List<String[]> cachedFiles() throws IOException {
		List<String[]> files = new ArrayList<String[]>();
		File[] metadata = Store.folder("records", ACCOUNT, "").listFiles();
		for (File folder : metadata == null ? new File[0] : metadata) {
			if (!folder.getName().endsWith(METADATA))
				continue;
			String account = folder.getName().substring(0, folder.getName().length() - METADATA.length());
			for (File item : folder.listFiles()) {
				StoreRecord record = StoreRecord.load(new StoreFile(account, folder.getName()), item.getName(), item);
				for (String value : record.getText(INDEXES_FIELD).split(String.valueOf(VALUE_MARK))) {
					String[] correlative = value.split(":");
					if (value.startsWith(CACHE) && correlative.length == 4)
						files.add(new String[] { account, item.getName(), String.valueOf(Long.parseLong(correlative[2]) << 10),
								String.valueOf(Long.parseLong(correlative[3]) << 10) });
				}
			}
		}
		return files;
	}

	/** The size of a file's documents and items on disk in kilobytes, rounded up. */
	private static long kilobytes(StoreFile file) {
		long bytes = 0;
		for (File folder : new File[] { file.getFolder(), Store.folder("records", file.getAccount(), file.getName()) }) {
			File[] documents = folder.listFiles();
			for (File document : documents == null ? new File[0] : documents)
				bytes += document.length();
		}
		return (bytes + 1023) >> 10;
	}
}
