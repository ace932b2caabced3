package com.drabenix.server.dataobjects;

/**
 * Class SupportedVersionsDescriptor.
 */


public class SupportedVersionsDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl  {


      //-------------------------------/
     //- Private instance variables : -/
    //-------------------------------/

    private String nsPrefix;
    private String nsURI;
    private String xmlName;
    private org.exolab.castor.xml.XMLFieldDescriptor identity;

      //----------------/
     //- Constructors -/
    //----------------/

    public SupportedVersionsDescriptor() {
        super();
        this.nsURI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
        // The root element name is hyphenated and does not match the class name, so XML must use
        // "supported-versions".
        xmlName = "supported-versions";
        
        org.exolab.castor.xml.XMLFieldDescriptor  elementDescriptor = null;
        org.exolab.castor.xml.XMLFieldDescriptor  attributeDescriptor = null;
        org.exolab.castor.xml.XMLFieldDescriptor  temp = null;
         
        
        // Sequence: every version element must come before any upgrade element.
        setCompositorAsSequence();
        //-- initialize element descriptors
        
        //-- _versionList
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl elemDesc = 
            new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(CompatibilityVersion.class, "_versionList", "version", org.exolab.castor.xml.NodeType.Element);
        // getValue hands over the whole array, which is written as one version element per entry.
        // setValue runs once per element read and appends through addVersion, so document order
        // becomes list order.
        elemDesc.setHandler( new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object ) throws IllegalStateException {
                SupportedVersions target = (SupportedVersions) object;
                return target.getVersion();
            }
            public void setValue( Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SupportedVersions target = (SupportedVersions) object;
                    target.addVersion( (CompatibilityVersion) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            
            public Object newInstance(Object parent) {return new CompatibilityVersion();
            }
        } );
        elemDesc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        elemDesc.setRequired(true);
        // Multivalued and required with minOccurs 1: validation rejects a document with no version
        // element.
        elemDesc.setMultivalued(true);
        addFieldDescriptor(elemDesc);
        
        //-- validation code for: _versionList
        org.exolab.castor.xml.FieldValidator fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(1);
        }
        elemDesc.setValidator(fieldValidator);
        
        //-- _upgradeList
        elemDesc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(UpgradeConstraint.class, "_upgradeList", "upgrade", org.exolab.castor.xml.NodeType.Element);
        elemDesc.setHandler( new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue( Object object ) throws IllegalStateException {
                SupportedVersions target = (SupportedVersions) object;
                return target.getUpgrade();
            }
            public void setValue( Object object, Object value) throws IllegalStateException, IllegalArgumentException {
                try {
                    SupportedVersions target = (SupportedVersions) object;
                    target.addUpgrade( (UpgradeConstraint) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            
            public Object newInstance(Object parent) {return new UpgradeConstraint();
            }
        } );
        elemDesc.setNameSpaceURI("http://www.rainingdata.com/TigerLogic/namespaces/tig");
        // Unlike versions, upgrade is not marked required, and minOccurs 0 below allows the
        // element to be absent.
        elemDesc.setMultivalued(true);
        addFieldDescriptor(elemDesc);
        
        //-- validation code for: _upgradeList
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- local scope
            fieldValidator.setMinOccurs(0);
        }
        elemDesc.setValidator(fieldValidator);
        
    } //-- com.drabenix.server.dataobjects.SupportedVersionsDescriptor()


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method getAccessMode.
     * 
     * @return the access mode specified for this class.
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    /**
     * Method getExtends.
     * 
     * @return the extends
     */
    public org.exolab.castor.mapping.ClassDescriptor getExtends() {
        return null;
    }

    /**
     * Method getIdentity.
     * 
     * @return the identity field, null if this class has no
     * identity.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return identity;
    }

    
    /**
     * Method getJavaClass.
     * 
     * @return the Java class represented by this descriptor.
     */
    public java.lang.Class getJavaClass() {
        return com.drabenix.server.dataobjects.SupportedVersions.class;
    }

    /**
     * Method getNameSpacePrefix.
     * 
     * @return the namespace prefix to use when marshaling as XML.
     */
    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    /**
     * Method getNameSpaceURI.
     * 
     * @return the namespace URI used when marshaling and
     * unmarshaling as XML.
     */
    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * Method getValidator.
     * 
     * @return a specific validator for the class described by this
     * ClassDescriptor.
     */
    public org.exolab.castor.xml.TypeValidator getValidator() {
        // Returning this makes validation apply the field validators set in the constructor, such
        // as the minimum of one version.
        return this;
    }

    /**
     * Method getXMLName.
     * 
     * @return the XML Name for the Class being described.
     */
    public java.lang.String getXMLName() {
        return xmlName;
    }

}
