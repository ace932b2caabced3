/*
 * Static table from error code to English message text; each factory builds an exception with a
 * code and positional arguments that fill {0}, {1} and {2}. The locale and user-facing queries
 * read the same table and fall back for codes not in it.
 */
package com.drabenix.validation.exception;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.TLException;

import java.util.HashMap;
import java.util.Map;

/**
 * A broken validation constraint: a document (or a change to a collection) that its XML Schema or DTD does
 * not allow, or a validating document that cannot be read. Each factory returns the exception to throw.
 */
public class ValidationConstraint extends TLException {

	private static final long serialVersionUID = 1780433562L;

	/**
	 * Filled once by the static block and shared by every instance.
	 */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

	static {
		// Arguments follow the factory parameter order: {0} the element, {1} the attribute, {2}
		// the value.
		add("validation-constraint-00000", "The element [{0}] is not declared.");
		add("validation-constraint-00001", "The attribute [{1}] is not declared for the element [{0}].");
		add("validation-constraint-00002", "The required attribute [{1}] of the element [{0}] is missing.");
		add("validation-constraint-00003", "The value [{2}] is not allowed for the attribute [{1}] of the element [{0}].");
		add("validation-constraint-00004", "The content of the element [{0}] does not match its declaration.");
		add("validation-constraint-00005", "Text is not allowed in the element [{0}].");
		// {0} is the whole message the schema validator reported.
		add("validation-constraint-00006", "The document is not valid: {0}");
		// {0} is the URI, {1} the reason it could not be read.
		add("validation-constraint-00007", "The validating document [{0}] cannot be read: {1}");
	}

	private static void add(String code, String text) {
		LocaleMessages messages = new LocaleMessages(code, true, true);
		// Only an "en_us" text is registered for each code.
		messages.addMessage("en_us", text);
		m_codeMap.put(code, messages);
	}

	private static ValidationConstraint create(String code, Object... arguments) {
		// The message is null; the text comes from the table by code and the arguments fill its
		// placeholders.
		ValidationConstraint exception = new ValidationConstraint(code, null);
		exception.setArguments(arguments);
		return exception;
	}

	public static ValidationConstraint unknownElement(String element) {
		return create("validation-constraint-00000", element);
	}

	public static ValidationConstraint unknownAttribute(String element, String attribute) {
		return create("validation-constraint-00001", element, attribute);
	}

	public static ValidationConstraint missingAttribute(String element, String attribute) {
		return create("validation-constraint-00002", element, attribute);
	}

	public static ValidationConstraint invalidAttributeValue(String element, String attribute, String value) {
		return create("validation-constraint-00003", element, attribute, value);
	}

	public static ValidationConstraint invalidContent(String element) {
		return create("validation-constraint-00004", element);
	}

	public static ValidationConstraint textNotAllowed(String element) {
		return create("validation-constraint-00005", element);
	}

	/** A rule the schema validator reports, with its message. */
	public static ValidationConstraint invalidDocument(String message) {
		return create("validation-constraint-00006", message);
	}

	public static ValidationConstraint unreadable(String uri, String message) {
		return create("validation-constraint-00007", uri, message);
	}

	public ValidationConstraint(String errorCode, String message) {
		super(errorCode, message);
	}

	public String getUnformatedMessage(String locale) {
		LocaleMessages messages = m_codeMap.get(m_errorCode);
		// Null for a code not in the table.
		return messages == null ? null : messages.getMessage(locale);
	}

	public boolean isInternationalizable() {
		LocaleMessages messages = m_codeMap.get(m_errorCode);
		// A code not in the table counts as internationalizable.
		return messages == null || messages.isInternationalizable();
	}

	public boolean isUserFacing() {
		LocaleMessages messages = m_codeMap.get(m_errorCode);
		// The inherited switch is checked first; a code not in the table otherwise counts as
		// user-facing.
		return !userFacingHasBeenDisabled() && (messages == null || messages.isUserFacing());
	}
}
