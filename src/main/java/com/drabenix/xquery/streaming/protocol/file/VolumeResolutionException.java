package com.drabenix.xquery.streaming.protocol.file;

/**
 * A volume named in a file URI (by its serial number) is not mounted or not known.
 */
public class VolumeResolutionException extends Exception {
	private static final long serialVersionUID = 1L;

	public VolumeResolutionException(String message) {
		super(message);
	}
}
