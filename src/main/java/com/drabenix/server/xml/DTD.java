package com.drabenix.server.xml;

import com.drabenix.error.TLException;
import com.drabenix.error.server.NodeDefinitionException;
import com.drabenix.error.server.NodeDefinitionFromDTDException;
import com.drabenix.error.server.NodeDefinitionGenerationEnhancementException;
import com.drabenix.error.server.NodeDefinitionGenerationException;
import com.drabenix.error.server.RootNodeCanNotBeHeuristicallyBeDeterminedException;
import com.drabenix.error.server.RootNodeNotFoundException;
import com.drabenix.error.server.RootNodeNotFoundInDTDException;
import com.drabenix.server.database.storage.BaseNodeListConverter;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ComplexSchemaComponent;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.compiler.BaseURIParserContextWrapper;
import com.drabenix.validation.compiler.dtd.DTDCompiler;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.xml.parser.DefaultParserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class DTD converts a DTD to a NodeDefinitionList. The DTD is first
 * compiled into a ValidationDocument.
 */
public class DTD extends BaseNodeListConverter {
	/**
	 * The m_url.
	 */
	private CharArrayReference m_url;

	/**
	 * The m_element map.
	 */
	private Map m_elementMap;

	/**
	 * The Constant NO_ROOT_NODE.
	 */
	public static final QName NO_ROOT_NODE = null;
	
	/** Constructor from a URL string
	 * @param url
	 */
	public DTD(String url) {
		// The location is kept as given; the DTD is only read and compiled when a conversion is
		// requested.
		m_url = new CharString(url);
	}

	/** Constructs from a ValidationDocumentUri
	 * @param uri
	 */
	public DTD(ValidationDocumentUri uri) {
		this(uri.getContent());
	}

	/** Converts to the appropriate list of node definition data objects.
	 *   
	 * @param startingNdId
	 * @param rootNodeName
	 * @return the node definition list
	 * @throws NodeDefinitionFromDTDException
	 */
	public NodeDefinitionList convertToNodeDefinitionList(
			final NodeDefinitionList startingNdId, final QName rootNodeName)
			throws NodeDefinitionFromDTDException {
		ValidationDocument validationDocument;
		try {
			// A failure while reading or compiling is reported as NodeDefinitionFromDTDException,
			// with the DTD location and the cause's message as its arguments.
			validationDocument = compileSingleDtd();
		} catch (Throwable e) {
			final NodeDefinitionFromDTDException t = new NodeDefinitionFromDTDException(
					e);
			t.setArguments(m_url != null ? m_url.toString() : "", e
					.getMessage());
			throw t;
		}
		return convertToNodeDefinitionList(startingNdId, validationDocument, rootNodeName);
	}

	/** Converts to the appropriate list of node definition data objects. 
	 * @param startingNdId
	 * @param doc
	 * @param rootNodeName
	 * @return the node definition list
	 * @throws NodeDefinitionFromDTDException
	 */
	public NodeDefinitionList convertToNodeDefinitionList(
			final NodeDefinitionList startingNdId,
			final ValidationDocument doc, final QName rootNodeName)
			throws NodeDefinitionFromDTDException {
		try {
			// The list and document must be set before building, because the build reads both back
			// through the base class; the list returned is the one passed in, after the build has
			// added to it.
			this.setNodeDefinitionList(startingNdId);
			this.setValidationDocument(doc);
			buildElementNodeDefinitions(rootNodeName);
			return this.getNodeDefinitionList();
		} catch (TLException t) {
			final NodeDefinitionFromDTDException ex = new NodeDefinitionFromDTDException(
					t);
			ex.setArguments(m_url != null ? m_url.toString() : "", t
					.getMessage());
			throw ex;
		}
	}

