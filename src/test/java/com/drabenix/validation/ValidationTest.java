/*
 * Compiles an XML Schema set and a DTD from files in a temporary folder, checks the component
 * model they produce, and validates documents that fit or break them. Both compilers get a parser
 * context whose base URI is the compiled file's URI, so relative references such as the schema
 * include resolve against that folder. The validate helper turns SAX events into DocumentValidator
 * calls, and refuse expects a ValidationConstraint from them. One test loads the DTD through a
 * query engine instead, from a file: URI and from a database URI its execution context maps to a
 * file.
 */
package com.drabenix.validation;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.compiler.dtd.DTDCompiler;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.xml.parser.DefaultParserContext;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamingQueriable;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.SAXParserFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Compiles an XML Schema set and a DTD, checks the element/attribute/particle model the node definition
 * builders walk, and validates documents that fit and break them.
 */
public class ValidationTest {

	private static final String XS = "xmlns:xs='http://www.w3.org/2001/XMLSchema'";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * The base URI taken from the document's file: URI is what lets order.xsd find types.xsd by
	 * its relative schemaLocation.
	 */
	private BaseURIParserContextWrapper context(File document) throws TLException {
		BaseURIParserContextWrapper context = new BaseURIParserContextWrapper(new DefaultParserContext());
		context.extractBaseURI(document.toURI().toString());
		return context;
	}

	/**
	 * Writes UTF-8 text to the test's temporary folder and returns the file, so later writes of
	 * the same name replace it.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(m_folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Builds order.xsd, which includes types.xsd in the same target namespace. An order holds one
	 * or more items, typed as decimal content with an optional sku attribute. After the items
	 * comes either a note or one skipped element from another namespace. The id attribute is a
	 * required int.
	 */
	private ValidationDocument compileSchema() throws Exception {
		write("types.xsd", "<xs:schema " + XS + " targetNamespace='urn:o'>"
				+ "<xs:complexType name='itemType'><xs:simpleContent><xs:extension base='xs:decimal'>"
				+ "<xs:attribute name='sku' type='xs:string'/></xs:extension></xs:simpleContent></xs:complexType>"
				+ "</xs:schema>");
		File order = write("order.xsd", "<xs:schema " + XS + " targetNamespace='urn:o' xmlns='urn:o'"
				+ " elementFormDefault='qualified'><xs:include schemaLocation='types.xsd'/>"
				+ "<xs:element name='order'><xs:complexType><xs:sequence>"
				+ "<xs:element name='item' type='itemType' maxOccurs='unbounded'/>"
				+ "<xs:choice><xs:element name='note' type='xs:string'/>"
				+ "<xs:any namespace='##other' processContents='skip'/></xs:choice>"
				+ "</xs:sequence><xs:attribute name='id' type='xs:int' use='required'/></xs:complexType></xs:element>"
				+ "</xs:schema>");
		BaseURIParserContextWrapper context = context(order);
		SchemaCompiler compiler = new SchemaCompiler(context);
		// Errors from compiling are read from the returned document, not thrown, so tests check
		// containsErrors(). setComplete() is called only after compileAll().
		compiler.include(context, new CharString("order.xsd"), new CharString("order.xsd"));
		ValidationDocument document = compiler.compileAll();
		compiler.setComplete();
		return document;
	}

	/**
	 * A book needs a title followed by one or more chapters or appendices, and a lang attribute
	 * limited to en or fr. Chapters are mixed text and em, and appendix must be empty.
	 */
	private static final String BOOK_DTD = "<!-- books --><!ELEMENT book (title, (chapter|appendix)+)>"
			+ "<!ATTLIST book lang (en|fr) #REQUIRED>"
			+ "<!ELEMENT title (#PCDATA)><!ELEMENT chapter (#PCDATA|em)*>"
			+ "<!ELEMENT appendix EMPTY><!ELEMENT em (#PCDATA)>";

	private ValidationDocument compileDTD() throws Exception {
		File dtd = write("book.dtd", BOOK_DTD);
		return new DTDCompiler(Files.newInputStream(dtd.toPath()), context(dtd)).compile();
	}

