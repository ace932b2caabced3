/*
 * Keeps a fixed list of feature names for each of four license tiers and answers whether a numeric
 * license type grants a named feature. The single instance is built eagerly in a static field, and
 * its private constructor fills all four lists. After that, isFeatureSupported only reads them.
 */
package com.drabenix.server.plugin;

import java.util.ArrayList;

/**
 * This class is used for either keeping plugin license definitions or getting the features supported by a plugin.
 */
public class PluginLicenseDefinition {
	
    private ArrayList<String> m_expressDef 			 = new ArrayList<String>();
    private ArrayList<String> m_standardDef 		 = new ArrayList<String>();
    private ArrayList<String> m_professinalDef 		 = new ArrayList<String>();
    private ArrayList<String> m_enterpriseDef 		 = new ArrayList<String>();
    
    /**
     * Created during class initialization, so getInstance always returns this same fully built
     * object without any locking.
     */
    private static PluginLicenseDefinition PLUGIN_LICENSE_DEF = new PluginLicenseDefinition();
    
    /**
     * Feature names are matched by exact, case-sensitive string equality through
     * ArrayList.contains.
     */
    private static final String FEATURE_MV 				= "Multivalue";
    private static final String FEATURE_DISCOVER 		= "Discover Web services";
    private static final String FEATURE_WEBSERVICE 		= "Web Service";
    private static final String FEATURE_JMS 			= "JMS";
    private static final String FEATURE_JDBC 			= "JDBC";
    private static final String FEATURE_CACHE 			= "Cache";
    private static final String FEATURE_GEOSPATIAL 		= "XQuery GeoSpatial";
    private static final String FEATURE_CONNECTION_MANAGER 		= "Connection Manager";
    private static final String FEATURE_SIMPLE_DB 		= "SimpleDB Web Service";
    
    private static final String FEATURE_FILE 			= "File";
    private static final String FEATURE_OUTLOOK 		= "Outlook";
    private static final String FEATURE_RESULT_CACHE 	= "ResultCache";
    
    
    /**
     * The enterprise list is a superset of each of the other three lists.
     */
    private PluginLicenseDefinition() {
    	m_expressDef.add(FEATURE_MV);
    	m_expressDef.add(FEATURE_WEBSERVICE);
    	m_expressDef.add(FEATURE_JMS);
    	m_expressDef.add(FEATURE_JDBC);
    	m_expressDef.add(FEATURE_CACHE);
    	m_expressDef.add(FEATURE_GEOSPATIAL);
    	m_expressDef.add(FEATURE_CONNECTION_MANAGER);
    	m_expressDef.add(FEATURE_SIMPLE_DB);
    	
    	m_standardDef.add(FEATURE_MV);
    	m_standardDef.add(FEATURE_WEBSERVICE);
    	m_standardDef.add(FEATURE_CONNECTION_MANAGER);
    	
    	// The professional tier is the standard tier plus SimpleDB and Cache, still without JMS,
    	// JDBC or GeoSpatial.
    	m_professinalDef.add(FEATURE_MV);
    	m_professinalDef.add(FEATURE_WEBSERVICE);
    	m_professinalDef.add(FEATURE_CONNECTION_MANAGER);
    	m_professinalDef.add(FEATURE_SIMPLE_DB);
    	//PRO support cache
    	m_professinalDef.add(FEATURE_CACHE);
    	
    	// not supporting GeoSpatial for PRO
    	// not supporting ResultCache for PRO
    	
    	m_enterpriseDef.add(FEATURE_MV);
    	// Discover appears only in the enterprise list.
    	m_enterpriseDef.add(FEATURE_DISCOVER);
    	m_enterpriseDef.add(FEATURE_WEBSERVICE);
    	m_enterpriseDef.add(FEATURE_JMS);
    	m_enterpriseDef.add(FEATURE_JDBC);
    	m_enterpriseDef.add(FEATURE_CACHE);
    	m_enterpriseDef.add(FEATURE_GEOSPATIAL);
    	m_enterpriseDef.add(FEATURE_CONNECTION_MANAGER);
    	m_enterpriseDef.add(FEATURE_SIMPLE_DB);
    	
    	// File, Outlook and ResultCache are granted only through the enterprise list.
    	m_enterpriseDef.add(FEATURE_FILE);
    	m_enterpriseDef.add(FEATURE_OUTLOOK);
    	m_enterpriseDef.add(FEATURE_RESULT_CACHE); 	
    }
    
	public static PluginLicenseDefinition getInstance() {
		
		return PLUGIN_LICENSE_DEF;
	}
	
	/**
	 * Type 2 uses the express list, types 0, 1, 3 and 6 use the enterprise list, 4 uses standard
	 * and 5 uses professional. Any other type, such as 7 or -1, grants nothing. For example, (5,
	 * "Cache") returns true, while (4, "Cache") returns false.
	 */
	public boolean isFeatureSupported(int licenseType, String featureName) {
		
		if (licenseType == 2)
			return m_expressDef.contains(featureName);
		else if (licenseType == 1 
				|| licenseType == 3
				|| licenseType == 6
				|| licenseType == 0)
			return m_enterpriseDef.contains(featureName);
		else if (licenseType == 4)
			return m_standardDef.contains(featureName);
		else if (licenseType == 5)
			return m_professinalDef.contains(featureName);
		else
			return false;
	}
}