	/**
	 * Method to start the building of NodeDefinitions recursively.
	 * 
	 * @param rootNodeName
	 *            the root QName to start at
	 * @throws RootNodeNotFoundException
	 * @throws NodeDefinitionGenerationEnhancementException
	 * @throws NodeDefinitionGenerationException
	 * @throws NodeDefinitionException
	 */
	protected void buildElementNodeDefinitions(final QName rootNodeName)
			throws RootNodeNotFoundException,
			NodeDefinitionGenerationEnhancementException,
			NodeDefinitionGenerationException, NodeDefinitionException {
		// the SchemaComponent.ELEMENT kind selects the element components
		m_elementMap = getValidationDocument().getAllComponents(SchemaComponent.ELEMENT);
		// A null root name (NO_ROOT_NODE) selects the heuristic search below instead of a named
		// root.
		if (rootNodeName != NO_ROOT_NODE) {
			// The map is looked up with the QName returned by the validation document's QName
			// table for the namespace URI and local name, not with rootNodeName itself.
			final Element elem = (Element) m_elementMap.get(getValidationDocument().getQNameTable().get(rootNodeName.getNamespaceURI(), rootNodeName.getLocalName()));
			if (elem == null) {
				RootNodeNotFoundInDTDException rnnfe = new RootNodeNotFoundInDTDException();
				rnnfe.setArguments(rootNodeName.getLocalName().toString());
				throw rnnfe;
			} else {
				buildNodeDefinitions(null, elem, 0);
			}
		}
		else {
			// Every element that no other element refers to is treated as a root and built at
			// depth 0 with no parent.
			final List roots = findRootElementOfDTD(m_elementMap);
			for (int i = 0, s = roots.size(); i < s; i++) {
				buildNodeDefinitions(null, (Element) roots.get(i), 0);
			}
		}
	}

	/**
	 * Method called from within recursive method to continue the process.
	 * 
	 * @param parent
	 *            the parent
	 * @param currentQName
	 *            the current q name
	 * @param depth
	 *            the depth
	 * @throws NodeDefinitionGenerationEnhancementException
	 * @throws NodeDefinitionGenerationException
	 * @throws NodeDefinitionException
	 */
	protected void buildElementFromCurrentQName(final NodeDefinition parent,
			final QName currentQName, final int depth)
			throws NodeDefinitionGenerationEnhancementException,
			NodeDefinitionGenerationException, NodeDefinitionException {
		// A name used in a content model but not declared in the DTD still gets a definition,
		// built from a new Element with just that name.
		Element elem = (Element) m_elementMap.get(currentQName);
		if (elem == null) {
			elem = new Element(currentQName);
		}
		buildNodeDefinitions(parent, elem, depth);
	}

