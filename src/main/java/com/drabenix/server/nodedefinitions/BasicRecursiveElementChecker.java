package com.drabenix.server.nodedefinitions;

import com.drabenix.validation.ComplexSchemaComponent;

/**
 * A class to detect recursive elements in the node definitions being loaded from the schema.
 * Recursive element is when we follow down the child of a parent (parent -> child) we can potentially
 * arrive back at the parent node.
 * 
 * The depth of repeated visits of the same element is checked against an absolute depth cap.
 * 
 * A node is considered potentially infinitely recursive once it has been called for the same depth
 * more than MAXIMUM_CALLS_FOR_CURRENT_DEPTH times.
 * 
 */
public class BasicRecursiveElementChecker {

	/** Counter of calls for the same depth. */
	private int m_recursiveIndex;

	/** The current depth that we are moving into the file. */
	private int m_depth;

	/** The previous element we looked at. */
	private ComplexSchemaComponent m_previousElement;

	/** The absolute depth we wish to go to. */
	private final int m_depthCap;

    private int m_lastDepth = -1;
    private static int MAXIMUM_CALLS_FOR_CURRENT_DEPTH = 32;

    public BasicRecursiveElementChecker(int absoluteDepth){
    	m_depthCap = absoluteDepth;
    	m_depth = 0;
        m_recursiveIndex = -1;
    }

	public boolean isDepthValid(ComplexSchemaComponent element)
	{
		boolean valid = false;
		// Valid while that consecutive count stays at or below the cap.
		if(updateRecursiveDepth(element) <= m_depthCap) {
			valid = true;
		}
		return valid;
	}

    /**
     * The counter starts at -1, rises on a repeat of the last number and falls on any change. From
     * a fresh start, the 36th consecutive call with one number is the first to return true.
     */
    public boolean isNodePotentiallyInfinitelyRecursive(int referenceNumber){
        //TODO: Remove this hard coding.
        if(isLastDepthTheSame(referenceNumber) == true) {
            m_recursiveIndex++;
        } else {
            m_recursiveIndex--;
        }
        return(m_recursiveIndex > MAXIMUM_CALLS_FOR_CURRENT_DEPTH);
    }
    
	private int updateRecursiveDepth(ComplexSchemaComponent element)
	{
		if(m_previousElement == null) {
			m_previousElement = element;
		}
		// Consecutive calls with the same component count 1, 2, 3 and so on. A different component
		// returns 0 and clears the previous one, so the next call counts from 1 again.
		if(m_previousElement == element) {
			m_depth++;
		} else {
			m_previousElement = null;
			m_depth = 0;
		}
		return m_depth;
	}

	private boolean isLastDepthTheSame(int currentDepth) {
		if(m_lastDepth == currentDepth) {
			return true;
		} else {
			m_lastDepth = currentDepth;
			return false;
		}
	}
}
