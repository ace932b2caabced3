package com.drabenix.validation.model;

import com.drabenix.validation.model.particle.AtomicParticle;
import com.drabenix.validation.model.particle.Particle;

import java.util.regex.Pattern;

/**
 * The content model of an element or complex type: a root group particle whose members are the allowed
 * child elements. It can check a sequence of child element names against the model, which it does by
 * turning the model into a regular expression over the names' unique ids.
 */
public class ParticleModel {

	private final Particle m_root;
	private volatile Pattern m_pattern;

	public ParticleModel(Particle root) {
		m_root = root;
	}

	public Particle getRoot() {
		return m_root;
	}

	/**
	 * Whether the children fit the model.
	 * @param children the unique ids of the child elements' names, each followed by a space
	 */
	public boolean accepts(CharSequence children) {
		Pattern pattern = m_pattern;
		if (pattern == null) {
			StringBuilder expression = new StringBuilder();
			append(expression, m_root);
			m_pattern = pattern = Pattern.compile(expression.toString());
		}
		return pattern.matcher(children).matches();
	}

	private static void append(StringBuilder expression, Particle particle) {
		expression.append("(?:");
		if (particle instanceof AtomicParticle) {
			expression.append(((AtomicParticle) particle).getName().getUniqueId()).append(' ');
		} else if (particle.getClassId() == Particle.ANY) {
			expression.append("\\d+ ");
		} else {
			Particle[] members = particle.getParticles();
			for (int i = 0; i < members.length; i++) {
				if (i > 0 && particle.getClassId() == Particle.CHOICE)
					expression.append('|');
				append(expression, members[i]);
			}
		}
		expression.append("){").append(particle.getMinOccurs()).append(',');
		if (particle.getMaxOccurs() != Particle.UNBOUNDED)
			expression.append(particle.getMaxOccurs());
		expression.append('}');
	}
}