	@Test
	public void schemaGivesTheComponentModel() throws Exception {
		ValidationDocument document = compileSchema();
		assertFalse(document.containsErrors());
		// order is the only global element in the schema, so the first component returned is the
		// one.
		Element order = (Element) document.getComponents(SchemaComponent.ELEMENT, true).next();
		assertEquals(new QName("urn:o", "order"), order.getName());
		assertEquals(SchemaComponent.COMPLEX_TYPE, order.getBase().getClassId());
		Particle[] particles = order.getParticleModel().getRoot().getParticles();
		assertEquals(Particle.ELEMENT, particles[0].getClassId());
		assertEquals(new QName("urn:o", "item"), particles[0].getElement().getName());
		// The item's basic type comes from the base of itemType's simple-content extension, which
		// is xs:decimal.
		assertEquals(DataTypes.DECIMAL, particles[0].getElement().getBasicType());
		assertEquals(Particle.CHOICE, particles[1].getClassId());
		assertEquals(Particle.ANY, particles[1].getParticles()[1].getClassId());
		Attribute id = order.getAttributeModel().getAttributes()[0];
		// The id attribute is unqualified, since only elementFormDefault is set, so its name has
		// no namespace.
		assertEquals(new QName(null, "id"), id.getName());
		assertEquals(DataTypes.INT, id.getBasicType());
		// The element's type and the type looked up by name must be the same object. Built-in
		// types resolve to the shared BasicTypes instances rather than copies.
		assertSame(particles[0].getElement().getBase(), document.getType(new QName("urn:o", "itemType")));
		assertSame(BasicTypes.XS_STRING, document.getType(new QName("http://www.w3.org/2001/XMLSchema", "string")));

		// A reference to the undefined type b must leave errors in the compiled document instead
		// of failing the compile call.
		assertTrue(new SchemaCompiler(new ByteArrayInputStream(("<xs:schema " + XS + "><xs:element name='a' type='b'/>"
				+ "</xs:schema>").getBytes(StandardCharsets.UTF_8)), new DefaultParserContext()).compile().containsErrors());
	}

	@Test
	public void schemaAcceptsFittingDocumentsAndRefusesOthers() throws Exception {
		ValidationDocument document = compileSchema();
		validate(document, "<order xmlns='urn:o' id='1'><item sku='a'>2.5</item><note>x</note></order>");
		// Prefixes map to the same namespace as a default declaration. The urn:x element fits the
		// ##other wildcard and, as it is skipped, is not checked against anything.
		validate(document, "<o:order xmlns:o='urn:o' id='1'><o:item>1</o:item><x:y xmlns:x='urn:x'/></o:order>");
		// The four refused cases are a non-int id, a missing item, non-decimal item content, and a
		// root element the schema does not declare.
		refuse(document, "<order xmlns='urn:o' id='one'><item>2.5</item><note>x</note></order>");
		refuse(document, "<order xmlns='urn:o' id='1'><note>x</note></order>");
		refuse(document, "<order xmlns='urn:o' id='1'><item>two</item><note>x</note></order>");
		refuse(document, "<item xmlns='urn:x'/>");
	}

	@Test
	public void dtdGivesTheComponentModel() throws Exception {
		ValidationDocument document = compileDTD();
		Element book = (Element) document.getAllComponents(SchemaComponent.ELEMENT)
				.get(document.getQNameTable().get(null, "book"));
		Particle root = book.getParticleModel().getRoot();
		assertEquals(Particle.SEQUENCE, root.getClassId());
		assertEquals("title", ((AtomicParticle) root.getParticles()[0]).getName().getLocalName().toString());
		Particle choice = root.getParticles()[1];
		assertEquals(Particle.CHOICE, choice.getClassId());
		// The + on (chapter|appendix) sets the choice's maxOccurs, not that of its members.
		assertEquals(Particle.UNBOUNDED, choice.getMaxOccurs());
		assertEquals("appendix", choice.getParticles()[1].toString());
		// The particle points at the same Element component that the component table holds, not a
		// copy.
		assertSame(document.getAllComponents(SchemaComponent.ELEMENT).get(new QName(null, "appendix")),
				choice.getParticles()[1].getElement());
		Attribute lang = book.getAttributeModel().getAttributes()[0];
		// An enumerated attribute type such as (en|fr) is given the NMTOKEN basic type.
		assertEquals(DataTypes.NMTOKEN, lang.getBasicType());
		Element title = (Element) document.getAllComponents(SchemaComponent.ELEMENT).get(new QName(null, "title"));
		// A (#PCDATA)-only element has no particle model and is typed as a plain string.
		assertNull(title.getParticleModel());
		assertEquals(DataTypes.STRING, title.getBasicType());
	}

	@Test
	public void dtdAcceptsFittingDocumentsAndRefusesOthers() throws Exception {
		ValidationDocument document = compileDTD();
		validate(document, "<book lang='en'><title>T</title><chapter>a<em>b</em></chapter><appendix/></book>");
		// The refused documents, in order, have a lang outside the enumeration, no lang, title
		// after appendix, content in an EMPTY element, an element that chapter's mixed content
		// does not allow, and an undeclared element.
		refuse(document, "<book lang='de'><title>T</title><appendix/></book>");
		refuse(document, "<book><title>T</title><appendix/></book>");
		refuse(document, "<book lang='en'><appendix/><title>T</title></book>");
		refuse(document, "<book lang='en'><title>T</title><appendix>x</appendix></book>");
		refuse(document, "<book lang='en'><title>T</title><chapter><title/></chapter></book>");
		refuse(document, "<book lang='en'><title>T</title><preface/></book>");
	}

