package com.drabenix.server.xml;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.server.DuplicateSchemaUrlException;
import com.drabenix.error.server.NodeDefinitionException;
import com.drabenix.error.server.NodeDefinitionGenerationEnhancementException;
import com.drabenix.error.server.RootNodeNotFoundException;
import com.drabenix.error.server.RootNodeNotFoundInSchemaException;
import com.drabenix.error.server.SchemaCompileException;
import com.drabenix.error.server.SchemaException;
import com.drabenix.error.server.SchemaIOException;
import com.drabenix.error.server.SchemaWellFormedException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.server.database.storage.BaseNodeListConverter;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.MutableInteger;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.parser.ParserContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.InputUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides the implementation for the XML Schema document type. It compiles a schema from a
 * location, an input stream or a list of schema URIs and converts it to node definitions.
 */
public class Schema extends BaseNodeListConverter {

	/**
	 * The URI for this schema.
	 */
	private String m_location;

	/**
	 * An annotation for the schema
	 */
	private Annotation m_schemaAnnotation;

	/**
	 * The input stream for the schema if it was derived from a stream.
	 */
	private InputStream m_schemaInputStream;

	/**
	 * The URIs of the schema documents when the schema is built from several documents
	 */
	private List<CharArrayReference> m_locationOfMultipleSchemaUris;

	/**
	 * The list of annotations set for the schema document. This value defaults to null but
	 * will be non-null once {@link #getAnnotations()} is called.
	 */
	private List<String> m_annotations;

	/**
	 * Creates the schema document from the specified URI.
	 * @param url
	 *            the location containing the schema document
	 */
	public Schema(URL url) {
		// The URL is kept only as its string form, so a schema built this way is handled exactly
		// like one built from a string location.
		m_location = url.toString();
		m_annotations = null;
	}

	/**
	 * Creates the schema document from the specified URI.
	 * @param uri
	 *            the location containing the schema document
	 */
	public Schema(String uri) {
		m_location = uri;
		// Null marks the annotation list as not yet collected; getAnnotations fills it on first
		// use.
		m_annotations = null;
	}

	/**
	 * Creates the schema from a list of schema document URIs.
	 * @param list
	 *            the URIs of the schema documents
	 */
	public Schema(List<ValidationDocumentUri> list) {
		// Only the URI list is set here, so m_location stays null and error messages name every
		// URI in the list instead.
		m_locationOfMultipleSchemaUris = new ArrayList<CharArrayReference>(list.size());
		m_annotations = null;
		for (ValidationDocumentUri uri : list) {
			m_locationOfMultipleSchemaUris.add(new CharString(uri.getContent()));
		}
	}

	/**
	 * Creates the schema document from the input stream.
	 * @param in
	 *            the input stream containing the schema document
	 */
	public Schema(InputStream in) {
		m_schemaInputStream = in;
		m_annotations = null;
	}

	/**
	 * Attempts to return an input stream for the URI or input stream associated with this schema.
	 * @return the schema input stream, or null if neither a stream nor a location is set
	 * @throws IOException
	 *             when an error occurs creating the schema input stream
	 */
	private InputStream getInputStream() throws IOException {
		// A stream given to the constructor takes precedence and is returned as is.
		// compileSingleSchema closes it afterwards, so a stream-built schema can be compiled only
		// once.
		if (m_schemaInputStream != null) {
			return m_schemaInputStream;
		} else if (m_location != null) {
			try {
				// The location is read through the server runtime. TLException is rewrapped
				// because this method may only throw IOException.
				return InputUtility.read(ServerRuntime.getInstance(), new CharString(m_location));
			} catch (TLException e) {
				throw new TLIOException(e);
			}

		}
		// Null means the schema was built from a URI list; compileSchema relies on this to choose
		// the multi-document path.
		return null;
	}

	/**
	 * Sets the annotations for Schema Components.
	 * @param schemaAnnotation
	 *            the annotation
	 */
	public void setComponentAnnotator(Annotation schemaAnnotation) {
		this.m_schemaAnnotation = schemaAnnotation;

	}

