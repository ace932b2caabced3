/*
 * Holds one logging setting as read from or written to XML: a name, whether it is enabled, a
 * level, a log file name, a maximum file size kept as text, and a maximum backup count. The two
 * primitive properties, enabled and maxBackupIndex, each carry a companion has-flag that their
 * setters raise. This lets code tell a value that was set from the primitive default. Copying,
 * validation and XML writing all go through Castor, using the mapping in LoggingConfigDescriptor.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A logging service of a data source: its log file, level and rollover.
 */
public class LoggingConfig implements java.io.Serializable {

    private java.lang.String _name;
    /**
     * Meaningful only when _has_enabled is true; otherwise false is just the field default.
     */
    private boolean _enabled;
    /**
     * Raised by setEnabled; no method in this class lowers it again.
     */
    private boolean _has_enabled;
    private com.drabenix.server.dataobjects.types.LogLevel _level;
    private java.lang.String _fileName;
    /**
     * Kept as text; nothing here parses or range-checks the size.
     */
    private java.lang.String _maxFileSize;
    /**
     * Meaningful only when _has_maxBackupIndex is true; otherwise it holds the default 0.
     */
    private int _maxBackupIndex;
    private boolean _has_maxBackupIndex;


    public LoggingConfig() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Resolves classes with the loader that loaded this class.
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof LoggingConfig) {
            LoggingConfig temp = (LoggingConfig) obj;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            if (this._enabled != temp._enabled) return false;
            // The has-flags are compared too. A config after setEnabled(false) and a fresh config
            // both hold false, but their flags are true and false, so they are not equal.
            if (this._has_enabled != temp._has_enabled) return false;
            if (!java.util.Objects.equals(this._level, temp._level)) return false;
            if (!java.util.Objects.equals(this._fileName, temp._fileName)) return false;
            if (!java.util.Objects.equals(this._maxFileSize, temp._maxFileSize)) return false;
            if (this._maxBackupIndex != temp._maxBackupIndex) return false;
            // Likewise, a config after setMaxBackupIndex(0) differs from one whose index was never
            // set, even though both fields hold 0.
            if (this._has_maxBackupIndex != temp._has_maxBackupIndex) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Returns false when the value was never set; call hasEnabled to tell that case from an
     * explicit false.
     */
    public boolean getEnabled() {
        return this._enabled;
    }//-- boolean getEnabled() 

    public java.lang.String getFileName() {
        return this._fileName;
    }//-- java.lang.String getFileName() 

    public com.drabenix.server.dataobjects.types.LogLevel getLevel() {
        return this._level;
    }//-- com.drabenix.server.dataobjects.types.LogLevel getLevel() 

    /**
     * Returns 0 when the value was never set; check hasMaxBackupIndex first.
     */
    public int getMaxBackupIndex() {
        return this._maxBackupIndex;
    }//-- int getMaxBackupIndex() 

    public java.lang.String getMaxFileSize() {
        return this._maxFileSize;
    }//-- java.lang.String getMaxFileSize() 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public boolean hasEnabled() {
        return this._has_enabled;
    }//-- boolean hasEnabled() 

    public boolean hasMaxBackupIndex() {
        return this._has_maxBackupIndex;
    }//-- boolean hasMaxBackupIndex() 

    public boolean isValid() {
        try {
            // Only ValidationException becomes false; any other exception thrown from validate
            // passes through to the caller.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor writes the logging element described by LoggingConfigDescriptor to the writer.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
        // Marks the value as present, so the descriptor's getter returns it and it is written out
        // when marshalling.
        this._has_enabled = true;
    }//-- void setEnabled(boolean) 

    public void setFileName(java.lang.String fileName) {
        this._fileName = fileName;
    }//-- void setFileName(java.lang.String) 

    public void setLevel(com.drabenix.server.dataobjects.types.LogLevel level) {
        this._level = level;
    }//-- void setLevel(com.drabenix.server.dataobjects.types.LogLevel) 

    public void setMaxBackupIndex(int maxBackupIndex) {
        this._maxBackupIndex = maxBackupIndex;
        // Marks the index as present; this is what lets the descriptor write a 0 instead of
        // leaving the element out.
        this._has_maxBackupIndex = true;
    }//-- void setMaxBackupIndex(int) 

    public void setMaxFileSize(java.lang.String maxFileSize) {
        this._maxFileSize = maxFileSize;
    }//-- void setMaxFileSize(java.lang.String) 

    public void setName(java.lang.String name) {
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is made per call and checks this object against its descriptor. That
        // descriptor marks name required, so a config with a null name makes validate throw.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
