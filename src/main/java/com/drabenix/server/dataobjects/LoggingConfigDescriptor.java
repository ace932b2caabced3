/*
 * Tells Castor how to convert a LoggingConfig to and from a logging element in the tig namespace.
 * Name, enabled and level map to attributes; file-name, max-file-size and max-backup-index map to
 * child elements, in that sequence. The constructor builds each field descriptor with an anonymous
 * handler over LoggingConfig's getters and setters, and adds them in the order they appear in XML.
 * The two primitive fields rely on LoggingConfig's has-flags: their handlers return null for a
 * value that was never set, and they skip null on the way in. Only the name attribute is required,
 * through its required flag and a validator with a minimum of one.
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
 * Castor class descriptor that maps LoggingConfig to the "logging" element in the tig namespace.
 */
public class LoggingConfigDescriptor extends XMLClassDescriptorImpl {

    /**
     * Never assigned, so getNameSpacePrefix returns null; identity is likewise never set and
     * getIdentity returns null.
     */
    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public LoggingConfigDescriptor() {
        super();
        // Child elements form a sequence, so they go in the order their descriptors are added:
        // file-name, then max-file-size, then max-backup-index.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "logging";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                LoggingConfig target = (LoggingConfig) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    LoggingConfig target = (LoggingConfig) object;
                    target.setName((java.lang.String) value);
                } catch (Exception ex) {
                    // Any failure, such as a non-String value, is rethrown as
                    // IllegalStateException holding only the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Marks the name attribute as required, so validating a config whose name is null fails.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        // The validator is created after addFieldDescriptor but still applies, because desc is the
        // same object that was already registered.
        fieldValidator = new FieldValidator();
        { //-- local scope
            // Requires at least one occurrence; together with setRequired, this rejects a missing
            // name attribute.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _enabled
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_enabled", "enabled", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                LoggingConfig target = (LoggingConfig) object;
                // An unset enabled returns null, so the attribute is left out when writing instead
                // of appearing as false.
                if (!target.hasEnabled()) return null;
                return Boolean.valueOf(target.getEnabled());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    LoggingConfig target = (LoggingConfig) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        // A null value returns without calling setEnabled, leaving the target
                        // untouched, so _has_enabled keeps its current value.
                        return;
                    }
                    // Unboxes the value and calls setEnabled, which also raises the has-flag; a
                    // non-Boolean value fails the cast and is rethrown below as
                    // IllegalStateException.
                    target.setEnabled(((Boolean) value).booleanValue());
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

        //-- _level
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.dataobjects.types.LogLevel.class, "_level", "level", NodeType.Attribute);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                LoggingConfig target = (LoggingConfig) object;
                return target.getLevel();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    LoggingConfig target = (LoggingConfig) object;
                    target.setLevel((com.drabenix.server.dataobjects.types.LogLevel) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // Returns null because EnumFieldHandler builds the enumerated value from the
                // attribute text.
                return null;
            }
        });
        // EnumFieldHandler converts the level attribute text to a LogLevel and back, wrapped
        // around the plain handler above.
        desc.setHandler(new EnumFieldHandler(com.drabenix.server.dataobjects.types.LogLevel.class, handler));
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _fileName
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_fileName", "file-name", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                LoggingConfig target = (LoggingConfig) object;
                return target.getFileName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    LoggingConfig target = (LoggingConfig) object;
                    target.setFileName((java.lang.String) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        // Each element descriptor carries the tig namespace itself; none is set on the attributes
        // above.
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        //-- _maxFileSize
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_maxFileSize", "max-file-size", NodeType.Element);
        desc.setImmutable(true);
        // The maximum file size stays a string end to end; no size unit is parsed.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                LoggingConfig target = (LoggingConfig) object;
                return target.getMaxFileSize();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    LoggingConfig target = (LoggingConfig) object;
                    target.setMaxFileSize((java.lang.String) value);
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

        //-- _maxBackupIndex
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_maxBackupIndex", "max-backup-index", NodeType.Element);
        // An Integer.TYPE field backed by LoggingConfig's has-flag, using the same scheme as
        // enabled.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                LoggingConfig target = (LoggingConfig) object;
                // An unset index returns null, so no max-backup-index element is written rather
                // than a 0.
                if (!target.hasMaxBackupIndex()) return null;
                return Integer.valueOf(target.getMaxBackupIndex());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    LoggingConfig target = (LoggingConfig) object;
                    // a null value clears the optional element
                    if (value == null) {
                        // On null, returns with the target untouched, so _has_maxBackupIndex keeps
                        // its current value.
                        return;
                    }
                    // Sets the value through setMaxBackupIndex, which raises the has-flag. For
                    // example, element text 5 arrives as Integer 5, after which
                    // getMaxBackupIndex() is 5 and hasMaxBackupIndex() is true.
                    target.setMaxBackupIndex(((Integer) value).intValue());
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
    } //-- com.drabenix.server.dataobjects.LoggingConfigDescriptor()


    public AccessMode getAccessMode() {
        return null;
    }

    public ClassDescriptor getExtends() {
        // No parent class descriptor, so only the six fields added in the constructor are mapped.
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    public Class getJavaClass() {
        // Tells Castor which class these six fields belong to.
        return com.drabenix.server.dataobjects.LoggingConfig.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    public TypeValidator getValidator() {
        // The descriptor is its own validator, so the minimum-one validator on name set in the
        // constructor is applied.
        return this;
    }

    public String getXMLName() {
        return xmlName;
    }

}
