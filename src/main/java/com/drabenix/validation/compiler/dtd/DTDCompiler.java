/*
 * Xerces parses a small in-memory document whose DOCTYPE names a fixed system id, and the entity
 * resolver swaps that id for the caller's stream or the base URI, so the DTD is read as that
 * document's external subset. While parsing, Declarations keeps each element's content model as
 * text and each element's attribute declarations, and records recoverable errors on the result.
 * After the parse, build() turns every model string into particles with a small recursive-descent
 * reader over a shared cursor (m_model, m_position). It then links each atomic particle to its
 * element, so build() must run only after the parse has finished.
 */
package com.drabenix.validation.compiler.dtd;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.CompiledDocument;
import com.drabenix.validation.ComplexSchemaComponent;
import com.drabenix.validation.Element;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.AttributeModel;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles a DTD into a validation document of elements with their attributes and content models. Xerces
 * reads the DTD (and the external entities it references, read through the context) as the external subset
 * of an empty document and reports its declarations; the content models are then turned into particles.
 * Documents are validated against the result by the model validator of the validation package.
 */
public class DTDCompiler {

	/**
	 * The placeholder system id named in the DOCTYPE of the document parsed in compile(); the
	 * resolver recognises it by equality, so it must match that string exactly.
	 */
	private static final String DTD_ID = "urn:x-validation:dtd";
	/**
	 * SAX property for the DeclHandler; without it elementDecl and attributeDecl are never called
	 * and the result has no components.
	 */
	private static final String DECLARATION_HANDLER = "http://xml.org/sax/properties/declaration-handler";

	private final BaseURIParserContextWrapper m_context;
	/**
	 * Optional; when null the resolver reads the DTD from the context's base URI instead.
	 */
	private InputStream m_stream;

	public DTDCompiler(BaseURIParserContextWrapper context) {
		m_context = context;
	}

	/** A compiler for the DTD in the stream, which the caller closes. */
	public DTDCompiler(InputStream in, BaseURIParserContextWrapper context) {
		m_context = context;
		m_stream = in;
	}

	public void setStream(InputStream in) {
		m_stream = in;
	}

