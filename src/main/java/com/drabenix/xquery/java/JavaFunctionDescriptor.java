package com.drabenix.xquery.java;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.functions.FunctionDescriptor;

/**
 * The descriptor of a deployed Java function: a FunctionDescriptor that also names the deployment
 * (the stored descriptor document) it came from.
 */
public class JavaFunctionDescriptor extends FunctionDescriptor {
	private final CharArrayReference m_descriptorId;

	public JavaFunctionDescriptor(CharArrayReference descriptorId) {
		m_descriptorId = descriptorId;
	}

	public CharArrayReference getDescriptorId() {
		return m_descriptorId;
	}

	@Override
	public boolean isJavaFunction() {
		return true;
	}
}
