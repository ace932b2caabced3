package com.drabenix.util;

import java.io.File;

/**
 * General constants.
 */
public final class Constants {

	/** Whether the server runs on a Unix-like system ('/' as file separator). */
	public static final boolean IS_UNIX = File.separatorChar == '/';

	private Constants() {
	}
}