	/**
	 * Compiles the schema and converts it to a list of node definitions starting from the given name.
	 * @param queryRuntime
	 *            the runtime used to compile the schema
	 * @param nodeDefinitionList
	 *            the list of node definitions to convert to
	 * @param targetNamespace
	 *            the name passed on to the node definition builder
	 * @return the converted list of node definitions
	 * @throws SchemaException
	 *             if the schema cannot be compiled
	 */
	public NodeDefinitionList convertToNodeDefinitionList(QueryRuntime queryRuntime,
			NodeDefinitionList nodeDefinitionList, QName targetNamespace) throws SchemaException,
			RootNodeNotFoundException, NodeDefinitionGenerationEnhancementException, NodeDefinitionException {
		// compile stores the validation document that the build reads, so it must run first; the
		// other overload sets the document explicitly for the same reason.
		compile(queryRuntime);
		setNodeDefinitionList(nodeDefinitionList);
		buildElementNodeDefinitions(targetNamespace);
		return getNodeDefinitionList();
	}

	/**
	 * Throws a compile exception naming the schema location(s) if the document contains errors.
	 * @param validationDoc
	 *            the compiled document
	 * @throws SchemaException
	 */
	private void checkForCompilationErrors(ValidationDocument validationDoc) throws SchemaException {
		if (validationDoc.containsErrors()) {
			SchemaCompileException exception = new SchemaCompileException();
			// A single location is preferred for the message; otherwise the URIs are joined, e.g.
			// "a.xsd, b.xsd". A stream-built schema gets no argument.
			if (m_location != null) {
				exception.setArguments(m_location);
			} else if (m_locationOfMultipleSchemaUris != null && !m_locationOfMultipleSchemaUris.isEmpty()) {
				exception.setArguments(getCommaSeperatedListOfSchemaURIs(m_locationOfMultipleSchemaUris));
			}
			throw exception;
		}

	}

	/**
	 * Converts the given compiled document to a list of node definitions starting from the given name.
	 * @param nodeDefinitionList
	 *            the list of node definitions to convert to
	 * @param document
	 *            the compiled schema document
	 * @param targetNamespace
	 *            the name passed on to the node definition builder
	 * @return the converted list of node definitions
	 * @throws TLException
	 */
	public NodeDefinitionList convertToNodeDefinitionList(NodeDefinitionList nodeDefinitionList,
			ValidationDocument document, QName targetNamespace) throws TLException {
		setNodeDefinitionList(nodeDefinitionList);
		setValidationDocument(document);
		buildElementNodeDefinitions(targetNamespace);
		return getNodeDefinitionList();
	}

	/**
	 * Returns an XML structure generated from the element declaration with the given name, filled with the
	 * given values.
	 * @param queryRuntime
	 *            a query runtime
	 * @param root
	 *            the name of the root element declaration in the schema
	 * @param markup
	 *            the values to include, keyed by their value names
	 * @param lenient
	 * @param document
	 * @return the generated structure
	 * @throws RootNodeNotFoundInSchemaException
	 *             if the root element could not be found in the schema
	 */
	public Queriable getStructuredXMLWithValues(QueryRuntime queryRuntime, QName root,
			List<? extends XMLValue> markup, boolean lenient, ValidationDocument document)
			throws SchemaIOException, SchemaWellFormedException, SchemaCompileException,
			RootNodeNotFoundInSchemaException {
		// The lookup uses the document stored by an earlier compile, not the document parameter,
		// which is only handed to the provider.
		Element element = (Element) getValidationDocument().getAllComponents(SchemaComponent.ELEMENT).get(root);
		if (element == null) {
			RootNodeNotFoundInSchemaException exception = new RootNodeNotFoundInSchemaException();
			exception.setArguments(root.toString());
			throw exception;
		}
		// Values are keyed by name, so when two values share a name the later one replaces the
		// earlier.
		Map markupMap = new HashMap();
		for (XMLValue value : markup) {
			markupMap.put(new CharString(value.getValueName()), value);
		}
		Queriable queriable = new GenericQueriable(null, DynamicContext.getInstance().getVirtualDefinition(),
				new XMLFromSchemaProvider(element, markupMap, lenient, document));

		return queriable;
	}

	/**
	 * Returns the XML value names of the annotations found on the schema components.
	 * @return the list of annotation names
	 * @throws TLException
	 */
	public List<String> getAnnotations() throws TLException {
		// The list is collected once and cached, so a later recompile does not refresh it. If
		// neither call returns any component, addAnnotation never runs and this returns null.
		if (m_annotations == null) {
			for (SchemaComponent component : (Collection<SchemaComponent>) getValidationDocument()
					.getAllComponents(SchemaComponent.ELEMENT).values()) {
				addAnnotation(component);
			}
			for (SchemaComponent component : (Collection<SchemaComponent>) getValidationDocument()
					.getAllComponents(SchemaComponent.ATTRIBUTE).values()) {
				addAnnotation(component);
			}
		}
		return m_annotations;
	}

