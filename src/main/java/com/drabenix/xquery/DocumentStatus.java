package com.drabenix.xquery;

/**
 * Answer of Queriable.documentExists.
 */
public enum DocumentStatus {
	AVAILABLE(true),
	/** The document exists but is locked or otherwise not readable now. */
	UNAVAILABLE(false),
	DOES_NOT_EXIST(false);

	private final boolean m_available;

	DocumentStatus(boolean available) {
		m_available = available;
	}

	public boolean isDocAvailable() {
		return m_available;
	}
}
