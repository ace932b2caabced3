package com.drabenix.server.workunit.documents;

/**
 * What a response document says about its content: whether it is not XML and its content type.
 * A result is sent to the client with both (see {@link ResultSetResponseDocument}).
 */
public class DocumentMetaData {

	private final Flag m_nonXML = new Flag();
	private String m_type;

	/** Whether the content is not XML; unset means XML. */
	public Flag isNonXML() {
		return m_nonXML;
	}

	/** The content type, or null when not known. */
	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		m_type = type;
	}

	/** A flag that is unset, true or false. */
	public static final class Flag {
		private Boolean m_value;

		public void set(boolean value) {
			m_value = Boolean.valueOf(value);
		}

		public boolean isSetTrue() {
			return Boolean.TRUE.equals(m_value);
		}
	}
}
