/*
 * Holds one node in a tree of feature groups: a name, the features directly in the group, and any
 * nested groups of the same type. Both lists are created in the constructor and only grow, through
 * addFeature and addGroup, which the unmarshalling handlers call once per child element. The array
 * getters give the marshaller snapshots of the lists. equals compares the name and both lists in
 * order, which recurses into the nested groups.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * A named feature group with its features and nested groups.
 */
public class CustomFeature implements java.io.Serializable {

    private com.drabenix.server.features.FeatureGroupConstants _name;
    /**
     * Holds only Feature objects because addFeature is its only writer, and it keeps the order in
     * which features were added.
     */
    private ArrayList _featureList;
    /**
     * Holds child CustomFeature nodes, so groups can nest to any depth.
     */
    private ArrayList _groupList;


    public CustomFeature() {
        super();
        // Both lists are created here, so getFeature and getGroup return zero-length arrays when
        // nothing was added, rather than failing.
        _featureList = new ArrayList();
        _groupList = new ArrayList();
    }


    public void addFeature(Feature vFeature) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end of the list; duplicates and null are kept as given.
        _featureList.add(vFeature);
    }//-- void addFeature(Feature) 

    public void addGroup(CustomFeature vGroup) throws java.lang.IndexOutOfBoundsException {
        // Appends a child group at the end, keeping the order in which groups were added.
        _groupList.add(vGroup);
    }//-- void addGroup(CustomFeature) 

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
        if (obj instanceof CustomFeature) {
            CustomFeature temp = (CustomFeature) obj;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            // ArrayList equality compares elements pairwise in order, so the same features in a
            // different order make the groups unequal.
            if (!java.util.Objects.equals(this._featureList, temp._featureList)) return false;
            if (!java.util.Objects.equals(this._groupList, temp._groupList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public Feature[] getFeature() {
        int size = _featureList.size();
        // Builds a new array on each call, so replacing its entries leaves the list unchanged,
        // though the entries are the same Feature objects the list holds.
        Feature[] mArray = new Feature[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Feature) _featureList.get(index);
        }
        return mArray;
    }//-- Feature[] getFeature() 

    public CustomFeature[] getGroup() {
        int size = _groupList.size();
        // Same snapshot approach as getFeature: the array is new on each call, but the nested
        // groups are the objects held in the list.
        CustomFeature[] mArray = new CustomFeature[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (CustomFeature) _groupList.get(index);
        }
        return mArray;
    }//-- CustomFeature[] getGroup() 

    public com.drabenix.server.features.FeatureGroupConstants getName() {
        return this._name;
    }//-- com.drabenix.server.features.FeatureGroupConstants getName() 

    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // Only a ValidationException counts as invalid; any other exception propagates to the
            // caller.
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

    public void setName(com.drabenix.server.features.FeatureGroupConstants name) {
        this._name = name;
    }//-- void setName(com.drabenix.server.features.FeatureGroupConstants) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Creates a new Validator on each call, which checks this object against its Castor class
        // descriptor.
        validator.validate(this);
    }//-- void validate() 

}