	/**
	 * Compiles the DTD of the stream, or without a stream the one at the context's base URI.
	 * @throws TLException if the DTD cannot be read; a {@link WellFormedException} if it is not well-formed
	 */
	public ValidationDocument compile() throws TLException {
		// Held in a final local so the anonymous resolver can use it; it may be null, hence
		// String.valueOf in the error messages below.
		final String base = m_context.getBaseURI();
		final Declarations declarations = new Declarations();
		try {
			XMLReader reader = new SAXParserFactoryImpl().newSAXParser().getXMLReader();
			reader.setProperty(DECLARATION_HANDLER, declarations);
			// Recoverable errors go to Declarations.error and are recorded; fatal errors use
			// DefaultHandler's behaviour of throwing, which ends up in the SAXParseException
			// branch.
			reader.setErrorHandler(declarations);
			reader.setEntityResolver(new DefaultHandler() {
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
					try {
						boolean dtd = DTD_ID.equals(systemId);
						// The placeholder id reads the stream if one was set, else the base URI;
						// any other id (an external entity the DTD references) is read through the
						// context by its own system id.
						InputSource source = new InputSource(dtd && m_stream != null ? m_stream : m_context.read(dtd ? base : systemId));
						// Giving the source a system id lets relative references inside the DTD
						// resolve against it and puts it in error messages.
						source.setSystemId(dtd ? base : systemId);
						return source;
					} catch (TLException e) {
						throw new SAXException(e);
					}
				}
			});
			reader.parse(new InputSource(new StringReader("<!DOCTYPE dtd SYSTEM '" + DTD_ID + "'><dtd/>")));
		} catch (SAXParseException e) {
			// Message form is "systemId:line: message".
			throw new WellFormedException(e.getSystemId() + ':' + e.getLineNumber() + ": " + e.getMessage(), e);
		} catch (SAXException e) {
			// A TLException the resolver wrapped in a SAXException is unwrapped and rethrown
			// unchanged.
			if (e.getException() instanceof TLException)
				throw (TLException) e.getException();
			throw ValidationConstraint.unreadable(String.valueOf(base), e.getMessage());
		} catch (IOException | ParserConfigurationException e) {
			throw ValidationConstraint.unreadable(String.valueOf(base), e.getMessage());
		}
		return declarations.build();
	}

	/** Collects the declarations, then builds the components. */
	private static final class Declarations extends DefaultHandler implements DeclHandler {

		private final CompiledDocument m_document = new CompiledDocument();
		/**
		 * Element name to raw model text, in declaration order so elements are built in that
		 * order.
		 */
		private final Map<String, String> m_models = new LinkedHashMap<String, String>();
		/**
		 * Per element, its attribute declarations in order as {name, type, mode, value}; those for
		 * elements without an element declaration are never built.
		 */
		private final Map<String, List<String[]>> m_attributes = new LinkedHashMap<String, List<String[]>>();
		/**
		 * Every atomic particle made, so build() can attach its element once all elements exist,
		 * which is what lets a model refer to an element declared later.
		 */
		private final List<AtomicParticle> m_particles = new ArrayList<AtomicParticle>();
		/**
		 * Cursor shared by particle() and occurrence() while one element-content model is read.
		 */
		private String m_model;
		private int m_position;

		public void elementDecl(String name, String model) {
			// A repeated declaration of the same element is ignored, keeping the first.
			if (!m_models.containsKey(name))
				m_models.put(name, model);
		}

		public void attributeDecl(String element, String name, String type, String mode, String value) {
			List<String[]> attributes = m_attributes.get(element);
			if (attributes == null)
				m_attributes.put(element, attributes = new ArrayList<String[]>());
			attributes.add(new String[] { name, type, mode, value });
		}

		/**
		 * Entity declarations are not needed for the components; these empty methods only satisfy
		 * DeclHandler.
		 */
		public void internalEntityDecl(String name, String value) {
		}

		public void externalEntityDecl(String name, String publicId, String systemId) {
		}

		public void error(SAXParseException exception) {
			m_document.addError(exception.getSystemId() + ':' + exception.getLineNumber() + ": " + exception.getMessage());
		}

		private QName name(String name) {
			// DTD names get a null namespace and are used whole, so a prefixed name stays one
			// local name.
			return m_document.getQNameTable().get(null, name);
		}

		CompiledDocument build() {
			Map<QName, Element> elements = new LinkedHashMap<QName, Element>();
			for (Map.Entry<String, String> declaration : m_models.entrySet()) {
				Element element = new Element(name(declaration.getKey()));
				elements.put(element.getName(), element);
				m_document.add(element, true);
				// Whitespace is removed so the model can be read character by character; "(a ,
				// b)*" becomes "(a,b)*".
				String model = declaration.getValue().replaceAll("\\s", "");
				int content;
				ParticleModel particles = null;
				if (model.equals("EMPTY")) {
					content = ComplexSchemaComponent.CONTENT_EMPTY;
				} else if (model.equals("ANY")) {
					content = ComplexSchemaComponent.CONTENT_ANY;
				} else if (model.startsWith("(#PCDATA")) {
					content = ComplexSchemaComponent.CONTENT_MIXED;
					// "(#PCDATA|a|b)*" loses its head "(#PCDATA|" and tail ")*" to give "a|b",
					// then ["a","b"]; "(#PCDATA)" gives [""], the text-only case below.
					String[] names = model.replaceAll("^\\(#PCDATA\\|?|\\)\\*?$", "").split("\\|");
					if (names[0].length() == 0) {
						element.setBasicType(DataTypes.STRING);
					} else {
						Particle[] members = new Particle[names.length];
						for (int i = 0; i < names.length; i++)
							members[i] = atomic(names[i], 1, 1);
						// Mixed content becomes a choice of the named elements repeated zero or
						// more times.
						particles = new ParticleModel(new Particle(Particle.CHOICE, 0, Particle.UNBOUNDED, members));
					}
				} else {
					content = ComplexSchemaComponent.CONTENT_ELEMENT;
					// The cursor is reset for each element; particle() at position 0 reads the
					// whole parenthesised model.
					m_model = model;
					m_position = 0;
					particles = new ParticleModel(particle());
				}
				element.define(null, particles, attributes(m_attributes.get(declaration.getKey())), content);
			}
			// Linking waits until every element exists; a name with no element declaration gets a
			// null element.
			for (AtomicParticle particle : m_particles)
				particle.setElement(elements.get(particle.getName()));
			return m_document;
		}

		private AttributeModel attributes(List<String[]> declarations) {
			if (declarations == null)
				return null;
			Attribute[] attributes = new Attribute[declarations.size()];
			for (int i = 0; i < attributes.length; i++) {
				String[] declaration = declarations.get(i);
				String type = declaration[1];
				HashSet<String> enumeration = null;
				// Enumerated types end with ')': "(red|green)" gives {red, green} with type
				// NMTOKEN, and "NOTATION (gif|png)" gives {gif, png} with type NOTATION.
				if (type.endsWith(")")) {
					enumeration = new HashSet<String>(Arrays.asList(type.replaceAll("^NOTATION|[\\s()]", "").split("\\|")));
					type = type.startsWith("NOTATION") ? "NOTATION" : "NMTOKEN";
				}
				attributes[i] = new Attribute(name(declaration[0]),
						BasicTypes.getInstance().getBasicType(name(type.equals("CDATA") ? "string" : type)));
				// Only #FIXED passes a value; #IMPLIED, #REQUIRED and plain default values give
				// null.
				attributes[i].setConstraints("#REQUIRED".equals(declaration[2]),
						"#FIXED".equals(declaration[2]) ? declaration[3] : null, enumeration);
				m_document.add(attributes[i], false);
			}
			return new AttributeModel(attributes);
		}

		private AtomicParticle atomic(String name, int min, int max) {
			// The element is null here and set by build() once all elements exist.
			AtomicParticle particle = new AtomicParticle(name(name), null, min, max);
			m_particles.add(particle);
			return particle;
		}

		/** Reads a content particle of the element content model at the current position. */
		private Particle particle() {
			// A name runs until a separator or occurrence character; at "a+,b)" it reads "a", and
			// '+' makes it 1..unbounded.
			if (m_model.charAt(m_position) != '(') {
				int start = m_position;
				while (m_position < m_model.length() && ",|)?*+".indexOf(m_model.charAt(m_position)) < 0)
					m_position++;
				String name = m_model.substring(start, m_position);
				int[] occurrence = occurrence();
				return atomic(name, occurrence[0], occurrence[1]);
			}
			List<Particle> members = new ArrayList<Particle>();
			int classId = Particle.SEQUENCE;
			// Each pass skips '(' or the separator just read, then reads one member; one '|' makes
			// the group a choice, otherwise it stays a sequence. "(a,(b|c)*)?" gives an optional
			// sequence of a and a repeated choice of b and c.
			do {
				m_position++;
				members.add(particle());
				if (m_model.charAt(m_position) == '|')
					classId = Particle.CHOICE;
			} while (m_model.charAt(m_position) != ')');
			// Steps past the ')' so occurrence() sees the group's suffix.
			m_position++;
			int[] occurrence = occurrence();
			return new Particle(classId, occurrence[0], occurrence[1], members.toArray(new Particle[members.size()]));
		}

		private int[] occurrence() {
			// At the end of the model a space stands in, which matches no occurrence character,
			// giving 1..1.
			char c = m_position < m_model.length() ? m_model.charAt(m_position) : ' ';
			int index = "?*+".indexOf(c);
			if (index < 0)
				return new int[] { 1, 1 };
			m_position++;
			// '?' (index 0) gives 0..1, '*' (1) gives 0..unbounded, '+' (2) gives 1..unbounded.
			return new int[] { index == 2 ? 1 : 0, index == 0 ? 1 : Particle.UNBOUNDED };
		}
	}
}