	/**
	 * A validating DTD given by a file: URI, or stored in the database (here a file its host's queriable
	 * reads, as the file-system engine's does): the engine reads file: URIs the host does not know, and a
	 * stored DTD is read back as it is, not parsed as XML; both load as the caching handler loads them.
	 */
	@Test
	public void dtdIsReadFromAFileURIAndFromTheDatabase() throws Exception {
		final File stored = write("stored.dtd", BOOK_DTD);
		final XQueryEngine engine = new XQueryEngine();
		engine.initialize(new AbstractExecutionContext() {
			public Log getLog() {
				return null;
			}

			// Only the database URI resolves here, to a streaming queriable over the stored file.
			// Any other URI, including the file: URI, fails here, so the engine must read file:
			// URIs by itself.
			public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) throws TLException {
				if (!uri.toString().equals("tig:///db/c/book.dtd"))
					throw QueryIOException.uriNotLoaded(null, uri.toString());
				return new StreamingQueriable(runtime, new FileDescriptor(stored));
			}
		}, new FunctionRegistry());
		QueryRuntime runtime = new AbstractQueryRuntime() {
			public XQueryEngine getXQueryEngine() {
				return engine;
			}
		};
		// The first URI is a file: URI of a second copy of the DTD, and the second is the database
		// URI; each is loaded and then compiled.
		for (String uri : new String[] { write("book.dtd", BOOK_DTD).toURI().toString(), "tig:///db/c/book.dtd" }) {
			InputSequence loaded = InputUtility.setupForRead(runtime.getQueriable(new CharString(uri))
					.loadDocument(runtime, LoadOptions.DEFAULT));
			assertTrue(loaded.next());
			XSDateTime time = new XSDateTime();
			// A loaded document must report a last update time, and end() closes the sequence
			// before the same URI is read again for compiling.
			loaded.getProperty(time, InputSequenceProperties.LAST_UPDATE_TIME);
			assertFalse(time.isEmpty());
			loaded.end();
			BaseURIParserContextWrapper context = new BaseURIParserContextWrapper(runtime);
			context.extractBaseURI(uri);
			// The compiler reads the DTD's text through the runtime-backed context, so the stored
			// DTD is taken as it is, not parsed as XML.
			ValidationDocument document = new DTDCompiler(context.read(new CharString(uri)), context).compile();
			validate(document, "<book lang='fr'><title>T</title><appendix/></book>");
			refuse(document, "<book lang='fr'><appendix/></book>");
		}
	}

	/**
	 * Only a ValidationConstraint counts as a refusal; any other exception leaves the method and
	 * fails the test.
	 */
	private static void refuse(ValidationDocument document, String xml) throws Exception {
		try {
			validate(document, xml);
			fail("accepted " + xml);
		} catch (ValidationConstraint e) {
			// refused as expected
		}
	}

	/**
	 * Passes the parsed document's events to a validator as an output sequence delivers them: with depths
	 * and no element ends.
	 */
	private static void validate(ValidationDocument document, String xml) throws Exception {
		final DocumentValidator validator = document.newValidator();
		final List<String> namespaces = new ArrayList<String>();
		// The depth is kept in a one-element array so the anonymous handler can change it.
		final int[] depth = { 0 };
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				// SAX reports prefix mappings before the element that declares them, so they are
				// stored as prefix, URI pairs until startElement.
				public void startPrefixMapping(String prefix, String uri) {
					namespaces.add(prefix);
					namespaces.add(uri);
				}

				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					try {
						// Each element gets the depth before the increment, so the root is at 0
						// and its children at 1. Namespaces are passed after startElement and
						// before attributes, then cleared so they apply to this element only.
						validator.startElement(depth[0]++, uri, localName, prefix(qName));
						for (int i = 0; i < namespaces.size(); i += 2)
							validator.namespace(namespaces.get(i), namespaces.get(i + 1));
						namespaces.clear();
						for (int i = 0; i < attributes.getLength(); i++)
							validator.attribute(attributes.getURI(i), attributes.getLocalName(i),
									prefix(attributes.getQName(i)), attributes.getValue(i));
					} catch (TLException e) {
						// SAX handler methods may throw only SAXException, so the TLException is
						// wrapped here and unwrapped below so that refuse can catch it.
						throw new SAXException(e);
					}
				}

				public void characters(char[] ch, int start, int length) throws SAXException {
					try {
						// Text goes at the depth of the element's children, one past the enclosing
						// element's own depth, since depth was raised at its start.
						validator.text(depth[0], new String(ch, start, length));
					} catch (TLException e) {
						throw new SAXException(e);
					}
				}

				// The validator gets no end event; only the depth drops, and the next startElement
				// or text call carries the change.
				public void endElement(String uri, String localName, String qName) {
					depth[0]--;
				}
			});
			validator.endDocument();
		} catch (SAXException e) {
			if (e.getException() instanceof TLException)
				throw e.getException();
			throw e;
		}
	}

	/**
	 * Gives the part before the first colon, for example "o" for "o:order", or null for an
	 * unprefixed name.
	 */
	private static String prefix(String qName) {
		int colon = qName.indexOf(':');
		return colon < 0 ? null : qName.substring(0, colon);
	}
}
