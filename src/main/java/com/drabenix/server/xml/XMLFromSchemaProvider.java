/*
 * Walks a schema element tree from the root Element and writes a matching instance document into
 * an OutputSequence: an element start event, then attributes, then a text or binary value, then
 * child elements. Values come from the m_xmlValues map, looked up per element or attribute.
 * provide must run first because it sets the name table and starts the walk at depth 0.
 * storeElement, storeChildren and storeSequence call each other recursively, and the depth rises
 * by one per element level. The shared char buffer, byte buffer and char view are reused by every
 * text, binary and attribute write.
 */
package com.drabenix.server.xml;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AttributeNotTextException;
import com.drabenix.error.server.ChoiceNotAllowedException;
import com.drabenix.error.server.MaximumDepthExceededException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.ComplexSchemaComponent;
import com.drabenix.validation.Element;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.ValidationDocument;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.Particle;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.util.Map;

public class XMLFromSchemaProvider implements OutputSequenceProvider
{
	/**
	 * storeElement throws only when depth > 25, so with the root at 0 the tree may have 26 element
	 * levels.
	 */
	public static final int DEPTH_CAP = 25;
	/**
	 * Size of each chunk; a longer value is streamed as several chunk writes.
	 */
	private static final int BUFFER_SIZE = 4096;

	private final Element m_rootNode;
	/**
	 * Which key is used depends on m_useAnnotations; see getMatchingXMLValue.
	 */
	private final Map /* Key - CharString or String<XMLValue> */m_xmlValues;
	private final boolean m_useAnnotations;
	private final char[] m_charBuffer;
	/**
	 * Repositioned over the filled part of m_charBuffer before each write, so the sequence sees
	 * only the current chunk.
	 */
	private final CharArraySequence m_charReference;
	private final byte[] m_byteBuffer;
	/**
	 * Null until provide runs; while null, lookupName returns names unchanged.
	 */
	private QNameTable m_nameTable;
	private ValidationDocument m_validationDocument;

