/*
 * Tells Castor how RelationshipData maps to XML. Role and name become attributes of the
 * relationship-data element, and each Tlserver becomes a repeated tlserver child element. Each
 * field gets an anonymous XMLFieldHandler that calls the data class's getter and setter, and the
 * role handler is wrapped in an EnumFieldHandler to convert between attribute text and
 * RecoveryRole. The list field is multivalued, so unmarshalling calls setValue once per child and
 * appends it.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps RelationshipData to the "relationship-data" element in the tig
 * namespace.
 */
public class RelationshipDataDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public RelationshipDataDescriptor() {
        super();
        // The sequence compositor governs the child elements; the two attributes are not part of
        // that element sequence.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "relationship-data";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _role
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.RecoveryRole.class, "_role", "role", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RelationshipData target = (RelationshipData) object;
                return target.getRole();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RelationshipData target = (RelationshipData) object;
                    // A value that is not a RecoveryRole fails the cast and surfaces as
                    // IllegalStateException with the cause's text.
                    target.setRole((com.drabenix.server.dataobjects.types.RecoveryRole) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // The plain handler deals in RecoveryRole objects. EnumFieldHandler around it turns
        // attribute text into a RecoveryRole and back, so the cast in setValue sees the converted
        // value.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.RecoveryRole.class, handler));
        addFieldDescriptor(desc);

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RelationshipData target = (RelationshipData) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RelationshipData target = (RelationshipData) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Neither attribute gets a namespace URI or a FieldValidator, so both are namespace-less
        // and may be absent.
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _tlserverList
        desc = new XMLFieldDescriptorImpl(Tlserver.class, "_tlserverList", "tlserver", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RelationshipData target = (RelationshipData) object;
                // Marshalling receives the whole array and writes one tlserver element per entry,
                // in list order.
                return target.getTlserver();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RelationshipData target = (RelationshipData) object;
                    // Called once per tlserver element, so the list grows by one each time. The
                    // handler never clears the list, so servers already present stay.
                    target.addTlserver((Tlserver) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives Castor an empty Tlserver to fill from the child element before setValue
                // adds it.
                return new Tlserver();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Multivalued lets Castor accept several tlserver children and route each through
        // setValue.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        // The default FieldValidator is attached after addFieldDescriptor. No minimum occurrence
        // is set, so zero tlserver children pass validation.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.RelationshipDataDescriptor()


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
        return com.drabenix.server.dataobjects.RelationshipData.class;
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
