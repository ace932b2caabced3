/*
 * Holds one collection's settings as plain fields that Castor reads and writes through the
 * anonymous handlers in CollectionDescriptorDescriptor. marshal turns an instance into XML,
 * unmarshalCollectionDescriptor builds one back from a Reader, and validate or isValid check it
 * against the validators attached to that descriptor. The version is the one field with a separate
 * presence flag, so "no version" can be told apart from version 0. clone passes the object to
 * DataObjectCopier, and equals compares every field.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Descriptor of a collection: name, parent database, data source, permissions, storage data,
 * node definitions, namespaces, features, index patterns, validation documents, prefixes,
 * semantic model and triggers.
 */
public class CollectionDescriptor implements java.io.Serializable {

    /**
     * Written as the required parent-database attribute, so validate fails while this is null.
     */
    private com.drabenix.server.names.Id _parentDatabase;
    /**
     * Meaningful only when _has_version is true; until then it keeps the int default 0.
     */
    private int _version;
    /**
     * Set only by setVersion, and nothing in this class resets it to false, so once a version is
     * set it stays present.
     */
    private boolean _has_version;
    /**
     * The descriptor marks the name element required with at least one occurrence, so validate
     * rejects an instance whose name is null.
     */
    private java.lang.String _name;
    private java.lang.String _description;
    private DataSourceDocument _datasource;
    private GrantList _permissions;
    private CollectionStorageData _storageData;
    private NodeDefinitions _nodeDefinitions;
    private NamespaceTableData _namespaceTable;
    private DisabledFeatures _disabledFeatures;
    private IndexPattern _indexPatterns;
    private ValidatingDocument _validatingDocuments;
    private PrefixTable _prefixTable;
    private SemanticModel _semanticModel;
    private Triggers _triggers;


