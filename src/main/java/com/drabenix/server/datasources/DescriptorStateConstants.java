package com.drabenix.server.datasources;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the descriptor state instances. The descriptorState can either be opened or closed at any given moment.
 */
public class DescriptorStateConstants
{
	/**
	 * Registry filled by the private constructor; only OPEN and CLOSED are ever added, during
	 * class initialization.
	 */
	private static Map m_descriptorStateMap = new HashMap();
	
	private String m_descriptorStateName;
	
	protected static final String DESCRIPTOR_STATE_OPEN_STRING = "Open";
	/**
	 * Must stay below the map declaration. Static fields initialize in textual order, and the
	 * constructor writes to the map, which would otherwise still be null.
	 */
	public static final DescriptorStateConstants OPEN = new DescriptorStateConstants(DESCRIPTOR_STATE_OPEN_STRING);
	
	protected static final String DESCRIPTOR_STATE_CLOSED_STRING = "Closed";
	public static final DescriptorStateConstants CLOSED = new DescriptorStateConstants(DESCRIPTOR_STATE_CLOSED_STRING);
	
	/** private Constructor */
	private DescriptorStateConstants(String descriptorStateName)
	{
		m_descriptorStateName = descriptorStateName;
		m_descriptorStateMap.put(descriptorStateName, this);
	}
	
	/** Returns the string value of the descriptorState */
	public static String descriptorStateToString(DescriptorStateConstants descriptorState)
	{
		// Throws NullPointerException for a null state.
		return descriptorState.m_descriptorStateName;
	}

	/** Returns all the descriptor states in a map */
	public static Map getFeatureMap()
	{
		return m_descriptorStateMap;
	}
	
	/** Returns the descriptor state for the given name, or null if there is none */
	public static DescriptorStateConstants stringToDescriptorState(String stateStr)
	{
		// Lookup is exact and case-sensitive: "Open" matches but "open" returns null.
		return (DescriptorStateConstants) m_descriptorStateMap.get(stateStr);
	}	
}
