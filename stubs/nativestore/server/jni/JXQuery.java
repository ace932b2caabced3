/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.jni.JXQuery, the record
 * layer's query object: runs an operation on the items of a file that its item-id condition names,
 * and reads and writes the fields of the current item at byte offsets; a data-model-3 write hands
 * it the document as node events, which the item keeps.
 */
package nativestore.server.jni;

import com.drabenix.server.jni.JXQueryException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nativestore.Store;
import nativestore.StoreIndexBuild;
import nativestore.StoreLocks;
import nativestore.StoreRecordQuery;
import nativestore.StoreStream;

/**
 * The tljs natives of the record layer's JXQuery. The handle is a StoreRecordQuery's.
 */
public final class JXQuery {
	private JXQuery() {
	}

	/** The native error code of a call on a cancelled query. */
	private static final int CANCELLED = -380;

	/** The query of the handle; its first field read or write after a cancel fails. */
	private static StoreRecordQuery uncancelled(long handle) throws JXQueryException {
		StoreRecordQuery query = Store.get(handle);
		if (query.takeCancellation())
			throw new JXQueryException(CANCELLED, "the query was cancelled");
		return query;
	}

	/** Cancels the query (its request is aborted): its next field read or write fails. */
	public static void cancel(com.drabenix.server.jni.JXQuery self, long handle) {
		Store.<StoreRecordQuery> get(handle).cancel();
	}

	/** A query on the file (or other store object) of the handle. */
	public static long useObject(com.drabenix.server.jni.JXQuery self, int dataModelVersion, long handle,
			int lockLevel) {
		return Store.add(new StoreRecordQuery(Store.get(handle)));
	}

	/** Ends the query: the items it wrote outside a transaction are kept. */
	public static void deleteNativeObject(com.drabenix.server.jni.JXQuery self, long handle) {
		try {
			Store.<StoreRecordQuery> get(handle).end();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			Store.remove(handle);
		}
	}

	public static void abandon(com.drabenix.server.jni.JXQuery self, long handle) {
		Store.<StoreRecordQuery> get(handle).abandon();
	}

	public static long setFile(com.drabenix.server.jni.JXQuery self, long query, long handle, long clientId,
			int fileUpdatable, int timeout, long ownerId) throws JXQueryException {
		try {
			Store.<StoreRecordQuery> get(query).setFile(Store.get(handle));
		} catch (IOException e) {
			throw new JXQueryException(0, e.toString());
		}
		return 0;
	}

	/**
	 * Item locks are not kept (every query sees the items as they are); the client id owns the
	 * long-term locks the query sets and is the user its writes are made for.
	 */
	public static void setLockOption(com.drabenix.server.jni.JXQuery self, long handle, int lockOption, int timeout,
			long clientId) {
		Store.<StoreRecordQuery> get(handle).setLockOwner(clientId);
	}

	public static void setOwner(com.drabenix.server.jni.JXQuery self, long handle, long clientId) {
	}

	/** The store keeps no index, so there is nothing to apply the data to. */
	public static void setApplyDataToGlobalIndex(com.drabenix.server.jni.JXQuery self, long handle) {
	}

	/** Whether an index the query creates is built at once, else after, by the store (StoreIndexBuild). */
	public static void setCreateIndexOpt(com.drabenix.server.jni.JXQuery self, long handle, boolean isEnabled) {
		StoreIndexBuild.setOption(Store.get(handle), isEnabled);
	}

	/** The operand is the lower bound; the value names a conversion. */
	public static void addCondition(com.drabenix.server.jni.JXQuery self, long handle, int operator, int[] field,
			String conversion, int dataType, int dataSize, String value, String secondValue) {
		Store.<StoreRecordQuery> get(handle).addCondition(operator, field, value);
	}

	public static int addSelection1(com.drabenix.server.jni.JXQuery self, long handle, int[] field, String name,
			int dataType) {
		return Store.<StoreRecordQuery> get(handle).addSelection(field);
	}

