/*
 * Tells Castor how to map a CollectionDescriptor to the "collection-descriptor" element in the tig
 * namespace. The constructor registers one field descriptor per property. Two are attributes:
 * parent-database, which is required and handled by an external handler class, and version, which
 * is optional. Thirteen are child elements in a fixed sequence, from name through triggers. Each
 * handler reads through a CollectionDescriptor getter and writes through the matching setter. For
 * complex types, newInstance gives the unmarshaller an empty object to fill before it is passed to
 * setValue. Validators attached here are what CollectionDescriptor.validate enforces.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.fieldhandlers.CollectionParentDatabaseFieldHandler;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.ClassDescriptor;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Castor class descriptor that maps CollectionDescriptor to the "collection-descriptor" element in
 * the tig namespace.
 */
public class CollectionDescriptorDescriptor extends XMLClassDescriptorImpl {

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private XMLFieldDescriptor identity;


    public CollectionDescriptorDescriptor() {
        super();
        // With a sequence compositor, the child elements are expected in the order their
        // descriptors are added below: name first, then description, datasource and so on, with
        // triggers last.
        setCompositorAsSequence();
        nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        xmlName = "collection-descriptor";
        XMLFieldDescriptorImpl desc = null;
        XMLFieldHandler handler = null;
        FieldValidator fieldValidator = null;
        //-- initialize attribute descriptors

        //-- _parentDatabase
        desc = new XMLFieldDescriptorImpl(com.drabenix.server.names.Id.class, "_parentDatabase", "parent-database", NodeType.Attribute);
        desc.setHandler(new CollectionParentDatabaseFieldHandler());
        desc.setRequired(true);
        addFieldDescriptor(desc);

        // The validator is attached after addFieldDescriptor. This still works because desc refers
        // to the same descriptor object that was just registered.
        fieldValidator = new FieldValidator();
        { //-- local scope
            // A minimum of one occurrence, together with setRequired above, makes validation fail
            // when the parent database is missing.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _version
        desc = new XMLFieldDescriptorImpl(Integer.TYPE, "_version", "version", NodeType.Attribute);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                // Returning null when no version was ever set makes Castor leave the attribute
                // out, instead of writing version="0" for the default field value.
                if (!target.hasVersion()) return null;
                return Integer.valueOf(target.getVersion());
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    // a null value clears the optional attribute
                    if (value == null) {
                        return;
                    }
                    // Going through setVersion also sets the presence flag, so a parsed
                    // version="0" still counts as present and is written back out on the next
                    // marshal.
                    target.setVersion(((Integer) value).intValue());
                } catch (Exception ex) {
                    // The cause is reduced to its toString text, so a ClassCastException from a
                    // non-Integer value surfaces as an IllegalStateException with that message
                    // only.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return null;
            }
        });
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        //-- initialize element descriptors

        //-- _name
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_name", "name", NodeType.Element);
        // The String is built whole from the element text, which is why this handler's newInstance
        // returns null.
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getName();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setName((java.lang.String) value);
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
        // name is the only child element marked required. Together with the minimum of one
        // occurrence below, validate rejects a descriptor whose name is null.
        desc.setRequired(true);
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);

        //-- _description
        desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_description", "description", NodeType.Element);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getDescription();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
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
        // No required flag and no validator, so description may be absent from both the XML and
        // the object.
        addFieldDescriptor(desc);

        //-- _datasource
        desc = new XMLFieldDescriptorImpl(DataSourceDocument.class, "_datasource", "datasource", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getDatasource();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setDatasource((DataSourceDocument) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                // The unmarshaller asks for an empty DataSourceDocument, fills it from the
                // datasource child element, and then stores it with setValue. The same pattern
                // holds for every complex-typed element that follows.
                return new DataSourceDocument();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        // A FieldValidator with default settings sets no minimum occurrence, so the datasource
        // element stays optional. The same holds for the permissions through triggers elements
        // below.
        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _permissions
        desc = new XMLFieldDescriptorImpl(GrantList.class, "_permissions", "permissions", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getPermissions();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setPermissions((GrantList) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new GrantList();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _storageData
        desc = new XMLFieldDescriptorImpl(CollectionStorageData.class, "_storageData", "storage-data", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getStorageData();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setStorageData((CollectionStorageData) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new CollectionStorageData();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _nodeDefinitions
        desc = new XMLFieldDescriptorImpl(NodeDefinitions.class, "_nodeDefinitions", "node-definitions", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getNodeDefinitions();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setNodeDefinitions((NodeDefinitions) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new NodeDefinitions();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _namespaceTable
        desc = new XMLFieldDescriptorImpl(NamespaceTableData.class, "_namespaceTable", "namespace-table", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getNamespaceTable();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setNamespaceTable((NamespaceTableData) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new NamespaceTableData();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _disabledFeatures
        desc = new XMLFieldDescriptorImpl(DisabledFeatures.class, "_disabledFeatures", "disabled-features", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getDisabledFeatures();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setDisabledFeatures((DisabledFeatures) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new DisabledFeatures();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _indexPatterns
        desc = new XMLFieldDescriptorImpl(IndexPattern.class, "_indexPatterns", "index-patterns", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getIndexPatterns();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setIndexPatterns((IndexPattern) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new IndexPattern();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _validatingDocuments
        desc = new XMLFieldDescriptorImpl(ValidatingDocument.class, "_validatingDocuments", "validating-documents", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getValidatingDocuments();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setValidatingDocuments((ValidatingDocument) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new ValidatingDocument();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _prefixTable
        desc = new XMLFieldDescriptorImpl(PrefixTable.class, "_prefixTable", "prefix-table", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getPrefixTable();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setPrefixTable((PrefixTable) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new PrefixTable();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _semanticModel
        desc = new XMLFieldDescriptorImpl(SemanticModel.class, "_semanticModel", "semantic-model", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getSemanticModel();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setSemanticModel((SemanticModel) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new SemanticModel();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);

        //-- _triggers
        desc = new XMLFieldDescriptorImpl(Triggers.class, "_triggers", "triggers", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object) throws IllegalStateException {
                CollectionDescriptor target = (CollectionDescriptor) object;
                return target.getTriggers();
            }

            public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    CollectionDescriptor target = (CollectionDescriptor) object;
                    target.setTriggers((Triggers) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new Triggers();
            }
        });
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        addFieldDescriptor(desc);

        fieldValidator = new FieldValidator();
        desc.setValidator(fieldValidator);
    } //-- com.drabenix.server.dataobjects.CollectionDescriptorDescriptor()


    /**
     * Returning null supplies no access mode for this descriptor.
     */
    public AccessMode getAccessMode() {
        return null;
    }

    /**
     * There is no parent class descriptor, so the fields registered in the constructor are the
     * complete mapping for CollectionDescriptor.
     */
    public ClassDescriptor getExtends() {
        return null;
    }

    /**
     * identity is never assigned in this class, so this returns null and the mapping declares no
     * identity field.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    /**
     * This is the class whose instances the handlers above cast their target object to.
     */
    public Class getJavaClass() {
        return com.drabenix.server.dataobjects.CollectionDescriptor.class;
    }

    public String getNameSpacePrefix() {
        return nsPrefix;
    }

    public String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor acts as its own type validator, checking each field descriptor's
     * FieldValidator, such as the minimum occurrences set on parent-database and name.
     */
    public TypeValidator getValidator() {
        return this;
    }

    /**
     * Returns "collection-descriptor", the root element name that unmarshalCollectionDescriptor
     * expects to read.
     */
    public String getXMLName() {
        return xmlName;
    }

}
