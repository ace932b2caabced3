/*
 * Describes to Castor how PluginsType maps to XML: the element is named pluginsType and holds a
 * sequence of repeated plugin elements, each one string of the list. The anonymous field handler
 * is the bridge between the two: marshalling reads the whole list at once as an array, while
 * unmarshalling calls setValue once per element, appending in document order.
 */
package com.drabenix.server.plugin.genplugin;

public class PluginsTypeDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
	private java.lang.String nsPrefix;
	private java.lang.String nsURI;
	private java.lang.String xmlName;
	private org.exolab.castor.xml.XMLFieldDescriptor identity;

	public PluginsTypeDescriptor() {
		super();
		xmlName = "pluginsType";
		setCompositorAsSequence();
		org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = null;
		org.exolab.castor.mapping.FieldHandler handler = null;
		org.exolab.castor.xml.FieldValidator fieldValidator = null;

		//-- initialize element descriptors

		//-- _pluginList
		desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(java.lang.String.class, "_pluginList", "plugin", org.exolab.castor.xml.NodeType.Element);
		handler = new org.exolab.castor.xml.XMLFieldHandler() {
			public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
				PluginsType target = (PluginsType) object;
				return target.getPlugin();
			}

			public void setValue(java.lang.Object object, java.lang.Object value) throws IllegalStateException, IllegalArgumentException {
				try {
					PluginsType target = (PluginsType) object;
					// Any failure, including a value that is not a String, is rethrown as
					// IllegalStateException carrying only the original's text.
					target.addPlugin((java.lang.String) value);
				} catch (Exception ex) {
					throw new IllegalStateException(ex.toString());
				}
			}

			public java.lang.Object newInstance(java.lang.Object parent) {
				return new java.lang.String();
			}
		};
		desc.setHandler(handler);
		// Multivalued makes Castor treat the array from getValue as several plugin elements rather
		// than one value.
		desc.setMultivalued(true);
		addFieldDescriptor(desc);

		//-- validation code for: _pluginList
		fieldValidator = new org.exolab.castor.xml.FieldValidator();
		{ //-- local scope
			org.exolab.castor.xml.validators.NameValidator typeValidator;
			typeValidator = new org.exolab.castor.xml.validators.NameValidator((short) 0);
			// A minimum of zero lets a pluginsType with no plugin children pass validation.
			fieldValidator.setMinOccurs(0);
			fieldValidator.setValidator(typeValidator);
		}
		desc.setValidator(fieldValidator);
	}

	public org.exolab.castor.mapping.AccessMode getAccessMode() {
		return null;
	}

	public org.exolab.castor.mapping.ClassDescriptor getExtends() {
		return null;
	}

	public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
		return identity;
	}

	public java.lang.Class getJavaClass() {
		return com.drabenix.server.plugin.genplugin.PluginsType.class;
	}

	public java.lang.String getNameSpacePrefix() {
		return nsPrefix;
	}

	public java.lang.String getNameSpaceURI() {
		return nsURI;
	}

	/**
	 * The descriptor acts as its own type validator, which is how the field validator attached in
	 * the constructor takes effect.
	 */
	public org.exolab.castor.xml.TypeValidator getValidator() {
		return this;
	}

	public java.lang.String getXMLName() {
		return xmlName;
	}
}
