/*
 * Turns the validator's element and text callbacks into SAX events for a JAXP ValidatorHandler
 * made from the compiled schema. startDocument is sent lazily with the first element. The prefix
 * mappings each element declares are started before it and ended after its end tag, using a stack
 * of per-element prefix lists. Any SAXException becomes an invalidDocument constraint, and calls
 * must be nested, each end matching the latest open begin.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.validation.DocumentValidator;
import com.drabenix.validation.exception.ValidationConstraint;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates a document against an XML Schema by passing its events to a Xerces validator handler, whose
 * default error handling throws at the first error.
 */
final class SchemaValidator extends DocumentValidator {

	private final ValidatorHandler m_handler;
	/**
	 * One list of declared prefixes per open element.
	 */
	private final List<List<String>> m_scopes = new ArrayList<List<String>>();
	/**
	 * Lets finish() send endDocument only if startDocument was sent.
	 */
	private boolean m_started;

	SchemaValidator(Schema schema) {
		m_handler = schema.newValidatorHandler();
	}

	protected void begin(String namespaceURI, String localName, String qualifiedName, Attributes attributes,
			List<String> namespaces) throws TLException {
		try {
			if (!m_started) {
				m_started = true;
				m_handler.startDocument();
			}
			List<String> prefixes = new ArrayList<String>();
			// namespaces is flat pairs of prefix and URI: ["", "urn:a", "x", "urn:b"] starts two
			// mappings.
			for (int i = 0; i < namespaces.size(); i += 2) {
				prefixes.add(namespaces.get(i));
				m_handler.startPrefixMapping(namespaces.get(i), namespaces.get(i + 1));
			}
			// Pushed even when empty, so end() pops the level of the matching element.
			m_scopes.add(prefixes);
			m_handler.startElement(namespaceURI, localName, qualifiedName, attributes);
		} catch (SAXException e) {
			throw ValidationConstraint.invalidDocument(e.getMessage());
		}
	}

	protected void characters(CharSequence text) throws TLException {
		char[] characters = text.toString().toCharArray();
		try {
			m_handler.characters(characters, 0, characters.length);
		} catch (SAXException e) {
			throw ValidationConstraint.invalidDocument(e.getMessage());
		}
	}

	protected void end(String namespaceURI, String localName, String qualifiedName) throws TLException {
		try {
			m_handler.endElement(namespaceURI, localName, qualifiedName);
			// Prefixes are ended after endElement, in the order they were started.
			for (String prefix : m_scopes.remove(m_scopes.size() - 1))
				m_handler.endPrefixMapping(prefix);
		} catch (SAXException e) {
			throw ValidationConstraint.invalidDocument(e.getMessage());
		}
	}

	protected void finish() throws TLException {
		try {
			if (m_started)
				m_handler.endDocument();
		} catch (SAXException e) {
			throw ValidationConstraint.invalidDocument(e.getMessage());
		}
	}
}
