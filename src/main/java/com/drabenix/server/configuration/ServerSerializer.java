/*
 * Writes a ConfigurationSettings tree to an OutputSequence as a flat stream of element and
 * attribute nodes, nested as settings, root, configurable, instance and property. Each serialize
 * method stores its own element, then its id attribute (or name and value for a property), then
 * walks its children. It raises m_currentDepth around each child, so the child's element lands one
 * level deeper. No end-element is ever stored; nesting is carried only by the depth value.
 * serialize resets the node counter and the depth before writing, and marks the sequence complete
 * at the end.
 */
package com.drabenix.server.configuration;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.config.dataobject.Configurable;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;
import com.drabenix.util.config.dataobject.Root;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;

final class ServerSerializer
{
 
    /**
     * Constructor 
     */

    protected ServerSerializer( OutputSequence outputSequence,
      							ConfigurationSettings cs ) 
    {
        m_outputSequence = outputSequence;
        
		m_configurationSettings = cs;

        // The name table is cached here for element lookups; attribute lookups read it again from
        // the output sequence each time.
        m_nameTable = m_outputSequence.getNameTable();
    }


    protected void serialize()
        throws TLException
    {
        m_currentDepth = 0;
    
        // Node ids are pre-incremented, so the settings element gets id 1, its id attribute 2, and
        // the first root element 3.
        m_nodeId = 0;
           
    	serializeConfigurationSettings();

    	// Completion is set only after the whole tree has been stored; an exception from any store
    	// propagates and leaves the sequence incomplete.
    	setComplete();
    }

    private void serializeConfigurationSettings()
        throws TLException
    {
        storeElement(CONFIGURATION_SETTINGS);
        
        CharArrayReference id = new CharString( m_configurationSettings.getId() );
        storeAttribute( ID, id );
          
        int count = m_configurationSettings.getRootCount();
        
		Root theRoot;
		
      	for( int i = 0; i < count; i++ )
       	{
     		// Depth example: the settings element and its attribute sit at 0 and 1, and a root
     		// element sits at 1 with its attribute at 2. Configurables then sit at 2, instances at
     		// 3, and properties at 4 with their attributes at 5.
     		m_currentDepth++;
			theRoot = m_configurationSettings.getRoot(i);
			
    		serializeRoot(theRoot);
      		
			m_currentDepth--;
		}
    }


    private void serializeRoot(Root theRoot)
        throws TLException
   	{
        storeElement(ROOT);
		
	    CharArrayReference id = new CharString( theRoot.getId() );
        storeAttribute( ID, id );
             
        int count = theRoot.getConfigurableCount();
 
		Configurable theConfigurable;
		
      	for( int i = 0; i < count; i++ )
       	{
		 	m_currentDepth++;
			
			theConfigurable = theRoot.getConfigurable(i);
			
         	serializeConfigurable( theConfigurable ); 
      		
			m_currentDepth--;
        }
    }

    private void serializeConfigurable(Configurable theConfigurable)
        throws TLException
{
        storeElement(CONFIGURABLE);
		
	     CharArrayReference id = new CharString( theConfigurable.getId() );
            
        storeAttribute( ID, id );
              
        int count = theConfigurable.getInstanceCount();
     
		Instance theInstance;
  		
      	for( int i = 0; i < count; i++ )
       	{
     		m_currentDepth++;
			
			theInstance = theConfigurable.getInstance(i);
			
    		serializeInstance(theInstance);
     		
			m_currentDepth--;
        }
    }

    private void serializeInstance(Instance theInstance)
        throws TLException
    {
        storeElement(INSTANCE);
        
        CharArrayReference id = new CharString(theInstance.getId());
		
        storeAttribute( ID, id );
           
        int count = theInstance.getPropertyCount();
 
		Property theProperty;
		
      	for( int i = 0; i < count; i++ )
       	{
     		m_currentDepth++;
			
			theProperty = theInstance.getProperty(i);
			
    		serializeProperty(theProperty);
     		
			m_currentDepth--;
        }	
    }


 	private void serializeProperty(Property theProperty)
        throws TLException
    {
        storeElement(PROPERTY);
		
        CharArrayReference name = new CharString(theProperty.getName());
		
        // Properties have no children; their name and value become two attributes at the property
        // depth plus one.
        storeAttribute( NAME, name );
        
		CharArrayReference value = new CharString(theProperty.getValue());
		
        storeAttribute( VALUE, value );

	}


    private void storeElement(CharArrayReference elementName)
        throws TLException
    {
        QName name = getElement(elementName);

        // Every element is stored under Namespaces.TIG_PREFIX with a QName in Namespaces.TIG_URI,
        // at the current depth.
        m_outputSequence.storeElement(
            ++m_nodeId, 
            Namespaces.TIG_PREFIX,
            name,
            m_currentDepth, 
            null, 
            false);
    }
    

    
     private void storeAttribute( CharArrayReference elementName,
        						CharArrayReference valueName )
        throws TLException
    {
        QName name = getAttribute(elementName);
        
        // Attributes carry no namespace, sit one level below the element they follow, and each
        // gets a fresh AttributeMarkup.
        m_outputSequence.storeAttribute(
            ++m_nodeId, 
            null,
            name,
            valueName,
            m_currentDepth + 1,
            null,
            new AttributeMarkup(),
            true);
    }

   
    private QName getElement(CharArrayReference elementName)
    {
        QName name;
    
        // Without a name table, a new QName is built for each element instead of taking one from
        // the table.
        if (m_nameTable != null) {
            name = m_nameTable.get(Namespaces.TIG_URI, elementName);
        }
        else {
            name = new QName(Namespaces.TIG_URI, elementName);
        }
        
        return name;
    }



     private QName getAttribute(CharArrayReference attributeName)
    {
		// Refresh the name table from the output sequence before each lookup.

        m_nameTable = m_outputSequence.getNameTable();

        QName name;
        
        if (m_nameTable != null) {
            name = m_nameTable.get(null, attributeName);
        }
        else {
            name = new QName(null, attributeName);
        }
        
        return name;
    }

    private void setComplete()
    	throws TLException
    {
        m_outputSequence.setComplete();
    }

     
    private OutputSequence m_outputSequence;
    private ConfigurationSettings m_configurationSettings;

    private QNameTable m_nameTable;
 
    private int m_currentDepth;
    private int m_nodeId;

    /**
     * Local names for the output: ID is shared by the four container elements, and NAME and VALUE
     * are used only on properties.
     */
    protected static final CharArrayReference CONFIGURATION_SETTINGS = new CharString("ConfigurationSettings");
    protected static final CharArrayReference ID = new CharString("id");
    protected static final CharArrayReference ROOT= new CharString("root");
    protected static final CharArrayReference CONFIGURABLE = new CharString("configurable");
    protected static final CharArrayReference INSTANCE = new CharString("instance");
    protected static final CharArrayReference PROPERTY = new CharString("property");
    protected static final CharArrayReference NAME = new CharString("name");
    protected static final CharArrayReference VALUE = new CharString("value");
    
}
