/*
 * Stand-in for the native side (library tljs) of
 * com.drabenix.server.module.diagnostic.DiagnosticFunctions: the store's memory statistics. The
 * store's one fixed-size allocator is its table of handles (blocks of 8 bytes): the blocks it
 * issued and those released since. Its memory management counts the handles held and issued, and
 * the bytes of the heap the store lives in, in use and committed. Its monitor debugger (the
 * engine's own debugging listener on a port, behind a password) is not rebuilt: the stand-in only
 * answers its switch.
 */
package nativestore.server.module.diagnostic;

import nativestore.Store;

/**
 * The tljs natives of DiagnosticFunctions. Numbers go into the buffer as the Java side reads them:
 * a short in one character, an int in two, in the platform's byte order.
 */
public final class DiagnosticFunctions {
	private static final boolean LITTLE_ENDIAN = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN;
	private static final int HANDLE_SIZE = 8;

	private DiagnosticFunctions() {
	}

	/**
	 * Stands in for the engine's switch of its monitor debugger, which turns it on (listening on the
	 * port, behind the password) or off. No listener is opened (the Java side schedules the disable
	 * after the timeout); returns true, the debugger being in the state asked for.
	 */
	public static boolean enableMonitorDebugger(
			com.drabenix.server.module.diagnostic.DiagnosticFunctions self, boolean enable, int port, String password,
			int timeout) {
		return true;
	}

	/** One allocator: user size, instances, total blocks, free blocks; returns the characters written. */
	public static int fixedSizeMemStatistics(com.drabenix.server.module.diagnostic.DiagnosticFunctions self,
			char[] buffer) {
		long[] handles = Store.handles();
		buffer[0] = HANDLE_SIZE;
		buffer[1] = 1;
		putInt(buffer, 2, (int) handles[0]);
		putInt(buffer, 4, (int) (handles[0] - handles[1]));
		return 6;
	}

	/** Allocated blocks and bytes, committed blocks and bytes; returns the characters written. */
	public static int memMgmtStatistics(com.drabenix.server.module.diagnostic.DiagnosticFunctions self, boolean all,
			char[] buffer) {
		long[] handles = Store.handles();
		Runtime heap = Runtime.getRuntime();
		putInt(buffer, 0, (int) handles[1]);
		putInt(buffer, 2, (int) Math.min(Integer.MAX_VALUE, heap.totalMemory() - heap.freeMemory()));
		putInt(buffer, 4, (int) handles[0]);
		putInt(buffer, 6, (int) Math.min(Integer.MAX_VALUE, heap.totalMemory()));
		return 8;
	}

	private static void putInt(char[] buffer, int at, int value) {
		buffer[at + (LITTLE_ENDIAN ? 0 : 1)] = (char) value;
		buffer[at + (LITTLE_ENDIAN ? 1 : 0)] = (char) (value >>> 16);
	}
}
