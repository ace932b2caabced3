/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): the store's table of
 * long-term locks, the level "longtermlocks" of the file "system" of the account "dm", whose items
 * the Java side reads and deletes through record queries (com.drabenix.server.lock). A record
 * query's lock operation writes one entry for each item it finds: field 2 the item's file as
 * "account,file,level", field 3 the item id, field 7 the owner's user id, fields 14 and 15 the date
 * and time it was set in the store's internal form (days since 31 December 1967, seconds since
 * midnight), which the conversions XMLODATE and XMLOTIME turn into XML date and time text. A write
 * of a locked item by anyone but the lock's owner is refused with the store's error -299.
 */
package nativestore;

import com.drabenix.server.jni.JXQueryException;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * Lock entries and the conversions of their dates and times.
 */
public final class StoreLocks {
	private static final LocalDate DAY_ZERO = LocalDate.of(1967, 12, 31);
	/** The native error code of a write of an item another user holds a long-term lock on. */
	private static final int LONGTERM_LOCKED = -299;

	private StoreLocks() {
	}

	/** The user id a client id was constructed for (the Java side passes it first). */
	public static long owner(long clientId) {
		Object client = Store.get(clientId);
		return client instanceof long[] ? ((long[]) client)[0] : 0;
	}

	/** The file of an item as a lock entry names it: "account,file,level". */
	private static String name(StoreFile file) {
		return file.getAccount() + "," + (file.getName().contains(",") ? file.getName() : file.getName() + "," + file.getName());
	}

	/** A new lock entry of the owner on an item of the file. */
	public static StoreRecord entry(StoreFile file, String item, long owner) {
		StoreFile locks = new StoreFile("dm", "system,longtermlocks");
		StoreRecord entry = new StoreRecord(locks, locks.newId());
		LocalDateTime now = LocalDateTime.now();
		String[] values = { name(file), item, String.valueOf(owner),
				String.valueOf(ChronoUnit.DAYS.between(DAY_ZERO, now.toLocalDate())),
				String.valueOf(now.toLocalTime().toSecondOfDay()) };
		int[] fields = { 2, 3, 7, 14, 15 };
		for (int i = 0; i < fields.length; i++) {
			byte[] value = values[i].getBytes(StoreStream.UTF16);
			entry.write(fields[i], value, 0, value.length, 0);
		}
		return entry;
	}

	/** Refuses a write of an item of the file that another user than the writer holds a lock on. */
	public static void checkWrite(StoreFile file, String item, long writer) throws IOException, JXQueryException {
		StoreFile locks = new StoreFile("dm", "system,longtermlocks");
		for (String id : locks.getDocumentNames()) {
			StoreRecord entry = locks.readItem(id);
			if (entry != null && entry.getText(2).equals(name(file)) && entry.getText(3).equals(item)
					&& !entry.getText(7).equals(String.valueOf(writer)))
				throw new JXQueryException(LONGTERM_LOCKED, "the document is locked for a long term");
		}
	}

	/** A field's value as the conversion the intrinsic names gives it (unchanged for none). */
	public static String convert(String intrinsic, String value) {
		if ("XMLODATE".equals(intrinsic))
			return DAY_ZERO.plusDays(Long.parseLong(value)).toString();
		if ("XMLOTIME".equals(intrinsic))
			return LocalTime.ofSecondOfDay(Long.parseLong(value)).toString();
		return value;
	}
}