	/**
	 * Compiles the schema, annotating the schema components if an annotation is set.
	 * @param context
	 *            the parser context for the schema compilation
	 * @throws SchemaIOException
	 * @throws SchemaWellFormedException
	 * @throws SchemaCompileException
	 */
	public void compile(ParserContext context) throws SchemaIOException, SchemaWellFormedException,
			SchemaCompileException {
		setValidationDocument(compileSchema(context));
	}

	/**
	 * Compiles either the single schema document or the list of schema documents.
	 */
	public ValidationDocument compileSchema(ParserContext context) throws SchemaIOException,
			SchemaWellFormedException, SchemaCompileException {
		ValidationDocument validationDocument;
		try {
			// A non-null stream means a single document (stream or location); otherwise the schema
			// came from the URI list.
			InputStream in = getInputStream();
			if (in != null) {
				validationDocument = compileSingleSchema(context, in);
			} else {
				validationDocument = compileMultipleSchemas(context);
			}
			// A compiled document can still record errors, so it is checked and rejected here.
			checkForCompilationErrors(validationDocument);
			return validationDocument;
		} catch (SchemaIOException | SchemaWellFormedException | SchemaCompileException e) {
			throw e;
		} catch (SchemaException e) {
			SchemaCompileException exception = new SchemaCompileException(e);
			if (m_location != null) {
				exception.setArguments(m_location);
			} else if (m_locationOfMultipleSchemaUris != null && !m_locationOfMultipleSchemaUris.isEmpty()) {
				exception.setArguments(getCommaSeperatedListOfSchemaURIs(m_locationOfMultipleSchemaUris));
			}
			throw exception;
		} catch (IOException e) {
			SchemaCompileException exception = new SchemaCompileException(e);
			if (m_location != null) {
				exception.setArguments(m_location);
			} else if (m_locationOfMultipleSchemaUris != null && !m_locationOfMultipleSchemaUris.isEmpty()) {
				exception.setArguments(getCommaSeperatedListOfSchemaURIs(m_locationOfMultipleSchemaUris));
			}
			throw exception;
		}

	}

	/**
	 * Compiles all schema documents in the list of schema URIs together.
	 * @param context
	 *            the parser context for the schema compilation
	 * @return the compiled document
	 * @throws SchemaWellFormedException
	 * @throws SchemaCompileException
	 */
	private ValidationDocument compileMultipleSchemas(ParserContext context) throws SchemaWellFormedException,
			SchemaCompileException {
		SchemaCompiler compiler = null;
		// The same wrapper is passed to the compiler and to every include, so the base URI set for
		// each reference applies to that include.
		BaseURIParserContextWrapper baseURIParserContextWrapper = new BaseURIParserContextWrapper(context);
		try {
			compiler = new SchemaCompiler();
			compiler.initialize(baseURIParserContextWrapper);
			// Annotators are registered before any document is included, so they cover every
			// component compiled.
			if (m_schemaAnnotation != null) {
				for (MutableInteger annotation : m_schemaAnnotation.getComponentTypesList()) {
					compiler.annotate(annotation.getValue(), m_schemaAnnotation.getAnnotator());
				}
			}

			return includeSchemasAndCompile(compiler,
					baseURIParserContextWrapper);
		} catch (WellFormedException e) {
			SchemaWellFormedException wellFormedException = new SchemaWellFormedException(e);
			wellFormedException.setArguments(m_location);
			throw wellFormedException;
		} catch (TLException e) {
			SchemaCompileException exception = new SchemaCompileException(e);
			if (m_location != null) {
				exception.setArguments(m_location);
			} else if (m_locationOfMultipleSchemaUris != null && !m_locationOfMultipleSchemaUris.isEmpty()) {
				exception.setArguments(getCommaSeperatedListOfSchemaURIs(m_locationOfMultipleSchemaUris));
			}
			throw exception;
		} finally {
			// setComplete runs whether compiling succeeded or failed. Its own failure is swallowed
			// so it cannot replace the exception already being thrown.
			if (compiler != null) {
				try {
					compiler.setComplete();
				} catch (TLException e) {
					// It is ok to ignore this Exception since this is the last thing to happen.
				}
			}
		}
	}