    public CollectionDescriptor() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Uses the loader that loaded this object's class, so the copy resolves the same classes
        // as the original. Callers must cast the Object result.
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    /**
     * Both the version value and its presence flag take part in the comparison: two objects that
     * never had setVersion called are equal on these fields (0, false), but one given
     * setVersion(0) differs from them because its flag is true. Nested objects are compared
     * through their own equals methods, with null matching only null.
     */
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof CollectionDescriptor) {
            CollectionDescriptor temp = (CollectionDescriptor) obj;
            if (!java.util.Objects.equals(this._parentDatabase, temp._parentDatabase)) return false;
            if (this._version != temp._version) return false;
            if (this._has_version != temp._has_version) return false;
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            if (!java.util.Objects.equals(this._description, temp._description)) return false;
            if (!java.util.Objects.equals(this._datasource, temp._datasource)) return false;
            if (!java.util.Objects.equals(this._permissions, temp._permissions)) return false;
            if (!java.util.Objects.equals(this._storageData, temp._storageData)) return false;
            if (!java.util.Objects.equals(this._nodeDefinitions, temp._nodeDefinitions)) return false;
            if (!java.util.Objects.equals(this._namespaceTable, temp._namespaceTable)) return false;
            if (!java.util.Objects.equals(this._disabledFeatures, temp._disabledFeatures)) return false;
            if (!java.util.Objects.equals(this._indexPatterns, temp._indexPatterns)) return false;
            if (!java.util.Objects.equals(this._validatingDocuments, temp._validatingDocuments)) return false;
            if (!java.util.Objects.equals(this._prefixTable, temp._prefixTable)) return false;
            if (!java.util.Objects.equals(this._semanticModel, temp._semanticModel)) return false;
            if (!java.util.Objects.equals(this._triggers, temp._triggers)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public DataSourceDocument getDatasource() {
        return this._datasource;
    }//-- DataSourceDocument getDatasource() 

    public java.lang.String getDescription() {
        return this._description;
    }//-- java.lang.String getDescription() 

    public DisabledFeatures getDisabledFeatures() {
        return this._disabledFeatures;
    }//-- DisabledFeatures getDisabledFeatures() 

    public IndexPattern getIndexPatterns() {
        return this._indexPatterns;
    }//-- IndexPattern getIndexPatterns() 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public NamespaceTableData getNamespaceTable() {
        return this._namespaceTable;
    }//-- NamespaceTableData getNamespaceTable() 

    public NodeDefinitions getNodeDefinitions() {
        return this._nodeDefinitions;
    }//-- NodeDefinitions getNodeDefinitions() 

    public com.drabenix.server.names.Id getParentDatabase() {
        return this._parentDatabase;
    }//-- com.drabenix.server.names.Id getParentDatabase() 

    public GrantList getPermissions() {
        return this._permissions;
    }//-- GrantList getPermissions() 

    public PrefixTable getPrefixTable() {
        return this._prefixTable;
    }//-- PrefixTable getPrefixTable() 

    public SemanticModel getSemanticModel() {
        return this._semanticModel;
    }//-- SemanticModel getSemanticModel() 

    public CollectionStorageData getStorageData() {
        return this._storageData;
    }//-- CollectionStorageData getStorageData() 

    public Triggers getTriggers() {
        return this._triggers;
    }//-- Triggers getTriggers() 

    public ValidatingDocument getValidatingDocuments() {
        return this._validatingDocuments;
    }//-- ValidatingDocument getValidatingDocuments() 

    public int getVersion() {
        // Returns 0 when no version has been set, so callers should check hasVersion first.
        return this._version;
    }//-- int getVersion() 

    public boolean hasVersion() {
        return this._has_version;
    }//-- boolean hasVersion() 

    /**
     * Only a ValidationException is turned into false; any other runtime exception thrown during
     * validation still reaches the caller.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor's static marshal uses the class descriptor registered for CollectionDescriptor,
        // so the element names and order are those that CollectionDescriptorDescriptor sets up.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setDatasource(DataSourceDocument datasource) {
        this._datasource = datasource;
    }//-- void setDatasource(DataSourceDocument) 

    public void setDescription(java.lang.String description) {
        this._description = description;
    }//-- void setDescription(java.lang.String) 

    public void setDisabledFeatures(DisabledFeatures disabledFeatures) {
        this._disabledFeatures = disabledFeatures;
    }//-- void setDisabledFeatures(DisabledFeatures) 

    public void setIndexPatterns(IndexPattern indexPatterns) {
        this._indexPatterns = indexPatterns;
    }//-- void setIndexPatterns(IndexPattern) 

    public void setName(java.lang.String name) {
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void setNamespaceTable(NamespaceTableData namespaceTable) {
        this._namespaceTable = namespaceTable;
    }//-- void setNamespaceTable(NamespaceTableData) 

    public void setNodeDefinitions(NodeDefinitions nodeDefinitions) {
        this._nodeDefinitions = nodeDefinitions;
    }//-- void setNodeDefinitions(NodeDefinitions) 

    public void setParentDatabase(com.drabenix.server.names.Id parentDatabase) {
        this._parentDatabase = parentDatabase;
    }//-- void setParentDatabase(com.drabenix.server.names.Id) 

    public void setPermissions(GrantList permissions) {
        this._permissions = permissions;
    }//-- void setPermissions(GrantList) 

    public void setPrefixTable(PrefixTable prefixTable) {
        this._prefixTable = prefixTable;
    }//-- void setPrefixTable(PrefixTable) 

    public void setSemanticModel(SemanticModel semanticModel) {
        this._semanticModel = semanticModel;
    }//-- void setSemanticModel(SemanticModel) 

    public void setStorageData(CollectionStorageData storageData) {
        this._storageData = storageData;
    }//-- void setStorageData(CollectionStorageData) 

    public void setTriggers(Triggers triggers) {
        this._triggers = triggers;
    }//-- void setTriggers(Triggers) 

    public void setValidatingDocuments(ValidatingDocument validatingDocuments) {
        this._validatingDocuments = validatingDocuments;
    }//-- void setValidatingDocuments(ValidatingDocument) 

    /**
     * Setting the version also records its presence, which is what lets the version attribute be
     * written for a value of 0.
     */
    public void setVersion(int version) {
        this._version = version;
        this._has_version = true;
    }//-- void setVersion(int) 

    public static com.drabenix.server.dataobjects.CollectionDescriptor unmarshalCollectionDescriptor(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The unmarshalled result is cast to CollectionDescriptor, so the reader must hold a
        // collection-descriptor root element. Castor's parsing and validation errors reach the
        // caller as the declared exceptions.
        return (com.drabenix.server.dataobjects.CollectionDescriptor) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.CollectionDescriptor.class, reader);
    }//-- com.drabenix.server.dataobjects.CollectionDescriptor unmarshalCollectionDescriptor(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A fresh Validator is created on each call. It applies the field validators from the
        // descriptor, such as the minimum of one occurrence on parent-database and name, and
        // throws on the first rule that fails.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
