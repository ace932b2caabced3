package com.drabenix.error;

import java.io.IOException;

/**
 * Carries a {@link TLException} through stream methods that may only throw IOException; callers
 * unwrap it with {@code new TLException(e)}, which keeps the carried error's code.
 */
public class TLIOException extends IOException {

	private static final long serialVersionUID = 1209632811L;

	public TLIOException(TLException exception) {
		super(exception);
	}

	@Override
	public String getMessage() {
		return getTLException().getMessage();
	}

	public TLException getTLException() {
		return (TLException) getCause();
	}
}