	/**
	 * Includes each schema URI in the compiler, reporting duplicate URIs, and compiles them all.
	 * @param compiler
	 * @param baseURIParserContextWrapper
	 * @return the compiled document
	 * @throws TLException
	 */
	private ValidationDocument includeSchemasAndCompile(SchemaCompiler compiler,
			BaseURIParserContextWrapper baseURIParserContextWrapper) throws TLException {
		Set<CharArrayReference> duplicates = new HashSet<CharArrayReference>();
		for (CharArrayReference reference : m_locationOfMultipleSchemaUris) {
			// Duplicates are found by CharArrayReference equality and reported through the
			// context's error handling.
			if (duplicates.contains(reference)) {
				com.drabenix.xquery.common.Error.error(baseURIParserContextWrapper, new DuplicateSchemaUrlException(
						reference.toString()));
			} else {
				duplicates.add(reference);
			}
			// The base URI is taken from this reference before it is included.
			baseURIParserContextWrapper.extractBaseURI(reference);
			compiler.include(baseURIParserContextWrapper, reference, reference);
		}
		// Compilation happens once, after every document has been included.
		return compiler.compileAll();
	}

	/**
	 * Compiles the schema document read from the input stream or location.
	 * @param context
	 *            the parser context for the schema compilation
	 * @param in
	 *            the schema document's stream, closed here once compiled
	 * @return the compiled document
	 * @throws SchemaWellFormedException
	 * @throws SchemaCompileException
	 */
	private ValidationDocument compileSingleSchema(ParserContext context, InputStream in)
			throws SchemaWellFormedException, SchemaCompileException {
		ValidationDocument validationDocument;
		SchemaCompiler compiler = null;
		try {
			// Only the annotated path keeps the compiler, so only that path calls setComplete in
			// the finally block.
			if (m_schemaAnnotation == null) {
				validationDocument = new SchemaCompiler(in, context).compile();
			} else {
				compiler = new SchemaCompiler(in, context);
				for (MutableInteger annotation : m_schemaAnnotation.getComponentTypesList()) {
					compiler.annotate(annotation.getValue(), m_schemaAnnotation.getAnnotator());
				}
				validationDocument = compiler.compile();
			}
		} catch (WellFormedException e) {
			SchemaWellFormedException wellFormedException = new SchemaWellFormedException(e);
			wellFormedException.setArguments(m_location);
			throw wellFormedException;
		} catch (Exception e) {
			SchemaCompileException exception = new SchemaCompileException(e);
			if (m_location != null) {
				exception.setArguments(m_location);
			} else if (m_locationOfMultipleSchemaUris != null && !m_locationOfMultipleSchemaUris.isEmpty()) {
				exception.setArguments(getCommaSeperatedListOfSchemaURIs(m_locationOfMultipleSchemaUris));
			}
			throw exception;
		} finally {
			// This also closes a stream handed to the constructor.
			IO.close(in);
			if (compiler != null) {
				try {
					compiler.setComplete();
				} catch (TLException e) {
					// It is ok to ignore this Exception since this is the last thing to happen.
				}
			}
		}
		return validationDocument;
	}

	/**
	 * Adds an annotation to the list, if an annotation exists on the given component
	 * @param component
	 *            the component to inspect for an annotation
	 */
	private void addAnnotation(SchemaComponent component) {
		// The list is created even when the component has no annotation, so getAnnotations returns
		// an empty list rather than null once any component has been seen.
		if (m_annotations == null) {
			m_annotations = new ArrayList<String>();
		}
		// Any annotation that is not an XMLValueAnnotation makes this cast fail with
		// ClassCastException.
		XMLValueAnnotation annotation = (XMLValueAnnotation) component.getAnnotation();
		if (annotation != null) {
			m_annotations.add(annotation.getXMLValueName());
		}
	}

	/**
	 * Joins the given URIs with ", ".
	 * @param list
	 *            the URIs
	 * @return the joined string
	 */
	private static String getCommaSeperatedListOfSchemaURIs(List<CharArrayReference> list) {
		// No separator follows the last URI, and an empty list yields an empty string.
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		for (Iterator<CharArrayReference> iterator = list.iterator(); iterator.hasNext();) {
			CharArrayReference uri = iterator.next();
			buffer.append(uri);
			if (iterator.hasNext()) {
				buffer.append(", ");
			}
		}
		return buffer.toString();
	}
}
