/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync, a C engine that is not
 * part of this code): the store's state, kept plainly in Java. Native objects are numbered handles.
 * The store's dataset is the folder "native" of the server's home: "collections" holds one folder
 * per file (collection) with its documents as XML, "records" one per file with the items written
 * since. A home whose dataset has not been created yet gets its XML documents from the folder
 * "database/collections" (the admin database the home ships), where the dataset does not already
 * hold a document of its own, and the store's environment: the items of the file "environment" of
 * the account dm's file "catalogue" name the folders the store uses (field 1 "p", field 2 the
 * absolute path, as UTF-16): the home itself, the dataset's "backup" and its "collections".
 */
package nativestore;

import com.drabenix.server.URLRouter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * The native store's state: its dataset and the objects its handles stand for.
 */
public final class Store {
	private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private static File s_dataset;

	private Store() {
	}

	/** Starts the store on the server's home, creating its dataset on the first start. */
	public static synchronized void start(String home) {
		s_dataset = new File(home, "native").getAbsoluteFile();
		Path created = new File(s_dataset, "created").toPath();
		if (Files.exists(created))
			return;
		Path from = new File(home, "database/collections").toPath();
		Path to = new File(s_dataset, "collections").toPath();
		try {
			try (Stream<Path> paths = Files.walk(from)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Path target = to.resolve(from.relativize(path).toString());
					if (Files.isDirectory(path))
						Files.createDirectories(target);
					else if (!Files.exists(target))
						Files.copy(path, target);
				}
			}
			StoreFile environment = new StoreFile("dm", "catalogue,environment");
			Files.createDirectories(new File(s_dataset, "backup").toPath());
			String[][] folders = { { "xdms_dir", s_dataset.getParent() }, { "backup", s_dataset + "/backup" },
					{ "collections", to.toString() } };
			for (String[] folder : folders) {
				StoreRecord record = new StoreRecord(environment, folder[0]);
				for (int field = 1; field <= 2; field++) {
					byte[] value = (field == 1 ? "p" : folder[1]).getBytes(StoreStream.UTF16);
					record.write(field, value, 0, value.length, 0);
				}
				environment.keep(record);
			}
			Files.createFile(created);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The folder of a part ("collections" or "records") of the dataset for a file of an account.
	 * Until the store is started (the file-system engine never starts it), its dataset is that
	 * engine's folder of databases, whose collections hold the engine's documents as files.
	 */
	public static File folder(String part, String account, String file) {
		return new File(s_dataset != null ? s_dataset : new File(URLRouter.FILES_ROOT), part + "/" + file);
	}

	/** A new handle for the object. */
	public static long add(Object object) {
		long handle = NEXT_HANDLE.getAndIncrement();
		HANDLES.put(handle, object);
		return handle;
	}

	/** The object of a handle, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T get(long handle) {
		return (T) HANDLES.get(handle);
	}

	/** The handles issued so far and those still held. */
	public static long[] handles() {
		return new long[] { NEXT_HANDLE.get() - 1, HANDLES.size() };
	}

	/** Drops a handle. */
	public static void remove(long handle) {
		HANDLES.remove(handle);
	}
}