	public static int addSelection2(com.drabenix.server.jni.JXQuery self, long handle, int[] field, int format,
			int listId, String dynamicListId, int dataType) {
		return Store.<StoreRecordQuery> get(handle).addSelection(field);
	}

	public static void prepare1(com.drabenix.server.jni.JXQuery self, long handle, int operation, int reduction,
			int sampleSize) {
		Store.<StoreRecordQuery> get(handle).prepare(operation);
	}

	public static void execute(com.drabenix.server.jni.JXQuery self, long handle) throws JXQueryException {
		try {
			Store.<StoreRecordQuery> get(handle).execute();
		} catch (IOException e) {
			throw new JXQueryException(0, e.toString());
		}
	}

	public static boolean next(com.drabenix.server.jni.JXQuery self, long handle) throws JXQueryException {
		try {
			return Store.<StoreRecordQuery> get(handle).next();
		} catch (IOException e) {
			throw new JXQueryException(0, e.toString());
		}
	}

	/**
	 * Begins a write (data model 3) of the named item: inserted, overwritten or updated as the
	 * operation says; returns the selection its fields are written through.
	 */
	public static int beginWrite(com.drabenix.server.jni.JXQuery self, long handle, String name, int operation,
			int lockType, int timeout, long clientId) throws JXQueryException {
		try {
			return uncancelled(handle).beginWrite(name, operation, clientId);
		} catch (IOException e) {
			throw new JXQueryException(0, e.toString());
		}
	}

	/** Takes the node events of the current item, in chars as the Java side's buffer holds them. */
	public static void processStreamEvents(com.drabenix.server.jni.JXQuery self, long handle, char[] buffer, int count,
			int[] fields, boolean complete) throws JXQueryException {
		ByteBuffer events = ByteBuffer.allocate(2 * count).order(ByteOrder.nativeOrder());
		events.asCharBuffer().put(buffer, 0, count);
		uncancelled(handle).appendEvents(events.array());
	}

	/** Writes to a field at a byte offset (-1 appends, 0 and -2 replace its value). */
	public static int setFieldDataAtOffset(com.drabenix.server.jni.JXQuery self, long handle, int selection,
			byte[] data, int offset, int length, int position) throws JXQueryException {
		uncancelled(handle).write(selection, 0, data, offset, length, position);
		return length;
	}

	public static int setDynamicFieldDataAtOffset(com.drabenix.server.jni.JXQuery self, long handle, int selection,
			byte[] data, int offset, int length, int position, int field, int constraintSet) throws JXQueryException {
		uncancelled(handle).write(selection, field, data, offset, length, position);
		return length;
	}

	/** Reads a field from a byte offset; returns the bytes read, 0 at its end. */
	public static int getFieldDataFromOffset(com.drabenix.server.jni.JXQuery self, long handle, int selection,
			byte[] data, int offset, int position, int length) throws JXQueryException {
		return uncancelled(handle).read(selection, 0, data, offset, position, length);
	}

	public static int getDynamicFieldDataFromOffset(com.drabenix.server.jni.JXQuery self, long handle, int selection,
			byte[] data, int offset, int position, int length, int field) throws JXQueryException {
		return uncancelled(handle).read(selection, field, data, offset, position, length);
	}

	/** Reads a field from a byte offset as the conversion the intrinsic names gives it. */
	public static int getDynamicFieldDataFromOffsetIntrinsic(com.drabenix.server.jni.JXQuery self, long handle,
			int selection, byte[] data, int offset, int position, int length, int field, String intrinsic) throws JXQueryException {
		StoreRecordQuery query = uncancelled(handle);
		byte[] value = StoreLocks.convert(intrinsic, query.text(selection, field)).getBytes(StoreStream.UTF16);
		return StoreRecordQuery.read(value, data, offset, position, length);
	}
}