	/**
	 * Method called from within recursive method to continue the process.
	 * 
	 * @param parent
	 *            the parent
	 * @param complex
	 *            the complex
	 * @param depth
	 *            the depth
	 * @throws NodeDefinitionGenerationEnhancementException
	 * @throws NodeDefinitionGenerationException
	 * @throws NodeDefinitionException
	 */
	protected void buildElementNodeDefinitionChildren(
			final NodeDefinition parent, final ComplexSchemaComponent complex,
			final int depth)
			throws NodeDefinitionGenerationEnhancementException,
			NodeDefinitionGenerationException, NodeDefinitionException {
		// Once the depth counts as potentially infinitely recursive, the children are skipped,
		// which stops recursive content models such as an element that contains itself.
		if (!m_recursiveElementChecker
				.isNodePotentiallyInfinitelyRecursive(depth)) {
			final ParticleModel pm = retrieveParticleModel(complex);
			if (pm != null) {
				final Particle sp = pm.getRoot();
				if (sp != null) {
					final Particle[] particles = sp.getParticles();
					for (int i = 0; i < particles.length; i++) {
						if (particles[i] != null) {
							final int classID = (particles[i]).getClassId();
							// wildcard (any) particles are skipped
							if (classID != Particle.ANY) {
								// Choice and sequence groups add no level: their members are
								// attached to the same parent at the same depth.
								if (isChoiceType(classID)
										|| isSequenceType(classID)) {
									buildChoiceOrSequenceParticle(parent,
											particles[i].getParticles(), depth);
								} else {
									// Any other particle is cast to AtomicParticle, so a new class
									// id that is neither a group nor atomic would throw
									// ClassCastException here.
									buildAtomicParticle(parent,
											(AtomicParticle) particles[i], depth);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Implements the type of object to start with.
	 * 
	 * @param parent
	 *            the parent
	 * @param particles
	 *            the particles to parse through
	 * @param depth
	 *            the depth
	 * @throws NodeDefinitionGenerationEnhancementException
	 * @throws NodeDefinitionGenerationException
	 * @throws NodeDefinitionException
	 */
	private void buildChoiceOrSequenceParticle(final NodeDefinition parent,
			final Particle[] particles, final int depth)
			throws NodeDefinitionGenerationEnhancementException,
			NodeDefinitionGenerationException, NodeDefinitionException {
		// A group with no particle array adds nothing.
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i] != null) {
					final int classID = (particles[i]).getClassId();
					if (isChoiceType(classID) || isSequenceType(classID)) {
						buildChoiceOrSequenceParticle(parent, particles[i]
								.getParticles(), depth);
					} else {
						buildElementFromCurrentQName(parent,
								((AtomicParticle) particles[i]).getName(),
								depth);
					}
				}
			}
		}
	}

	/**
	 * Implements the type of object to start with.
	 * 
	 * @param parent
	 *            the parent
	 * @param particle
	 *            the particle
	 * @param depth
	 *            the depth
	 * @throws NodeDefinitionGenerationEnhancementException
	 * @throws NodeDefinitionGenerationException
	 * @throws NodeDefinitionException
	 */
	private void buildAtomicParticle(final NodeDefinition parent,
			final AtomicParticle particle, final int depth)
			throws NodeDefinitionGenerationEnhancementException,
			NodeDefinitionGenerationException, NodeDefinitionException {
		buildElementFromCurrentQName(parent,
				particle.getName(), depth);
	}

	/*
	 * This method simply takes the elementComponents in elementMap and attempts
	 * to heuristically find the root node of the DTD         
	 */
	/**
	 * Find root element of dtd.
	 * 
	 * @param elementMap
	 *            the element map
	 * @return the list
	 * @throws RootNodeNotFoundException
	 */
	private List findRootElementOfDTD(final Map elementMap)
			throws RootNodeNotFoundException {
		// First pass: for each element with a content model, record the names that model refers
		// to, in one map per element.
		final Object[] elements = elementMap.values().toArray();
		List rootCandidates = new ArrayList();
		List rootNodeList = new ArrayList();
		int elementLength = elements.length;
		for (int i = 0; i < elementLength; i++) {
			final Element e = (Element) elements[i];
			final ParticleModel pm = e.getParticleModel();
			if (pm != null) {
				final Map tempMap = new HashMap();
				if (pm.getRoot() != null) {
					addParticleToReferenceMap(tempMap, pm.getRoot()
							.getParticles());
					rootCandidates.add(tempMap);
				}
			} else {
				// An element without a content model is returned alone only if it is the only
				// element in the DTD; otherwise it can still become a root in the second pass.
				if (elementMap.size() == 1) {
					rootNodeList.add(e);
					return rootNodeList;
				}
			}
		}
		final int rcsize = rootCandidates.size();
		// Second pass: an element is a root if no content model refers to its name. For example,
		// with a containing b and b containing c, only a is returned. Names are compared as
		// strings, so the context name and the particle text must print the same way.
		for (int i = 0; i < elementLength; i++) {
			final Element e = (Element) elements[i];
			Object refersTo = null;
			for (int j = 0; j < rcsize; j++) {
				final Map rootCandidate = (Map) rootCandidates.get(j);
				refersTo = rootCandidate.get(e.getContextName().toString());
				if (refersTo != null)
					break;

			}
			if (refersTo == null) {
				rootNodeList.add(e);
			}
		}
		// When every element is referenced, for example a containing b and b containing a, there
		// is no root and the search fails.
		if (rootNodeList.size() == 0) {
			throw new RootNodeCanNotBeHeuristicallyBeDeterminedException();
		} else {
			return rootNodeList;
		}
	}

	/**
	 * Adds the particle to reference map.
	 * 
	 * @param refMap
	 *            the reference map
	 * @param particles
	 *            the particles
	 */
	private void addParticleToReferenceMap(final Map refMap,
			final Particle[] particles) {
		// The map is used as a set of names, so a name referred to more than once is stored once.
		// Particles of any class other than Particle.ELEMENT are searched recursively for nested names.
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] != null) {
				final int clsStyleID = particles[i].getClassId();
				// an element particle is recorded by name
				if (clsStyleID == Particle.ELEMENT) {
					refMap.put(particles[i].toString(),
							particles[i].toString());
				} else {
					addParticleToReferenceMap(refMap,
							particles[i].getParticles());
				}
			}
		}
	}

	/**
	 * Compile single dtd.
	 * 
	 * @return the validation document
	 * @throws TLException
	 */
	private ValidationDocument compileSingleDtd() throws TLException {
		try {
			// The parser context takes its base URI from the DTD location before compiling.
			BaseURIParserContextWrapper bpcw = new BaseURIParserContextWrapper(
					new DefaultParserContext());
			bpcw.extractBaseURI(m_url.toString());
			return new DTDCompiler(ServerRuntime.getInstance().read(m_url),
					bpcw).compile();
		} catch (Throwable t) {
			final NodeDefinitionFromDTDException ex = new NodeDefinitionFromDTDException(
					t);
			ex.setArguments(m_url == null ? "" : m_url.toString(),
					t.getMessage());
			throw ex;
		}
	}
}
