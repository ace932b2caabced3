package com.drabenix.xquery.tlx.streaming;

/**
 * Implemented by all NativeStreams that 'wrap' or 'decorate' another NativeStream
 */
public interface StreamWrapper extends NativeStream {

	/**
	 * Attach a sub stream to this StreamWrapper.
	 *
	 * @param subStream - the sub stream to be decorated
	 * @return this StreamWrapper object decorating the sub stream
	 */
	public NativeStream decorate(NativeStream subStream);
}
