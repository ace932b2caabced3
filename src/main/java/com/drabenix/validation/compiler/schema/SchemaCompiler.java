package com.drabenix.validation.compiler.schema;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.validation.CompiledDocument;
import com.drabenix.validation.DocumentValidator;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.exception.ValidationConstraint;
import com.drabenix.xml.parser.ParserContext;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSModelImpl;
import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.SAXException;

import javax.xml.validation.Schema;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles XML Schema documents into a validation document. Xerces reads the schema documents (and what
 * they include and import, read through the context) into its grammar pool; the component model is built
 * from Xerces' schema components and documents are validated by a Xerces validator over the same grammars.
 * Errors in the schema do not throw: they make the document's {@code containsErrors()} true; a schema
 * document that is not well-formed throws a {@link WellFormedException}.
 */
public class SchemaCompiler {

	private static final String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";

	private BaseURIParserContextWrapper m_context;
	private InputStream m_stream;
	private final List<String> m_locations = new ArrayList<String>();
	private final Map<Integer, List<ComponentAnnotator>> m_annotators = new HashMap<Integer, List<ComponentAnnotator>>();

	public SchemaCompiler() {
	}

	public SchemaCompiler(BaseURIParserContextWrapper context) {
		m_context = context;
	}

	/** A compiler for the single schema document in the stream, which the caller closes. */
	public SchemaCompiler(InputStream in, ParserContext context) {
		m_stream = in;
		m_context = new BaseURIParserContextWrapper(context);
	}

	public void initialize(BaseURIParserContextWrapper context) {
		m_context = context;
	}

	/** Registers an annotator for the components of a kind (a {@code SchemaComponent} class id). */
	public void annotate(int kind, ComponentAnnotator annotator) {
		List<ComponentAnnotator> annotators = m_annotators.get(Integer.valueOf(kind));
		if (annotators == null)
			m_annotators.put(Integer.valueOf(kind), annotators = new ArrayList<ComponentAnnotator>());
		annotators.add(annotator);
	}

	/**
	 * Adds a schema document to those {@link #compileAll()} compiles.
	 * @param context resolves the location; its base URI is that of the document (the callers extract it
	 *            from the location first)
	 * @param base the location the document is named by, the same as uri for the documents of a set
	 * @param uri the location of the schema document
	 */
	public void include(BaseURIParserContextWrapper context, CharArrayReference base, CharArrayReference uri)
			throws TLException {
		m_context = context;
		m_locations.add(context.resolve(uri));
	}

	/** Compiles the schema document of the stream. */
	public ValidationDocument compile() throws TLException {
		return load(new XMLInputSource[] { new XMLInputSource(null, m_context.getBaseURI(), null, m_stream, null) });
	}

	/** Compiles the included schema documents together. */
	public ValidationDocument compileAll() throws TLException {
		XMLInputSource[] sources = new XMLInputSource[m_locations.size()];
		try {
			for (int i = 0; i < sources.length; i++)
				sources[i] = new XMLInputSource(null, m_locations.get(i), null, m_context.read(m_locations.get(i)), null);
			return load(sources);
		} finally {
			for (XMLInputSource source : sources)
				close(source);
		}
	}

	/** Releases the documents included; the compiler can be used again. */
	public void setComplete() throws TLException {
		m_locations.clear();
		m_stream = null;
	}

	private static void close(XMLInputSource source) {
		try {
			if (source != null && source.getByteStream() != null)
				source.getByteStream().close();
		} catch (IOException e) {
			// nothing more to release
		}
	}

	private ValidationDocument load(XMLInputSource[] sources) throws TLException {
		final XSDocument document = new XSDocument();
		final String[] notWellFormed = new String[1];
		XMLGrammarPoolImpl pool = new XMLGrammarPoolImpl();
		XMLSchemaLoader loader = new XMLSchemaLoader();
		loader.setProperty(GRAMMAR_POOL, pool);
		loader.setErrorHandler(new XMLErrorHandler() {
			public void warning(String domain, String key, XMLParseException exception) {
			}

			public void error(String domain, String key, XMLParseException exception) {
				document.addError(describe(exception));
			}

			public void fatalError(String domain, String key, XMLParseException exception) {
				document.addError(describe(exception));
				if (notWellFormed[0] == null)
					notWellFormed[0] = describe(exception);
			}
		});
		loader.setEntityResolver(new XMLEntityResolver() {
			public XMLInputSource resolveEntity(XMLResourceIdentifier identifier) throws IOException {
				String location = identifier.getExpandedSystemId() != null ? identifier.getExpandedSystemId()
						: identifier.getLiteralSystemId();
				if (location == null)
					return null;
				try {
					return new XMLInputSource(identifier.getPublicId(), location, identifier.getBaseSystemId(),
							m_context.read(location), null);
				} catch (TLException e) {
					throw new TLIOException(e);
				}
			}
		});
		try {
			loader.loadGrammar(sources);
		} catch (IOException e) {
			throw ValidationConstraint.unreadable(String.valueOf(sources[0].getSystemId()), e.getMessage());
		} catch (XNIException e) {
			if (!document.containsErrors())
				document.addError(e.getMessage());
		}
		if (notWellFormed[0] != null)
			throw new WellFormedException(notWellFormed[0]);
		if (!document.containsErrors()) {
			Grammar[] grammars = pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
			new ComponentBuilder(document, m_annotators).build(
					new XSModelImpl(Arrays.copyOf(grammars, grammars.length, SchemaGrammar[].class)));
			try {
				document.m_schema = new XMLSchemaFactory().newSchema(pool);
			} catch (SAXException e) {
				document.addError(e.getMessage());
			}
		}
		return document;
	}

	private static String describe(XMLParseException exception) {
		return exception.getExpandedSystemId() + ':' + exception.getLineNumber() + ": " + exception.getMessage();
	}

	/** A compiled schema, validating documents with Xerces. */
	private static final class XSDocument extends CompiledDocument {

		private Schema m_schema;

		public DocumentValidator newValidator() {
			return new SchemaValidator(m_schema);
		}
	}
}
