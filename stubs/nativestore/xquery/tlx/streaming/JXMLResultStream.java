/*
 * Stand-in for the native side (library tljs) of com.drabenix.xquery.tlx.streaming.JXMLResultStream:
 * the result of an XML-layer query, streamed as windows of the current document's nodes.
 */
package nativestore.xquery.tlx.streaming;

import nativestore.Store;
import nativestore.StoreDocument.StoreNode;
import nativestore.StoreQuery;
import nativestore.StoreStream;

/**
 * The tljs natives of JXMLResultStream. The handle is the query's.
 */
public final class JXMLResultStream {
	private JXMLResultStream() {
	}

	public static void initialize(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle, int depth,
			int[] depthTable) {
		Store.<StoreQuery> get(handle).setDepthTable(depthTable);
	}

	public static long createToken(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle, int include) {
		return Store.add(new StoreStream(new int[] { include }));
	}

	public static long createStepToken(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle,
			int include) {
		return Store.add(new StoreStream(new int[] { include }));
	}

	public static long createMultiToken(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle,
			int[] includes) {
		return Store.add(new StoreStream(includes));
	}

	public static void releaseToken(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle, long token) {
		Store.remove(token);
	}

	public static void delete(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle) {
		Store.remove(handle);
	}

	/** The nodes of the token's fields from the index on: the contexts. */
	public static int streamContext(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle, long token,
			int step, byte[] index, char[] array, int offset, int length, char[] profile) {
		final StoreStream stream = Store.get(token);
		return stream.write(Store.<StoreQuery> get(handle), index, new StoreStream.Scope() {
			public boolean takes(StoreNode node) {
				return stream.includes(node);
			}

			public boolean ends(StoreNode node) {
				return false;
			}
		}, array, offset, length, profile);
	}

	/** All nodes from the index on that lie below the context depth. */
	public static int streamAll(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle, long token,
			byte[] index, final int depth, char[] array, int offset, int length, char[] profile) {
		return Store.<StoreStream> get(token).write(Store.<StoreQuery> get(handle), index, new StoreStream.Scope() {
			public boolean takes(StoreNode node) {
				return true;
			}

			public boolean ends(StoreNode node) {
				return node.m_depth <= depth;
			}
		}, array, offset, length, profile);
	}

	/** All nodes of the document from the index on. */
	public static int streamComplete(com.drabenix.xquery.tlx.streaming.JXMLResultStream self, long handle, long token,
			byte[] index, char[] array, int offset, int length, char[] profile) {
		return Store.<StoreStream> get(token).write(Store.<StoreQuery> get(handle), index, ALL, array, offset, length,
				profile);
	}

	private static final StoreStream.Scope ALL = new StoreStream.Scope() {
		public boolean takes(StoreNode node) {
			return true;
		}

		public boolean ends(StoreNode node) {
			return false;
		}
	};
}
