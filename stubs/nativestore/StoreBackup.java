/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): the engine's backup
 * task runner. The Java side writes a backup record (account dm, file "backup,backup"), its device
 * (file "backup,devices") and its task (file "tasks,tasks") and marks the task active (field 27
 * "A"); the store then runs the task on a thread of its own, as the engine does, which carries no
 * request state of the Java side (none is inherited from the request that keeps the task). A save
 * ("S", field 41) writes an image of the collections the record lists (fields 45 and 46, databases
 * and collections, separated by U+FDFD; a database listed with no collection gives all its files;
 * all of them if it lists none, as a server backup does) to
 * the device's path (field 35), named after the metadata document its label names (field 58,
 * "%%%name%%%"), and gives the record that file (field 40); an incremental save (field 26 "I")
 * writes the whole collections too. A restore ("R") reads the collections back from the image at
 * the device's path into the collections the record names (field 51, new ids, else the same ones),
 * replacing what they held, then from the incremental image (field 37) if there is one, so they
 * read as at the incremental run.
 * An image is a zip file: its label, then each collection's XML documents and written items. Around
 * the run the store calls the task's notification callback (field 38, "J,class,method") with the
 * start and stop states and the task's details, again until it is accepted, and before the stop it
 * writes the tape set status the Java side reads (Backup/Path/name/name_D.xml or _RD.xml: the
 * backup's name, the run's type, start and result).
 * A save is given a tape handle once it has started: its tape set status is written then with the
 * handle and no result (running); cancelling the handle stops the save before its next document,
 * drops the partial image and ends the run with the result -380 (cancelled).
 */
package nativestore;

import com.drabenix.server.dataobjects.Label;
import com.drabenix.server.dataobjects.Result;
import com.drabenix.server.dataobjects.Status;
import com.drabenix.server.dataobjects.Tape;
import com.drabenix.server.dataobjects.Tapeset;
import com.drabenix.server.dataobjects.types.TapeTypeType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Runs an active backup or restore task of the store.
 */
public final class StoreBackup implements Runnable {
	private static final int TASK_START = 0x48201, TASK_STOP = 0x48202, ACCEPTED = 0;
	private static final int CANCELLED = -380, NOT_CANCELLABLE = -381, INVALID_TAPE = -9999;
	private static final String SEPARATOR = "\ufdfd", LABEL = "label";
	private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

	private final StoreFile m_tasks;
	private final StoreRecord m_task;
	/** Set by cancel while the save runs; the run is ended once its result is settled. */
	private boolean m_cancelled, m_ended;

	private StoreBackup(StoreFile tasks, StoreRecord task) {
		m_tasks = tasks;
		m_task = task;
	}

