package com.drabenix.validation.compiler.schema;

import com.drabenix.validation.SchemaComponent;

/**
 * Turns the xs:annotation of a schema component into the object kept as the component's annotation
 * ({@link SchemaComponent#getAnnotation()}). It is registered with {@link SchemaCompiler#annotate} for the
 * component kinds it handles.
 */
public interface ComponentAnnotator {

	/**
	 * @param component the compiled component
	 * @param annotation the component's xs:annotation element as XML text
	 * @return the annotation to keep, or null to keep none
	 */
	Object annotate(SchemaComponent component, String annotation);
}
