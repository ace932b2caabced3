/*
 * Holds the definition of one node as plain values with getters and setters, and maps to and from
 * XML through Castor. Each int and boolean field pairs with a has flag that its setter raises, so
 * an unset value can be told apart from an explicit 0 or false. No method clears a flag once it is
 * set. Reference fields stay null until set. Equality compares every field including the flags,
 * and copying goes through DataObjectCopier.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * Definition of one node of a collection: its number, parent, kind, name, schema type and
 * storage annotation.
 */
public class NodeDefinitionData implements java.io.Serializable {

    /**
     * Defaults to 0 before setNumber is called; hasNumber tells whether that 0 is real.
     */
    private int _number;
    /**
     * Set only by setNumber and never reset to false.
     */
    private boolean _has_number;
    /**
     * Reads 0 both when unset and when set to 0, so hasParentNode is the only way to tell the two
     * apart.
     */
    private int _parentNode;
    private boolean _has_parentNode;
    private com.drabenix.server.dataobjects.types.NodeTypeType _nodeType;
    private java.lang.String _localName;
    private java.lang.String _namespaceUri;
    private com.drabenix.util.xml.QName _schemaType;
    private java.lang.String _contentType;
    /**
     * Reads false when unset; hasVisible tells whether a value was given.
     */
    private boolean _visible;
    private boolean _has_visible;
    private NodeStorageAnnotation _storageAnnotation;


    public NodeDefinitionData() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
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
        if (obj instanceof NodeDefinitionData) {
            NodeDefinitionData temp = (NodeDefinitionData) obj;
            if (this._number != temp._number) return false;
            // Flags are compared as well. Two objects that both return 0 from getNumber(), one
            // after setNumber(0) and one never set, are not equal.
            if (this._has_number != temp._has_number) return false;
            if (this._parentNode != temp._parentNode) return false;
            if (this._has_parentNode != temp._has_parentNode) return false;
            // Reference fields compare null-safely, so two nulls match and a null never matches a
            // value.
            if (!java.util.Objects.equals(this._nodeType, temp._nodeType)) return false;
            if (!java.util.Objects.equals(this._localName, temp._localName)) return false;
            if (!java.util.Objects.equals(this._namespaceUri, temp._namespaceUri)) return false;
            if (!java.util.Objects.equals(this._schemaType, temp._schemaType)) return false;
            if (!java.util.Objects.equals(this._contentType, temp._contentType)) return false;
            if (this._visible != temp._visible) return false;
            if (this._has_visible != temp._has_visible) return false;
            // Delegates to NodeStorageAnnotation.equals, so how deep this comparison goes depends
            // on that class.
            if (!java.util.Objects.equals(this._storageAnnotation, temp._storageAnnotation)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getContentType() {
        return this._contentType;
    }//-- java.lang.String getContentType() 

    public java.lang.String getLocalName() {
        return this._localName;
    }//-- java.lang.String getLocalName() 

    public java.lang.String getNamespaceUri() {
        return this._namespaceUri;
    }//-- java.lang.String getNamespaceUri() 

    public com.drabenix.server.dataobjects.types.NodeTypeType getNodeType() {
        return this._nodeType;
    }//-- com.drabenix.server.dataobjects.types.NodeTypeType getNodeType() 

    /**
     * Returns 0 for an unset number, so callers that need to know should check hasNumber first.
     */
    public int getNumber() {
        return this._number;
    }//-- int getNumber() 

    public int getParentNode() {
        return this._parentNode;
    }//-- int getParentNode() 

    public com.drabenix.util.xml.QName getSchemaType() {
        return this._schemaType;
    }//-- com.drabenix.util.xml.QName getSchemaType() 

    public NodeStorageAnnotation getStorageAnnotation() {
        return this._storageAnnotation;
    }//-- NodeStorageAnnotation getStorageAnnotation() 

    /**
     * Returns false when never set; hasVisible separates that from an explicit false.
     */
    public boolean getVisible() {
        return this._visible;
    }//-- boolean getVisible() 

    public boolean hasNumber() {
        return this._has_number;
    }//-- boolean hasNumber() 

    public boolean hasParentNode() {
        return this._has_parentNode;
    }//-- boolean hasParentNode() 

    public boolean hasVisible() {
        return this._has_visible;
    }//-- boolean hasVisible() 

    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setContentType(java.lang.String contentType) {
        this._contentType = contentType;
    }//-- void setContentType(java.lang.String) 

    public void setLocalName(java.lang.String localName) {
        this._localName = localName;
    }//-- void setLocalName(java.lang.String) 

    public void setNamespaceUri(java.lang.String namespaceUri) {
        this._namespaceUri = namespaceUri;
    }//-- void setNamespaceUri(java.lang.String) 

    public void setNodeType(com.drabenix.server.dataobjects.types.NodeTypeType nodeType) {
        this._nodeType = nodeType;
    }//-- void setNodeType(com.drabenix.server.dataobjects.types.NodeTypeType) 

    public void setNumber(int number) {
        // Setting the value and the flag together keeps hasNumber true from here on, even for 0.
        this._number = number;
        this._has_number = true;
    }//-- void setNumber(int) 

    public void setParentNode(int parentNode) {
        // Same pairing as setNumber, so any value, including 0 or a negative number, marks the
        // parent node as present.
        this._parentNode = parentNode;
        this._has_parentNode = true;
    }//-- void setParentNode(int) 

    /**
     * Stores the given reference without copying it.
     */
    public void setSchemaType(com.drabenix.util.xml.QName schemaType) {
        this._schemaType = schemaType;
    }//-- void setSchemaType(com.drabenix.util.xml.QName) 

    /**
     * Stores the given reference without copying it; null clears the annotation.
     */
    public void setStorageAnnotation(NodeStorageAnnotation storageAnnotation) {
        this._storageAnnotation = storageAnnotation;
    }//-- void setStorageAnnotation(NodeStorageAnnotation) 

    public void setVisible(boolean visible) {
        // Marks visible as given even when the value is false, so hasVisible then returns true.
        this._visible = visible;
        this._has_visible = true;
    }//-- void setVisible(boolean) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Creates a new Validator on each call. isValid turns the resulting ValidationException
        // into false.
        validator.validate(this);
    }//-- void validate() 

}
