package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * The node definitions of a collection, one per distinct node.
 */
public class NodeDefinitions implements java.io.Serializable {

    private ArrayList _nodeList;


    public NodeDefinitions() {
        super();
        _nodeList = new ArrayList();
    }


    public void addNode(NodeDefinitionData vNode) throws java.lang.IndexOutOfBoundsException {
        _nodeList.add(vNode);
    }//-- void addNode(NodeDefinitionData) 

    public void clearNode() {
        _nodeList.clear();
    }//-- void clearNode() 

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
        if (obj instanceof NodeDefinitions) {
            NodeDefinitions temp = (NodeDefinitions) obj;
            if (!java.util.Objects.equals(this._nodeList, temp._nodeList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public NodeDefinitionData[] getNode() {
        int size = _nodeList.size();
        NodeDefinitionData[] mArray = new NodeDefinitionData[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (NodeDefinitionData) _nodeList.get(index);
        }
        return mArray;
    }//-- NodeDefinitionData[] getNode() 

    public NodeDefinitionData getNode(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _nodeList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (NodeDefinitionData) _nodeList.get(index);
    }//-- NodeDefinitionData getNode(int) 

    public int getNodeCount() {
        return _nodeList.size();
    }//-- int getNodeCount() 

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

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
