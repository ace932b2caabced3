/*
 * Tells Castor how to map FulltextType to and from the full-text element. The constructor
 * registers two attribute descriptors, each with an anonymous handler that reads and writes the
 * target through its getters and setters. The status attribute goes through an enum handler.
 * match-by-context is a primitive boolean guarded by its has-flag, so an unset value is left out
 * of the output. The methods below give Castor the fixed element name and namespace, and return
 * this object as its own validator.
 */
package com.drabenix.server.dataobjects.tlx;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps FulltextType to the "full-text" element in the tig namespace.
 */
public class FulltextTypeDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public FulltextTypeDescriptor() {
        super();
        // The element is matched in this namespace on read and written in it on output; nsPrefix
        // is never assigned, so getNameSpacePrefix returns null.
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "full-text";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _status
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.tlx.types.FulltextStatus.class, "_status", "status", NodeType.Attribute);
        // Immutable marks the value as one that Castor replaces through setValue rather than
        // changes in place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FulltextType target = (FulltextType) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FulltextType target = (FulltextType) object;
                    target.setStatus((com.drabenix.server.dataobjects.tlx.types.FulltextStatus) value);
                } catch (Exception ex) {
                    // Any failure, such as a value that is not a FulltextStatus, becomes an
                    // IllegalStateException that carries only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Attributes hold simple values, so the handler never has to create an object for
                // Castor to fill.
                return null;
            }
        });
        // The enum handler wraps the inner one, turning the attribute text into a FulltextStatus
        // before setValue and the status back into text after getValue.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.tlx.types.FulltextStatus.class, handler));
        addFieldDescriptor(desc);

        //-- _matchByContext
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_matchByContext", "match-by-context", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                FulltextType target = (FulltextType) object;
                // Returning null while the flag is unset makes Castor omit the attribute; once the
                // flag is set, false is still written as match-by-context="false".
                if (!target.hasMatchByContext()) return null;
                return Boolean.valueOf(target.getMatchByContext());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    FulltextType target = (FulltextType) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // Returning here leaves the target's value and its has-flag as they
                        // already were.
                        return;
                    }
                    target.setMatchByContext(((Boolean) value).booleanValue());
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.tlx.FulltextTypeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // identity is never assigned in this class, so this returns null.
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.tlx.FulltextType.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // Returning itself makes Castor validate through the attribute descriptors added in the
        // constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
