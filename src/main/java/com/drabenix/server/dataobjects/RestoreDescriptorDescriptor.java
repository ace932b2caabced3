/*
 * Maps RestoreDescriptor to a restore-descriptor element whose children are a required name
 * element followed by repeated restore elements, both in the parent's namespace. The constructor
 * builds each field descriptor with an anonymous handler that forwards to RestoreDescriptor's
 * accessors. It gives the name a FieldValidator requiring at least one occurrence, and gives the
 * restore log a validator with no bounds set.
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
 * Castor class descriptor that maps RestoreDescriptor to the "restore-descriptor" element in the
 * tig namespace.
 */
public class RestoreDescriptorDescriptor extends XMLClassDescriptorImpl {

    /**
     * nsPrefix and identity are never assigned, so getNameSpacePrefix and getIdentity return null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public RestoreDescriptorDescriptor() {
        super();
        // Sequence compositor: name is registered first, so it is expected before any restore
        // element.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "restore-descriptor";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Element);
        // Marked immutable so that Castor passes a complete String to setValue, which is why
        // newInstance below returns null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreDescriptor target = (RestoreDescriptor) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreDescriptor target = (RestoreDescriptor) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    // Only the text of the failure is kept; the original exception is not attached
                    // as a cause.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Together with the minimum occurrence below, this makes validation fail for an object
        // built with the no-argument constructor that never had setName called.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            // A minimum of one name occurrence; the braces only limit scope and change nothing
            // else.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _restoreList
        desc = new XMLFieldDescriptorImpl(RestoreLogType.class, "_restoreList", "restore", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                RestoreDescriptor target = (RestoreDescriptor) object;
                return target.getRestore();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    RestoreDescriptor target = (RestoreDescriptor) object;
                    // Called once for each restore element, so the entries are appended in
                    // document order to the existing log.
                    target.addRestore((RestoreLogType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Castor fills this empty RestoreLogType from the child element before setValue
                // receives it.
                return new RestoreLogType();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Marks the field as a collection, so every restore element is kept in the log.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        // A fresh validator with no minimum set, unlike the name's, so an empty restore log is not
        // rejected here.
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.RestoreDescriptorDescriptor()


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
        return com.drabenix.server.dataobjects.RestoreDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor serves as its own TypeValidator, which Castor's Validator uses for
        // RestoreDescriptor.validate.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