	/**
	 * Starts the tasks of kept items of the tasks file that are marked active and not running, each
	 * on a thread that inherits no thread-local values of the keeping thread.
	 */
	public static void kept(List<StoreRecord> records) {
		for (StoreRecord record : records) {
			StoreFile file = record.getFile();
			if (file.getName().equals("tasks,tasks") && !record.isDeleted() && "A".equals(text(record, 27))
					&& RUNNING.add(record.getId())) {
				Thread thread = new Thread(null, new StoreBackup(file, record), "store backup " + record.getId(), 0, false);
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	/** The folder of the tape set status files (the property Backup/Path). */
	public static File statusFolder() {
		return Store.folder("backup", "", "").getAbsoluteFile();
	}

	/** The label of an image, or null if the file is none. */
	public static String readLabel(String path) {
		try (ZipFile image = new ZipFile(path)) {
			ZipEntry label = image.getEntry(LABEL);
			return label == null ? null : new String(image.getInputStream(label).readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Cancels the save whose tape handle is given: 0, or -380 if it was cancelled already, -381 if
	 * it has ended, -9999 if the handle names no save.
	 */
	public static int cancel(int handle) {
		Object run = Store.get(handle);
		if (!(run instanceof StoreBackup))
			return INVALID_TAPE;
		synchronized (run) {
			StoreBackup backup = (StoreBackup) run;
			if (backup.m_cancelled)
				return CANCELLED;
			if (backup.m_ended)
				return NOT_CANCELLABLE;
			backup.m_cancelled = true;
			return 0;
		}
	}

	public void run() {
		int handle = 0;
		try {
			StoreFile records = new StoreFile(m_tasks.getAccount(), "backup,backup");
			StoreRecord record = records.readItem(m_task.getId());
			StoreRecord device = new StoreFile(m_tasks.getAccount(), "backup,devices").readItem(text(record, 25));
			String action = text(m_task, 41);
			String name = text(record, 3), callback = text(m_task, 38);
			boolean save = action.equals("S"), incremental = "I".equals(text(record, 26));
			String[] info = { m_task.getId(), name, text(record, 25), action, text(record, 26), text(record, 39) };
			Date start = new Date();
			notify(callback, TASK_START, info);
			Status status = new Status();
			status.setCode(0);
			status.setMessage("");
			try {
				if (save) {
					handle = (int) Store.add(this);
					writeStatus(name, true, incremental, start, null, handle);
					save(records, record, text(device, 35));
				} else {
					restore(record, text(device, 35));
					if (text(device, 37).length() > 0)
						restore(record, text(device, 37));
				}
			} catch (IOException | RuntimeException e) {
				status.setCode(-1);
				status.setMessage(e.toString());
			}
			synchronized (this) {
				m_ended = true;
				if (m_cancelled) {
					status.setCode(CANCELLED);
					status.setMessage("cancelled");
				}
			}
			writeStatus(name, save, incremental, start, status, handle);
			StoreRecord task = m_tasks.readItem(m_task.getId());
			byte[] inactive = "I".getBytes(StoreStream.UTF16);
			task.write(27, inactive, 0, inactive.length, 0);
			m_tasks.keep(task);
			notify(callback, TASK_STOP, info);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Store.remove(handle);
			RUNNING.remove(m_task.getId());
		}
	}

	/**
	 * Writes the image of the record's collections and gives the record its file; a save cancelled
	 * before its last document drops the image.
	 */
	private void save(StoreFile records, StoreRecord record, String devicePath) throws IOException {
		String label = text(record, 58);
		String base = new File(devicePath).getName().replaceAll("\\.TLT$", "");
		if (label.startsWith("%%%") && label.indexOf("%%%", 3) > 3)
			base = label.substring(3, label.indexOf("%%%", 3));
		File file = new File(new File(devicePath).getParentFile(), base + ("I".equals(text(record, 26)) ? "_I001001.TLT" : "_F001.TLT"));
		Files.createDirectories(file.getParentFile().toPath());
		try (ZipOutputStream image = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			image.putNextEntry(new ZipEntry(LABEL));
			image.write(("_V01_" + label).getBytes(StandardCharsets.UTF_8));
			for (String collection : saved(record)) {
				for (String part : new String[] { "collections", "records" }) {
					File[] documents = Store.folder(part, "", collection).listFiles();
					if (documents == null)
						continue;
					for (File document : documents) {
						if (isCancelled())
							break;
						image.putNextEntry(new ZipEntry(collection + "/" + part + "/" + document.getName()));
						image.write(Files.readAllBytes(document.toPath()));
					}
				}
			}
		}
		if (isCancelled()) {
			Files.delete(file.toPath());
			return;
		}
		byte[] path = file.getPath().getBytes(StoreStream.UTF16);
		record.write(40, path, 0, path.length, 0);
		records.keep(record);
	}

	/** Whether the run has been cancelled. */
	private synchronized boolean isCancelled() {
		return m_cancelled;
	}

	/**
	 * The collections a save writes: those the record lists, and the files of each database it lists
	 * with no collection (the items of the database's metadata file); else (a server backup) all.
	 */
	private static Set<String> saved(StoreRecord record) {
		String[] listed = text(record, 46).split(SEPARATOR, -1), databases = text(record, 45).split(SEPARATOR, -1);
		Set<String> collections = new TreeSet<>(Arrays.asList(listed));
		for (int i = 0; i < databases.length; i++) {
			if (databases[i].length() == 0 || (i < listed.length && !listed[i].isEmpty()))
				continue;
			String[] files = Store.folder("records", "", databases[i] + ",files").list();
			if (files != null)
				collections.addAll(Arrays.asList(files));
		}
		if (text(record, 46).isEmpty())
			for (String part : new String[] { "collections", "records" })
				collections.addAll(Arrays.asList(Store.folder(part, "", "").list()));
		collections.remove("");
		return collections;
	}

	/** Reads the record's collections back from the image into their new (or the same) collections. */
	private static void restore(StoreRecord record, String imagePath) throws IOException {
		String[] collections = text(record, 46).split(SEPARATOR);
		String[] renamed = text(record, 51).split(SEPARATOR);
		try (ZipFile image = new ZipFile(imagePath)) {
			for (int i = 0; i < collections.length; i++) {
				String target = i < renamed.length && renamed[i].length() > 0 ? renamed[i] : collections[i];
				for (String part : new String[] { "collections", "records" }) {
					File folder = Store.folder(part, "", target);
					File[] old = folder.listFiles();
					for (int j = 0; old != null && j < old.length; j++)
						Files.delete(old[j].toPath());
				}
				for (Enumeration<? extends ZipEntry> entries = image.entries(); entries.hasMoreElements();) {
					ZipEntry entry = entries.nextElement();
					String[] path = entry.getName().split("/");
					if (path.length == 3 && path[0].equals(collections[i])) {
						File file = new File(Store.folder(path[1], "", target), path[2]);
						Files.createDirectories(file.getParentFile().toPath());
						try (InputStream in = image.getInputStream(entry)) {
							Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the tape set status of the run, named after the backup: one tape of the run's type,
	 * labelled with its start, with its handle (if it has one) and the run's result (none while
	 * it runs).
	 */
	private static void writeStatus(String name, boolean save, boolean incremental, Date start, Status status, int handle) throws Exception {
		Date now = new Date();
		Label label = new Label();
		label.setDate(new SimpleDateFormat("MM-dd-yyyy").format(start));
		label.setTime(new SimpleDateFormat("HH:mm:ss").format(start));
		Result result = new Result();
		result.setDate(new SimpleDateFormat("MM-dd-yyyy").format(now));
		result.setTime(new SimpleDateFormat("HH:mm:ss").format(now));
		result.setStatus(status);
		Tape tape = new Tape();
		tape.setId(name);
		tape.setType(incremental ? TapeTypeType.INCREMENTAL : TapeTypeType.FULL);
		tape.setLabel(label);
		if (handle != 0)
			tape.setHandle(handle);
		if (status != null)
			tape.setResult(result);
		Tapeset tapeset = new Tapeset();
		tapeset.setName(name);
		tapeset.addTape(tape);
		File file = new File(statusFolder(), name + "/" + name + (save ? "_D.xml" : "_RD.xml"));
		Files.createDirectories(file.getParentFile().toPath());
		// written aside and moved in whole, as the Java side may read it while the run goes on
		File written = new File(file.getPath() + ".new");
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(written.toPath()), StandardCharsets.UTF_8)) {
			tapeset.marshal(out);
		}
		Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Calls a notification callback ("J,class,method", as a task's field 38 or
	 * TasksConstants.NOTIFICATION_CALLBACK names it) until it accepts the state.
	 */
	static void notify(String callbackName, int state, String[] info) throws Exception {
		String[] callback = callbackName.split(",");
		Method method = Class.forName(callback[1].replace('/', '.')).getMethod(callback[2], int.class, int.class,
				int.class, String[].class);
		while (((Integer) method.invoke(null, state, 0, 0, info)).intValue() != ACCEPTED)
			Thread.sleep(1000);
	}

	/** A field of an item as text ("" if it has none). */
	private static String text(StoreRecord record, int field) {
		return record == null ? "" : record.getText(field);
	}
}
