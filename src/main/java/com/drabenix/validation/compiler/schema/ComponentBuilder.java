/*
 * Walks the global elements, the global attributes and then the named types of a Xerces schema
 * model, making one validation component for each Xerces object. An identity map memoises the
 * results, so repeated references reach the same component. element(), attribute() and the
 * complex-type branch of type() register their component before resolving types or particles, so a
 * recursive content model finds the component being built instead of recursing without end. Named
 * built-in types come from BasicTypes when it knows them. After a component is defined, the
 * annotators registered for its kind may attach one annotation from its xs:annotation.
 */
package com.drabenix.validation.compiler.schema;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.Attribute;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.CompiledDocument;
import com.drabenix.validation.ComplexSchemaComponent;
import com.drabenix.validation.Element;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.model.AttributeModel;
import com.drabenix.validation.model.ParticleModel;
import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;

import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;

import javax.xml.XMLConstants;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the components of a validation document from the schema component model Xerces made: element and
 * attribute declarations, type definitions and their particles. Each Xerces component gives one component,
 * so recursive models refer to the same objects; built-in types are those of {@link BasicTypes}.
 */
final class ComponentBuilder {

	/**
	 * Namespace that marks a type as built-in.
	 */
	private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	private final CompiledDocument m_document;
	/**
	 * Annotators keyed by component class id, as given by the caller.
	 */
	private final Map<Integer, List<ComponentAnnotator>> m_annotators;
	/**
	 * Keyed by identity so each Xerces object maps to exactly one component, whatever its equals
	 * does.
	 */
	private final Map<XSObject, SchemaComponent> m_built = new IdentityHashMap<XSObject, SchemaComponent>();

	ComponentBuilder(CompiledDocument document, Map<Integer, List<ComponentAnnotator>> annotators) {
		m_document = document;
		m_annotators = annotators;
	}

	/**
	 * Local declarations and anonymous types are not listed by getComponents; they are built when
	 * reached through these.
	 */
	void build(XSModel model) {
		XSNamedMap elements = model.getComponents(XSConstants.ELEMENT_DECLARATION);
		for (int i = 0; i < elements.getLength(); i++)
			element((XSElementDeclaration) elements.item(i));
		XSNamedMap attributes = model.getComponents(XSConstants.ATTRIBUTE_DECLARATION);
		for (int i = 0; i < attributes.getLength(); i++)
			attribute((XSAttributeDeclaration) attributes.item(i));
		XSNamedMap types = model.getComponents(XSConstants.TYPE_DEFINITION);
		for (int i = 0; i < types.getLength(); i++)
			type((XSTypeDefinition) types.item(i));
	}

	private QName name(XSObject component) {
		return m_document.getQNameTable().get(component.getNamespace(), component.getName());
	}

	/**
	 * Recording before resolving further is what lets recursive references hit the map.
	 */
	private void register(SchemaComponent component, XSObject source, boolean global) {
		m_built.put(source, component);
		m_document.add(component, global);
	}

	private Element element(XSElementDeclaration declaration) {
		Element element = (Element) m_built.get(declaration);
		if (element == null) {
			element = new Element(name(declaration));
			// Local declarations are added to the document but not as global components.
			register(element, declaration, declaration.getScope() == XSConstants.SCOPE_GLOBAL);
			element.setNillable(declaration.getNillable());
			// The element gets only its type as a base; its content rules come from that type.
			element.define(type(declaration.getTypeDefinition()), null, null, ComplexSchemaComponent.CONTENT_ANY);
			annotate(element, declaration.getAnnotations());
		}
		return element;
	}

	private Attribute attribute(XSAttributeDeclaration declaration) {
		Attribute attribute = (Attribute) m_built.get(declaration);
		if (attribute == null) {
			attribute = new Attribute(name(declaration), null);
			register(attribute, declaration, declaration.getScope() == XSConstants.SCOPE_GLOBAL);
			attribute.setType(type(declaration.getTypeDefinition()));
			annotate(attribute, declaration.getAnnotations());
		}
		return attribute;
	}

