/*
 * Maps an UpgradeConstraint to an "upgrade" element that carries two attributes, version and
 * class, each read and written through the object's getters and setters. Both attributes are
 * required, so validation fails when either value is null. No compositor is set because the
 * mapping declares no child elements.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps UpgradeConstraint to the "upgrade" element in the tig
 * namespace.
 */
public class UpgradeConstraintDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public UpgradeConstraintDescriptor() {
        super();
        // The element is qualified by this namespace URI; the two attributes below get no
        // namespace of their own.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "upgrade";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _version
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_version", "version", NodeType.Attribute);
        // Plain String values are set whole through setValue, and newInstance has nothing to
        // create for them.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UpgradeConstraint target = (UpgradeConstraint) object;
                return target.getVersion();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UpgradeConstraint target = (UpgradeConstraint) object;
                    target.setVersion((java.lang.String) value);
                } catch (Exception ex) {
                    // A non-String value fails the cast and lands here; the original exception's
                    // text becomes the IllegalStateException message.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Required plus minOccurs 1 below means an UpgradeConstraint with a null version fails
        // validate, and isValid returns false for it.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _clazz
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_clazz", "class", NodeType.Attribute);
        // The XML attribute named "class" is stored in _clazz through getClazz and setClazz.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                UpgradeConstraint target = (UpgradeConstraint) object;
                return target.getClazz();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    UpgradeConstraint target = (UpgradeConstraint) object;
                    target.setClazz((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // This attribute is also required, so both must be set. For example, a constraint with
        // version set but class null still fails validation.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        // The validator is attached after registration and still takes effect, because the
        // registered descriptor is the same object desc points to.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.UpgradeConstraintDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Ties the descriptor to UpgradeConstraint, so marshalling an UpgradeConstraint resolves
        // to the "upgrade" element.
        return com.drabenix.server.dataobjects.UpgradeConstraint.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