	/**
	 * Constuct a new XMLFromSchemaProvider.
	 */
	public XMLFromSchemaProvider(Element rootNode, Map xmlValues,
			boolean useAnnotations, ValidationDocument validationDocument)
	{
		m_rootNode = rootNode;
		m_xmlValues = xmlValues;
		m_useAnnotations = useAnnotations;
		m_charBuffer = new char[BUFFER_SIZE];
		m_charReference = new CharArraySequence(m_charBuffer);
		m_byteBuffer = new byte[BUFFER_SIZE];
		m_validationDocument = validationDocument;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#isAggregated()
	 */
	public boolean isAggregated()
	{
		return false;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#next()
	 */
	public boolean next(QueryRuntime runtime) throws TLException
	{
		throw new UnsupportedOperationException();
	}

	/*
	 *  (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#provide(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
	 */
	public void provide(QueryRuntime runtime, OutputSequence sequence)
			throws TLException
	{
		// Captured before the walk so every emitted QName is resolved through the runtime's table.
		m_nameTable = runtime.getNameTable();
		storeElement(m_rootNode, 0, sequence);
	}

	/**
	 * Generate the output for the specified element.
	 * 
	 * @param sequence
	 *            The output sequence to store content in
	 * @throws TLException
	 *             Of an error occurs while processing.
	 */
	private void storeElement(Element element, int depth,
			OutputSequence sequence) throws TLException
	{
		if (depth > DEPTH_CAP)
		{
			MaximumDepthExceededException mdee = new MaximumDepthExceededException();
			mdee.setArguments(DEPTH_CAP);
			throw mdee;
		}

		// A value may be present even when the element also has child particles; both are then
		// written.
		XMLValue matchingXMLValue = getMatchingXMLValue(element);
		Particle[] children = getChildParticles(element);

		int basicType = element.getBasicType();
		// The annotation comes only from the basic type: the built-in type's QName selects the
		// schema type in the validation document, and its name also becomes the xsi:type.
		ElementAnnotation elementAnnotation = new ElementAnnotation();
		elementAnnotation.setSchemaType(m_validationDocument
				.getType(SchemaTypeFactory.getInstance().getSchemaType(
						basicType).getQName()));
		elementAnnotation.setTypedValue(TypedValueFactory
				.typedValueFor(basicType));
		elementAnnotation.setXSINil(element.isNillable());
		elementAnnotation.setXSIType(elementAnnotation.getSchemaType().getName());
		// store element start event
		sequence.storeElement(
				1,
				null,
				lookupName(element.getName()),
				depth,
				elementAnnotation,
				(matchingXMLValue != null && matchingXMLValue.isNullValue() && children == null));

		// store any attributes associated with the element
		if (element.getAttributeModel() != null)
		{
			/*
			 *  No (non null) value, no attribute.
			 */
			Attribute[] attributes = element.getAttributeModel()
					.getAttributes();
			// Stops at the first null entry, so any attributes after a null slot are skipped.
			for (int i = 0; i < attributes.length && attributes[i] != null; i++)
				storeAttribute(attributes[i], depth + 1, sequence);
		}
		// Written after the attributes and before the children, so value content comes before
		// child elements.
		if (matchingXMLValue != null)
			storeElementValue(matchingXMLValue, depth + 1, sequence);

		// process child nodes, if not null
		if (children != null)
			storeChildren(children, depth + 1, sequence);
	}

	/**
	 * Given a simple element, store the content from the specified XMLValue
	 * to the specified sequence.
	 * 
	 * @param value
	 * @param depth
	 * @param sequence
	 * @throws TLException
	 */
	private void storeElementValue(XMLValue value, int depth,
			OutputSequence sequence) throws TLException
	{

		// A null value writes nothing here; if there are also no children, the start event was
		// already marked nil.
		if (!value.isNullValue())
		{
			if (value.isBinary())
				storeBinaryNode(value, depth, sequence);
			else
				storeTextNode(value, depth, sequence);
		}
	}

	private void storeBinaryNode(XMLValue value, int depth,
			OutputSequence sequence) throws TLException
	{
		int location = 0;
		int available = 0;

		// storeBinaryValue returns a chunk length or -1 at the end; a 0 repeats the call at the
		// same location. For 10000 bytes the chunks are 4096, 4096 and 1808, then -1, then a
		// closing call with length 0 and the final flag true.
		do
		{
			available = value.storeBinaryValue(location, m_byteBuffer);

			if (available > 0)
			{
				sequence.storeBinary(1, null,
						m_byteBuffer, 0, available, depth, false);
				location += available;
			}
		}
		while (available != -1);

		// finished, close node
		sequence.storeBinary(1, null,
				m_byteBuffer, 0, 0, depth, true);
	}

	private void storeTextNode(XMLValue value, int depth,
			OutputSequence sequence) throws TLException
	{
		int location = 0;
		int available = 0;

		// Same chunk protocol as storeBinaryNode, but with chars; each chunk goes to storeText
		// with the final flag false.
		do
		{
			available = value.storeTextValue(location, m_charBuffer);

			if (available > 0)
			{
				m_charReference.reposition(0, available);
				sequence.storeText(1,
						m_charReference, depth, false);
				location += available;
			}
		}
		while (available != -1);

		// finished, close node
		m_charReference.reposition(0, 0);
		sequence.storeText(1, m_charReference,
				depth, true);
	}

	/**
	 * Retrieve the particles from the specified element.
	 * 
	 * @param element
	 * @return
	 */
	private Particle[] getChildParticles(Element element)
	{
		// An Element is passed as a ComplexSchemaComponent here; with no model it has no child
		// particles.
		ParticleModel model = retrieveParticleModel(element);
		if (model != null)
			return model.getRoot().getParticles();

		return null;
	}


	/**
	 * @param particles
	 * @param depth
	 * @param sequence
	 * @throws TLException
	 */
	private void storeChildren(Particle[] particles, int depth,
			OutputSequence sequence) throws TLException
	{
		// Sequences are flattened in place at the same depth, so nesting them does not count
		// toward DEPTH_CAP.
		for (int i = 0; i < particles.length; i++)
		{
			if (particles[i] == null) continue;
			int compositorType = particles[i].getClassId();
			// Wildcard particles produce no output, and a choice aborts the whole walk because no
			// branch is picked.
			if (isAnyType(compositorType)) continue;
			else if (isChoiceType(compositorType))
				throw new ChoiceNotAllowedException();
			else if (isSequenceType(compositorType))
				storeSequence(particles[i].getParticles(), depth, sequence);
			else storeElement(particles[i].getElement(), depth, sequence);
		}
	}

	/**
	 * @param particles
	 * @param depth
	 * @param sequence
	 * @throws TLException
	 */
	private void storeSequence(Particle[] particles, int depth,
			OutputSequence sequence) throws TLException
	{
		// Same dispatch as storeChildren, applied recursively to nested sequence particles.
		for (int i = 0; i < particles.length; i++)
		{
			if (particles[i] != null)
			{
				int type = particles[i].getClassId();
				if (!isAnyType(type))
				{
					if (isChoiceType(type))
						throw new ChoiceNotAllowedException();
					else if (isSequenceType(type))
						storeSequence(particles[i].getParticles(), depth,
								sequence);
					else storeElement(particles[i].getElement(), depth, sequence);
				}

			}
		}
	}

	/**
	 * Store the attributes for the specified Element.
	 * 
	 * @param attribute
	 * @param depth
	 * @param sequence
	 * @throws TLException
	 */
	private void storeAttribute(Attribute attribute, int depth,
			OutputSequence sequence) throws TLException
	{
		XMLValue matchingXMLValue = getMatchingXMLValue(attribute);
		// A missing or null value omits the attribute entirely; no empty attribute is written.
		if (matchingXMLValue == null || matchingXMLValue.isNullValue()) return;
		// Attribute values must be text, so a binary value is rejected.
		if (matchingXMLValue.isBinary()) throw new AttributeNotTextException();

		int basicType = attribute.getBasicType();
		TypeAnnotation typeAnnotation = new TypeAnnotation();
		typeAnnotation.setSchemaType(m_validationDocument
				.getType(SchemaTypeFactory.getInstance()
						.getSchemaType(basicType).getQName()));
		typeAnnotation.setTypedValue(TypedValueFactory
				.typedValueFor(basicType));
		
		int position = 0;
		int retrieved = 0;
		// Each text chunk is a separate storeAttribute call with the final flag false and the type
		// annotation attached. For 5000 chars that gives 4096 and 904 before -1.
		do
		{
			retrieved = matchingXMLValue.storeTextValue(position, m_charBuffer);

			if (retrieved > 0)
			{
				m_charReference.reposition(0, retrieved);
				sequence.storeAttribute(1, null,
						lookupName(attribute.getName()), m_charReference,
						depth, typeAnnotation, null, false);
				position += retrieved;
			}
		}
		while (retrieved != -1);

		/* flush */
		m_charReference.reposition(0, 0);
		// The closing call carries an empty value and no annotation.
		sequence.storeAttribute(1, null,
				lookupName(attribute.getName()), m_charReference, depth, null,
				null, true);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#getDocumentURI()
	 */
	public CharArrayReference getDocumentURI() throws TLException
	{
		throw new UnsupportedOperationException();
	}

	/*
	 *  (non-Javadoc)
	 * @see com.drabenix.xquery.io.OutputSequenceProvider#release()
	 */
	public void release() throws TLException
	{

	}

	/**
	 * Retrieves the associated ParticleModel from a SchemaComponent.
	 * 
	 * @param cType
	 *            The component to process.
	 * @return The ComplexType's particle model or null if none.
	 */
	protected ParticleModel retrieveParticleModel(ComplexSchemaComponent cType)
	{
		// When the base is a complex type, its particle model is used instead of the component's
		// own; otherwise the component's own model, possibly null, is returned.
		ParticleModel model = null;
		SchemaComponent base = cType.getBase();
		if (isComplexType(base))
			model = ((ComplexSchemaComponent) base).getParticleModel();
		else model = cType.getParticleModel();
		return model;
	}

	private boolean isComplexType(SchemaComponent component)
	{
		// Null-safe, so a component with no base falls through to its own model.
		return component != null && component.getClassId() == SchemaComponent.COMPLEX_TYPE;
	}

	private boolean isAnyType(int type)
	{
		return type == Particle.ANY;
	}

	private boolean isChoiceType(int type)
	{
		return type == Particle.CHOICE;
	}

	private boolean isSequenceType(int type)
	{
		return type == Particle.SEQUENCE;
	}

	private QName lookupName(QName name)
	{
		// The table returns its QName for the namespace and local-name pair.
		if (m_nameTable != null)
			return m_nameTable.get(name.getNamespaceURI(), name.getLocalName());
		return name;
	}

	private XMLValue getMatchingXMLValue(SchemaComponent component)
	{
		XMLValue matchingXMLValue = null;

		// With annotations, a component without one gets no value; otherwise the map is keyed by
		// the component's local name.
		if (m_useAnnotations)
		{
			XMLValueAnnotation annotation = (XMLValueAnnotation) component
					.getAnnotation();
			if (annotation != null)
				matchingXMLValue = (XMLValue) m_xmlValues
						.get(new CharString(annotation.getXMLValueName()));
		}
		else matchingXMLValue = (XMLValue) m_xmlValues.get(component.getName()
				.getLocalName());
		return matchingXMLValue;
	}
}
