/*
 * Holds the state shared by one join: the native join handle passed to the constructor, a single
 * independent join sequence, and a list of dependent join sequences. The independent sequence is
 * set once through its setter, which asserts it was not already set. Dependent sequences are added
 * through the package-level register method.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.xquery.tlx.jni.JXJoin;

import java.util.ArrayList;

/**
 * Holds the state of a join query.
 */
public final class TLXJoinQueryState
{
	//=========================================================================
	// Private Static Constants
	//=========================================================================
	
	private static final int ARRAY_RESIZE_INCREMENT = 8;
	
	
	
	//=========================================================================
	// Private Attributes
	//=========================================================================
	
	private JXJoin m_jxJoin;
	/**
	 * Null until setIndependentJoinSequence is called, so the getter returns null before then.
	 */
	private IndependentJoinSequence m_independentSequence;
	/**
	 * Keeps dependent sequences in registration order; duplicates are not checked, so registering
	 * one twice adds two entries.
	 */
	private ArrayList m_dependentSequences;
	
	
	
	//=========================================================================
	// Constructors
	//=========================================================================
	
	public TLXJoinQueryState(JXJoin jxJoin)
	{
		m_jxJoin = jxJoin;
		m_independentSequence = null;
		// ARRAY_RESIZE_INCREMENT (8) only presizes the list; the ArrayList still grows past eight
		// entries on its own.
		m_dependentSequences = new ArrayList(ARRAY_RESIZE_INCREMENT);
	}
	
	//=========================================================================
	// Public Methods
	//=========================================================================
	
	public final JXJoin getJoin() 
	{
		return m_jxJoin;
	}
	
	public void setIndependentJoinSequence(
		IndependentJoinSequence independentSequence) 
	{
		// the independent sequence should be registered only once.
		assert m_independentSequence == null : 
			"TLXJoinQueryState::setIndependentJoinSequence(): " +
			"m_independentSequence is not null";
		// With assertions disabled, a second call replaces the earlier sequence without complaint.
		m_independentSequence = independentSequence;
	}
	
	public IndependentJoinSequence getIndependentJoinSequence() 
	{
		return m_independentSequence;
	}
	
	
	
	//=========================================================================
	// Package Methods
	//=========================================================================
	
	final void register(JoinSequence dependentSequence) 
	{
		m_dependentSequences.add(dependentSequence);
	}
}
