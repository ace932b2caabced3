package com.drabenix.validation.model.particle;

import com.drabenix.validation.Element;

/**
 * A term of a content model with its occurrence range: a group of particles (sequence or choice), a
 * wildcard, or (as {@link AtomicParticle}) an element.
 */
public class Particle {

	/** Class ids; an xs:all group is reported as a sequence, since each member may appear once. */
	public static final int ELEMENT = 2, SEQUENCE = 4, CHOICE = 5, ANY = 7;

	/** The maximum occurrence of an unbounded particle. */
	public static final int UNBOUNDED = -1;

	private static final Particle[] NONE = new Particle[0];

	private final int m_classId;
	private final int m_minOccurs;
	private final int m_maxOccurs;
	private final Particle[] m_particles;

	public Particle(int classId, int minOccurs, int maxOccurs, Particle[] particles) {
		m_classId = classId;
		m_minOccurs = minOccurs;
		m_maxOccurs = maxOccurs;
		m_particles = particles != null ? particles : NONE;
	}

	public int getClassId() {
		return m_classId;
	}

	public int getMinOccurs() {
		return m_minOccurs;
	}

	/** The maximum occurrence, {@link #UNBOUNDED} for no limit. */
	public int getMaxOccurs() {
		return m_maxOccurs;
	}

	/** The members of a group; empty for elements and wildcards. */
	public Particle[] getParticles() {
		return m_particles;
	}

	/** The declaration of an element particle; null for groups and wildcards. */
	public Element getElement() {
		return null;
	}
}
