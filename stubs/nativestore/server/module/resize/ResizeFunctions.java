/*
 * Stand-in for the native side (library tljs) of com.drabenix.server.module.resize.ResizeFunctions,
 * the store's resizer, which grows and shrinks the store's files as their items need: a
 * server-wide switch for resizing continuously, per-file switches, and the scheduler that runs the
 * pending resize tasks. The stand-in keeps the server-wide switch; its files are folders of
 * documents with no size of their own, so there is never a resize task to run.
 */
package nativestore.server.module.resize;

import nativestore.Store;
import nativestore.StoreFile;

/**
 * The tljs natives of ResizeFunctions.
 */
public final class ResizeFunctions {
	private static volatile boolean s_continuous;

	private ResizeFunctions() {
	}

	/** Turns resizing continuously on or off; returns whether it is on. */
	public static boolean enableResizerSystem(com.drabenix.server.module.resize.ResizeFunctions self, boolean flag,
			long clientId) {
		s_continuous = flag;
		return s_continuous;
	}

	public static boolean listResizerStatusSystem(com.drabenix.server.module.resize.ResizeFunctions self) {
		return s_continuous;
	}

	/** Turns resizing of a file on or off: done when the handle names a file. */
	public static boolean enableResizer(com.drabenix.server.module.resize.ResizeFunctions self, boolean flag,
			long file, long clientId) {
		return Store.get(file) instanceof StoreFile;
	}

	public static boolean enableResizerAllowInitial(com.drabenix.server.module.resize.ResizeFunctions self,
			boolean flag, boolean allowInitial, long file, long clientId) {
		return Store.get(file) instanceof StoreFile;
	}

	/** The scheduler has no resize task to run. */
	public static void enableResizerScheduler(com.drabenix.server.module.resize.ResizeFunctions self, boolean flag) {
	}

	/** No resize task is ever pending. */
	public static void activateResizerPendingTasks(com.drabenix.server.module.resize.ResizeFunctions self,
			long clientId) {
	}
}
