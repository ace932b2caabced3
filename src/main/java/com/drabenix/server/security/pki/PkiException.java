/*
 * Defines the PKI error cases, each registered when the class loads as a code with an English
 * message template in one shared static map. The factory methods build an exception carrying only
 * the code and stash their arguments. The message text is later found through getUnformatedMessage
 * by the code, and getArguments supplies values for placeholders such as {0}.
 */
package com.drabenix.server.security.pki;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.ServerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Error of the public key infrastructure: key and certificate names, formats and algorithms. Each
 * case has its own code and is made by its factory method.
 */
public class PkiException extends ServerException {

	private static final long serialVersionUID = 732915604L;

	/** The messages by error code. */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

	/**
	 * The map is declared above these constants on purpose: static initializers run in textual
	 * order, so moving it below them would make add throw NullPointerException.
	 */
	private static final String NULL_NAME = add("server-pki-00000", "The key name must not be null.");
	private static final String EMPTY_NAME = add("server-pki-00001", "The key name must not be empty.");
	private static final String KEY_FORMAT_NOT_FOUND = add("server-pki-00002",
		"No key of format [{0}] with algorithm [{1}] was found.");
	private static final String PUBLIC_KEY_NOT_FOUND = add("server-pki-00003",
		"Neither a public key nor a certificate was found.");
	private static final String NO_SUCH_PUBLIC_KEY_ALGORITHM = add("server-pki-00004",
		"The algorithm of the public key is not available.");
	private static final String INVALID_PUBLIC_KEY_SPEC = add("server-pki-00005",
		"The public key specification is invalid.");
	private static final String PUBLIC_KEY_CREATE_CERTIFICATE = add("server-pki-00006",
		"The certificate of the public key could not be created.");
	private static final String KEY_GENERATION_NOT_FOUND = add("server-pki-00007",
		"No key generator was found for the algorithm [{0}].");
	private static final String ALGORITHM_NOT_SUPPORTED = add("server-pki-00008",
		"The algorithm [{0}] is not supported.");

	/** The arguments of the message. */
	private Object[] m_arguments;

	public PkiException(String errorCode, String message) {
		super(errorCode, message);
	}

	/**
	 * Registers the template under the code and returns the code, so each constant holds its own
	 * code; adding a code twice replaces its earlier messages.
	 */
	private static String add(String code, String text) {
		LocaleMessages messages = new LocaleMessages(code, true, true);
		messages.addMessage("en_us", text);
		m_codeMap.put(code, messages);
		return code;
	}

	/**
	 * The message is passed as null because the text comes from the map by code; a factory with no
	 * arguments stores an empty array, not null.
	 */
	private static PkiException create(String code, Object... arguments) {
		PkiException exception = new PkiException(code, null);
		exception.m_arguments = arguments;
		return exception;
	}

	public static PkiException nullName() {
		return create(NULL_NAME);
	}

	public static PkiException emptyName() {
		return create(EMPTY_NAME);
	}

	/**
	 * For example, keyFormatNotFound("PEM", "RSA") gets the code server-pki-00002 and the
	 * arguments PEM and RSA for the {0} and {1} of its template.
	 */
	public static PkiException keyFormatNotFound(String format, String algorithm) {
		return create(KEY_FORMAT_NOT_FOUND, format, algorithm);
	}

	public static PkiException publicKeyNotFound() {
		return create(PUBLIC_KEY_NOT_FOUND);
	}

	public static PkiException noSuchPublicKeyAlgorithm() {
		return create(NO_SUCH_PUBLIC_KEY_ALGORITHM);
	}

	public static PkiException invalidPublicKeySpec() {
		return create(INVALID_PUBLIC_KEY_SPEC);
	}

	public static PkiException publicKeyCreateCertificate() {
		return create(PUBLIC_KEY_CREATE_CERTIFICATE);
	}

	public static PkiException keyGenerationNotFound(String algorithm) {
		return create(KEY_GENERATION_NOT_FOUND, algorithm);
	}

	public static PkiException algorithmNotSupported(String algorithm) {
		return create(ALGORITHM_NOT_SUPPORTED, algorithm);
	}

	@Override
	public Object[] getArguments() {
		return m_arguments;
	}

	@Override
	public String getUnformatedMessage(String language) {
		// A code not registered here, such as one given to the public constructor, yields null.
		LocaleMessages messages = m_codeMap.get(m_errorCode);
		return messages == null ? null : messages.getMessage(language);
	}
}
