/*
 * Maps PkiInfo to a pki-info element in the tig namespace with seven child elements, read and
 * written in a fixed sequence. Each child has an anonymous XMLFieldHandler that calls the matching
 * PkiInfo getter when writing and setter when reading. The three strings and the date are
 * immutable values built from element text; grant-list, key-info and private-key are objects that
 * the handlers create empty for the parser to fill. Nested key-info content is described by
 * PkiInfoChoiceDescriptor, because that element name matches its xmlName. The overridden getters
 * return the class, name and namespace fixed in the constructor.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.DateFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps PkiInfo to the "pki-info" element in the tig namespace.
 */
public class PkiInfoDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public PkiInfoDescriptor() {
        super();
        // Sequence order follows the addFieldDescriptor calls: algorithm, author, description,
        // expiration-date, grant-list, key-info, private-key. Reordering those calls changes the
        // element order written and expected.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "pki-info";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize element descriptors

        //-- _algorithm
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_algorithm", "algorithm", NodeType.Element);
        // Immutable tells Castor a String is set once as a whole value from the element text, not
        // built up as a mutable child object.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfo target = (PkiInfo) object;
                return target.getAlgorithm();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfo target = (PkiInfo) object;
                    target.setAlgorithm((java.lang.String) value);
                } catch (Exception ex) {
                    // Wrong-typed values, such as a non-String reaching setAlgorithm, become
                    // IllegalStateException carrying only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Null because a String is made directly from the element text, so there is no
                // empty instance to hand out.
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // No FieldValidator is set on algorithm, author, description or expiration-date;
        // validators are attached only to the three object-typed elements below.
        addFieldDescriptor(desc);

        //-- _author
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_author", "author", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfo target = (PkiInfo) object;
                return target.getAuthor();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfo target = (PkiInfo) object;
                    target.setAuthor((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _description
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_description", "description", NodeType.Element);
        // Same pattern as algorithm and author: an immutable String element read and written
        // through getDescription and setDescription.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfo target = (PkiInfo) object;
                return target.getDescription();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfo target = (PkiInfo) object;
                    target.setDescription((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _expirationDate
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_expirationDate", "expiration-date", NodeType.Element);
        // Dates are marked immutable too, so a parsed value replaces the field instead of the
        // existing Date being changed in place.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfo target = (PkiInfo) object;
                return target.getExpirationDate();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfo target = (PkiInfo) object;
                    target.setExpirationDate((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns a new Date set to the current time; the stored value comes from the
                // parsed element text, handled by the wrapping DateFieldHandler.
                return new java.util.Date();
            }
        });
        // DateFieldHandler wraps the plain handler to convert between java.util.Date and XML
        // date-time text, so the inner handler only sees Date objects.
        desc.setHandler(new DateFieldHandler(handler));
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _grantList
        desc = new XMLFieldDescriptorImpl(GrantList.class, "_grantList", "grant-list", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfo target = (PkiInfo) object;
                return target.getGrantList();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfo target = (PkiInfo) object;
                    target.setGrantList((GrantList) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty GrantList is created for the parser to fill from the grant-list
                // element's children before setGrantList receives it.
                return new GrantList();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _pkiInfoChoice
        desc = new XMLFieldDescriptorImpl(PkiInfoChoice.class, "_pkiInfoChoice", "key-info", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfo target = (PkiInfo) object;
                return target.getPkiInfoChoice();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfo target = (PkiInfo) object;
                    target.setPkiInfoChoice((PkiInfoChoice) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty PkiInfoChoice is handed out so its public-key and certificate children
                // can be parsed into it.
                return new PkiInfoChoice();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _privateKey
        desc = new XMLFieldDescriptorImpl(PrivateKey.class, "_privateKey", "private-key", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                PkiInfo target = (PkiInfo) object;
                return target.getPrivateKey();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    PkiInfo target = (PkiInfo) object;
                    target.setPrivateKey((PrivateKey) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // An empty PrivateKey is created for the private-key element's content.
                return new PrivateKey();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // As with the other object-typed elements, the validator is attached to the same
        // registered descriptor after addFieldDescriptor and sets no bounds here.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.PkiInfoDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // No parent descriptor, so only the seven fields above make up the mapping.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // Null: the identity field is declared but never assigned in this class.
        return identity;
    }

    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.PkiInfo.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor acts as its own TypeValidator, so PkiInfo.validate ends up checking the
        // field validators registered above.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
