/*
 * Checks a document's event stream against the global element declarations of a validation
 * document, with DTD-style rules. begin looks up each element's declaration, adds its name id to
 * the parent's child list, checks its attributes and pushes it. characters checks text against the
 * innermost open element's content type. end pops the element and matches its collected children
 * against its particle model. The element and child stacks grow and shrink together, one entry per
 * open element.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.AttributeModel;
import com.drabenix.validation.model.ParticleModel;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates a document against the element, attribute and particle model of a compiled document, with a
 * DTD's rules: every element is declared; its attributes are declared, the required ones present and
 * fixed or enumerated values kept; EMPTY elements have no content, element-only content has no text, and
 * the child elements fit the content model.
 */
class ModelValidator extends DocumentValidator {

	private static final String XMLNS = "xmlns";

	private final Map m_elements;
	private final List<Element> m_elementStack = new ArrayList<Element>();
	private final List<StringBuilder> m_childStack = new ArrayList<StringBuilder>();

	ModelValidator(ValidationDocument document) {
		m_elements = document.getAllComponents(SchemaComponent.ELEMENT);
	}

	protected void begin(String namespaceURI, String localName, String qualifiedName, Attributes attributes,
			List<String> namespaces) throws TLException {
		// The element is looked up first by its qualified name without a namespace, as a DTD names
		// it, then by namespace and local name; for example, h:p in namespace U is tried as (null,
		// "h:p"), then as (U, "p").
		Element element = (Element) m_elements.get(new QName(null, qualifiedName));
		if (element == null && namespaceURI.length() > 0)
			element = (Element) m_elements.get(new QName(namespaceURI, localName));
		if (element == null)
			throw ValidationConstraint.unknownElement(qualifiedName);
		// Each open element's builder collects its children's unique name ids, each followed by a
		// space; the root has no parent, so its id is not recorded.
		if (!m_childStack.isEmpty())
			m_childStack.get(m_childStack.size() - 1).append(element.getName().getUniqueId()).append(' ');
		checkAttributes(element, qualifiedName, attributes);
		m_elementStack.add(element);
		m_childStack.add(new StringBuilder());
	}

	private static void checkAttributes(Element element, String elementName, Attributes attributes)
			throws TLException {
		AttributeModel model = element.getAttributeModel();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			// Namespace declarations such as xmlns or xmlns:h are skipped, not matched against the
			// attribute model.
			if (name.equals(XMLNS) || name.startsWith(XMLNS + ':'))
				continue;
			Attribute attribute = model == null ? null : model.get(new QName(null, name));
			if (attribute == null)
				throw ValidationConstraint.unknownAttribute(elementName, name);
			String value = attributes.getValue(i);
			// Enumerated values are compared after trimming, fixed values exactly: " a " passes
			// the enumeration {a} but fails the fixed value "a".
			if (attribute.getEnumeration() != null && !attribute.getEnumeration().contains(value.trim())
					|| attribute.getFixedValue() != null && !attribute.getFixedValue().equals(value))
				throw ValidationConstraint.invalidAttributeValue(elementName, name, value);
		}
		// Required attributes are found by their local name only.
		if (model != null)
			for (Attribute attribute : model.getAttributes())
				if (attribute.isRequired() && attributes.getIndex(attribute.getName().getLocalName().toString()) < 0)
					throw ValidationConstraint.missingAttribute(elementName, attribute.getName().toString());
	}

	protected void characters(CharSequence text) throws TLException {
		// Text outside every element is not checked.
		if (m_elementStack.isEmpty())
			return;
		Element element = m_elementStack.get(m_elementStack.size() - 1);
		int content = element.getContentType();
		// EMPTY content refuses any text, even whitespace; element-only content allows only
		// whitespace.
		if (content == ComplexSchemaComponent.CONTENT_EMPTY && text.length() > 0
				|| content == ComplexSchemaComponent.CONTENT_ELEMENT && !isWhitespace(text))
			throw ValidationConstraint.textNotAllowed(element.getName().toString());
	}

	private static boolean isWhitespace(CharSequence text) {
		for (int i = 0; i < text.length(); i++)
			if (!Character.isWhitespace(text.charAt(i)))
				return false;
		return true;
	}

	protected void end(String namespaceURI, String localName, String qualifiedName) throws TLException {
		Element element = m_elementStack.remove(m_elementStack.size() - 1);
		StringBuilder children = m_childStack.remove(m_childStack.size() - 1);
		int content = element.getContentType();
		// ANY content skips the child check; without a particle model, no child elements are
		// allowed.
		if (content == ComplexSchemaComponent.CONTENT_ANY)
			return;
		ParticleModel model = element.getParticleModel();
		if (model == null ? children.length() > 0 : !model.accepts(children))
			throw ValidationConstraint.invalidContent(qualifiedName);
	}

	protected void finish() {
	}
}
