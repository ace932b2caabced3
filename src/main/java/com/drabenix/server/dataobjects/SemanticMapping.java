/*
 * Holds the semantic mapping of one element or attribute: its name, namespace, node type, label, a
 * parent and an ordered list of semantic-type properties. XML writing, validation and deep copying
 * go to Castor and DataObjectCopier, driven by a descriptor class for this type rather than by
 * code here. The property list grows only through addProperty and is read back by getProperty as a
 * copied array, in insertion order.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Semantic properties given to an element or attribute, optionally below a given parent.
 */
public class SemanticMapping implements java.io.Serializable {

    private java.lang.String _name;
    private java.lang.String _namespace;
    /**
     * This NodeType comes from the project's types package, not the Castor class with the same
     * simple name.
     */
    private com.drabenix.server.dataobjects.types.NodeType _type;
    private java.lang.String _label;
    private Parent _parent;
    /**
     * Raw list holding only SemanticType values, because addProperty is its only writer, and
     * getProperty depends on that for its casts. It is created in the constructor, so it is never
     * null.
     */
    private ArrayList _propertyList;


    public SemanticMapping() {
        super();
        _propertyList = new ArrayList();
    }


    public void addProperty(com.drabenix.server.dataobjects.types.SemanticType vProperty) throws java.lang.IndexOutOfBoundsException {
        // Appends the value as given, so duplicates and null are kept; no remove or set method
        // exists here, so the list only grows.
        _propertyList.add(vProperty);
    }//-- void addProperty(com.drabenix.server.dataobjects.types.SemanticType) 

    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Resolves the copy's classes through the loader that loaded SemanticMapping itself.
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
        if (obj instanceof SemanticMapping) {
            SemanticMapping temp = (SemanticMapping) obj;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            if (!java.util.Objects.equals(this._namespace, temp._namespace)) return false;
            if (!java.util.Objects.equals(this._type, temp._type)) return false;
            if (!java.util.Objects.equals(this._label, temp._label)) return false;
            if (!java.util.Objects.equals(this._parent, temp._parent)) return false;
            // List equality is order-sensitive: the same properties added in a different order
            // make two mappings unequal.
            if (!java.util.Objects.equals(this._propertyList, temp._propertyList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getLabel() {
        return this._label;
    }//-- java.lang.String getLabel() 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public java.lang.String getNamespace() {
        return this._namespace;
    }//-- java.lang.String getNamespace() 

    public Parent getParent() {
        return this._parent;
    }//-- Parent getParent() 

    public com.drabenix.server.dataobjects.types.SemanticType[] getProperty() {
        int size = _propertyList.size();
        // Builds a fresh array on each call, so changes to it do not reach the list; an empty list
        // yields a zero-length array.
        com.drabenix.server.dataobjects.types.SemanticType[] mArray = new com.drabenix.server.dataobjects.types.SemanticType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (com.drabenix.server.dataobjects.types.SemanticType) _propertyList.get(index);
        }
        return mArray;
    }//-- com.drabenix.server.dataobjects.types.SemanticType[] getProperty() 

    public com.drabenix.server.dataobjects.types.NodeType getType() {
        return this._type;
    }//-- com.drabenix.server.dataobjects.types.NodeType getType() 

    public boolean isValid() {
        try {
            // Only a ValidationException maps to false; other runtime exceptions thrown during
            // validation propagate.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The static Castor call declares ValidationException as well as MarshalException, so a
        // write can fail on validation, not only on output.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setLabel(java.lang.String label) {
        this._label = label;
    }//-- void setLabel(java.lang.String) 

    public void setName(java.lang.String name) {
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void setNamespace(java.lang.String namespace) {
        this._namespace = namespace;
    }//-- void setNamespace(java.lang.String) 

    public void setParent(Parent parent) {
        this._parent = parent;
    }//-- void setParent(Parent) 

    public void setType(com.drabenix.server.dataobjects.types.NodeType type) {
        this._type = type;
    }//-- void setType(com.drabenix.server.dataobjects.types.NodeType) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Castor's Validator checks the object against the field rules in its class descriptor and
        // throws ValidationException when one is broken.
        validator.validate(this);
    }//-- void validate() 

}
