/*
 * Builds, once per instance, the Castor mapping between BackupLogType and its XML form: seven
 * attributes (type, backup-type, level, status, start, end, hostname) and four child elements
 * (base, file, error, and the repeating uri). Each field gets an anonymous XMLFieldHandler whose
 * getValue reads a BackupLogType getter and whose setValue casts the value and calls the matching
 * setter, turning any failure into IllegalStateException. Enum and date fields wrap that handler
 * in a converter, so the inner handler sees typed values rather than text. Attributes are added
 * first, then elements, and the element order sets the sequence Castor expects.
 */
package com.drabenix.server.dataobjects;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.handlers.DateFieldHandler;
import org.exolab.castor.xml.handlers.EnumFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps BackupLogType to the "backup" element in the tig namespace.
 */
public class BackupLogTypeDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null and the marshaller picks the prefix.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    /**
     * Never assigned either, so getIdentity returns null.
     */
    private XMLFieldDescriptor identity;


    public BackupLogTypeDescriptor() {
        super();
        // Child elements form a sequence in the order added below: base, file, error, then uri;
        // attributes are outside that order.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "backup";
        XMLFieldDescriptorImpl desc = null;
        // Reassigned for every field, so each descriptor gets its own handler before
        // addFieldDescriptor registers it.
        XMLFieldHandler handler = null;
        //-- initialize attribute descriptors

        //-- _type
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupRunType.class, "_type", "type", NodeType.Attribute);
        // The XML attribute named type holds the run type; the backup type goes to the separate
        // backup-type attribute.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                // Returns the stored BackupRunType, possibly null; the enum wrapper turns it into
                // attribute text on output.
                return target.getType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    // The cast holds because the EnumFieldHandler wrapper converts the attribute
                    // text to a BackupRunType before calling this handler.
                    target.setType((com.drabenix.server.dataobjects.types.BackupRunType) value);
                } catch (Exception ex) {
                    // A ClassCastException, for instance, surfaces as IllegalStateException with
                    // only its message text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Null because no empty object is needed: the value is built from the attribute
                // text, not filled in afterwards.
                return null;
            }
        });
        // Registers the converting wrapper rather than the inner handler, so text in the XML
        // becomes a BackupRunType and back.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupRunType.class, handler));
        addFieldDescriptor(desc);

        //-- _backupType
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupType.class, "_backupType", "backup-type", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getBackupType();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    target.setBackupType((com.drabenix.server.dataobjects.types.BackupType) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // Same wrapping for BackupType: the backup-type attribute text is converted to and from a
        // BackupType value.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupType.class, handler));
        addFieldDescriptor(desc);

        //-- _level
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupLevel.class, "_level", "level", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getLevel();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    target.setLevel((com.drabenix.server.dataobjects.types.BackupLevel) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // Same conversion for BackupLevel on the level attribute.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupLevel.class, handler));
        addFieldDescriptor(desc);

        //-- _status
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.BackupStatus.class, "_status", "status", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getStatus();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    target.setStatus((com.drabenix.server.dataobjects.types.BackupStatus) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // Same for BackupStatus; the four enum attributes differ only in type, attribute name and
        // accessor.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.BackupStatus.class, handler));
        addFieldDescriptor(desc);

        //-- _start
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_start", "start", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getStart();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    // Receives a Date already parsed from the attribute text by the
                    // DateFieldHandler wrapper.
                    target.setStart((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Gives a Date holding the current time when Castor asks for a fresh instance.
                return new java.util.Date();
            }
        });
        // DateFieldHandler converts between the Date and its XML date-time text, so start is
        // written as an attribute string.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);

        //-- _end
        desc = new XMLFieldDescriptorImpl(java.util.Date.class, "_end", "end", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getEnd();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    target.setEnd((java.util.Date) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new java.util.Date();
            }
        });
        // end uses the same date conversion as start.
        desc.setHandler(new DateFieldHandler(handler));
        addFieldDescriptor(desc);

        //-- _hostname
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_hostname", "hostname", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getHostname();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    // Strings pass through with no conversion.
                    target.setHostname((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        // Strings need no converter, so hostname registers the inner handler directly.
        desc.setHandler(handler);
        // Last attribute; every descriptor after this one is a child element.
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _base
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_base", "base", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getBase();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    // Stores the element's text content as given.
                    target.setBase((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Unlike the attributes, each element descriptor carries the namespace, so base is written
        // as a qualified child element.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _file
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_file", "file", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getFile();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    target.setFile((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // file is qualified the same way and follows base in the sequence.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _error
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_error", "error", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                return target.getError();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    target.setError((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // error follows file in the sequence; when the element is absent, the field stays null on
        // the object.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _uriList
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_uriList", "uri", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                BackupLogType target = (BackupLogType) object;
                // Hands Castor the whole array, which it writes as one uri element per entry in
                // list order; an empty list writes none.
                return target.getUri();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    BackupLogType target = (BackupLogType) object;
                    // Appends one string per uri element, so two elements with text a and b leave
                    // the list as [a, b].
                    target.addUri((java.lang.String) value);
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
        // Marks uri as repeating, so Castor reads the whole array at once and calls setValue once
        // per element.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
    } //-- com.drabenix.server.dataobjects.BackupLogTypeDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // Null means BackupLogType has no superclass descriptor to inherit fields from.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Ties this descriptor to BackupLogType, the class every handler above casts its target
        // to.
        return com.drabenix.server.dataobjects.BackupLogType.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own TypeValidator, so validating a BackupLogType runs the checks
        // of the field descriptors built in the constructor.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