	private SchemaComponent type(XSTypeDefinition definition) {
		SchemaComponent type = m_built.get(definition);
		if (type != null)
			return type;
		// A named built-in type that BasicTypes does not know falls through and is built from its
		// Xerces definition.
		if (XS.equals(definition.getNamespace()) && !definition.getAnonymous()) {
			type = BasicTypes.getInstance().getType(name(definition));
			if (type != null)
				return type;
		}
		QName name = definition.getAnonymous() ? null : name(definition);
		if (definition.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
			XSSimpleTypeDefinition simple = (XSSimpleTypeDefinition) definition;
			type = new SchemaComponent(SchemaComponent.SIMPLE_TYPE, name, basicType(simple));
			type.setVariety(variety(simple));
			register(type, definition, name != null);
			annotate(type, simple.getAnnotations());
			return type;
		}
		XSComplexTypeDefinition complex = (XSComplexTypeDefinition) definition;
		ComplexSchemaComponent component = new ComplexSchemaComponent(SchemaComponent.COMPLEX_TYPE, name);
		// Registered before the base type and particles are resolved, so a type that contains
		// itself refers back to this component.
		register(component, definition, name != null);
		// Xerces gives the root complex type itself as its base; the check stops the recursion
		// there.
		SchemaComponent base = complex.getBaseType() == complex ? null : type(complex.getBaseType());
		XSParticle particle = complex.getParticle();
		component.define(base, particle == null ? null : new ParticleModel(group(particle(particle))),
				attributes(complex.getAttributeUses()), complex.getContentType());
		// With simple content, the type's values take the basic type and variety of that simple
		// type.
		if (complex.getSimpleType() != null) {
			XSSimpleTypeDefinition simple = complex.getSimpleType();
			component.setBasicType(basicType(simple));
			component.setVariety(variety(simple));
		}
		annotate(component, complex.getAnnotations());
		return component;
	}

	/** The id of the built-in type a simple type's values belong to: the nearest built-in ancestor's. */
	private static int basicType(XSSimpleTypeDefinition simple) {
		// A user-defined or anonymous list takes its item type's id, and a union takes
		// anySimpleType; built-in lists are found by name in the loop below.
		if (!XS.equals(simple.getNamespace()) || simple.getAnonymous()) {
			if (simple.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST)
				return basicType(simple.getItemType());
			if (simple.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION)
				return DataTypes.ANY_SIMPLE_TYPE;
		}
		// Climbs the base chain to the first named built-in that DataTypes knows: a type myInt
		// restricting xs:int gives xs:int's id.
		for (XSTypeDefinition type = simple; type != null && type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE;
				type = type.getBaseType()) {
			int id = XS.equals(type.getNamespace()) && !type.getAnonymous() ? DataTypes.getIdByName(type.getName()) : -1;
			if (id >= 0)
				return id;
		}
		return DataTypes.ANY_SIMPLE_TYPE;
	}

	private static int variety(XSSimpleTypeDefinition simple) {
		switch (simple.getVariety()) {
		case XSSimpleTypeDefinition.VARIETY_LIST:
			return SchemaComponent.LIST;
		case XSSimpleTypeDefinition.VARIETY_UNION:
			return SchemaComponent.UNION;
		default:
			return SchemaComponent.ATOMIC;
		}
	}

	private AttributeModel attributes(XSObjectList uses) {
		if (uses == null || uses.getLength() == 0)
			return null;
		Attribute[] attributes = new Attribute[uses.getLength()];
		for (int i = 0; i < attributes.length; i++)
			attributes[i] = attribute(((XSAttributeUse) uses.item(i)).getAttrDeclaration());
		return new AttributeModel(attributes);
	}

	/** The root of a particle model is always a group. */
	private static Particle group(Particle particle) {
		int id = particle.getClassId();
		// A root that is not a group is wrapped in a 1..1 sequence; a lone wildcard becomes
		// sequence{any}.
		return id == Particle.SEQUENCE || id == Particle.CHOICE ? particle
				: new Particle(Particle.SEQUENCE, 1, 1, new Particle[] { particle });
	}

	private Particle particle(XSParticle particle) {
		int min = particle.getMinOccurs();
		int max = particle.getMaxOccursUnbounded() ? Particle.UNBOUNDED : particle.getMaxOccurs();
		XSTerm term = particle.getTerm();
		if (term.getType() == XSConstants.ELEMENT_DECLARATION) {
			// The element is built or fetched first, so the atomic particle holds its element
			// directly.
			Element element = element((XSElementDeclaration) term);
			return new AtomicParticle(element.getName(), element, min, max);
		}
		if (term.getType() == XSConstants.WILDCARD)
			return new Particle(Particle.ANY, min, max, null);
		XSModelGroup group = (XSModelGroup) term;
		XSObjectList members = group.getParticles();
		Particle[] particles = new Particle[members.getLength()];
		for (int i = 0; i < particles.length; i++)
			particles[i] = particle((XSParticle) members.item(i));
		// Any compositor other than choice, xs:all included, becomes a sequence.
		return new Particle(group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE ? Particle.CHOICE
				: Particle.SEQUENCE, min, max, particles);
	}

	private void annotate(SchemaComponent component, XSObjectList annotations) {
		List<ComponentAnnotator> annotators = m_annotators.get(Integer.valueOf(component.getClassId()));
		if (annotators == null || annotations == null)
			return;
		// Annotations are tried in order, and for each every annotator in registration order; the
		// first non-null result is kept and ends the search, so a component gets at most one
		// annotation.
		for (int i = 0; i < annotations.getLength(); i++) {
			String text = ((XSAnnotation) annotations.item(i)).getAnnotationString();
			for (ComponentAnnotator annotator : annotators) {
				Object annotation = annotator.annotate(component, text);
				if (annotation != null) {
					component.setAnnotation(annotation);
					return;
				}
			}
		}
	}
}
