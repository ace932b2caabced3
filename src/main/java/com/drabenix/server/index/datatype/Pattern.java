package com.drabenix.server.index.datatype;

import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * A specific index configuration pattern that is used to define
 * element nodes that select the fields to be used within an index
 * file
 */
public class Pattern {

    /**
     * One QName per step in source order, where null marks a "//" gap or an identity step. match
     * walks them from last to first.
     */
    private List m_steps;
    private boolean m_matchesAttributes;
    
    public Pattern() {
        super();
        m_steps = new ArrayList();
    }
    
    public boolean matchesAttributes() {
        return m_matchesAttributes;
    }
    
    public void setMatchesAtributes(boolean forAtttributes) {
        m_matchesAttributes = forAtttributes;
    }
    
    /**
     * Matches steps from last to first against the node and then its ancestor definitions. A "//"
     * step lets a run of definitions be skipped up to one that matches the step before it. Each
     * skip pushes a pair on the stack so that a later mismatch can retry further along.
     */
    public boolean match(NodeDefinition node) {
        Stack stack = new Stack();
        List ancestors = node.getAncestorNodeDefinitions();
        // With the node in front, position 0 pairs with the last step and each later position with
        // the step before it.
        ancestors.add(0, node);
        
        int ancestorPos = 0; // position of "current" ancestor we are trying to match
        int stepPos = m_steps.size() - 1; // position of "current" pattern step we are trying to match
        
        QName patternStep = getPatternStep(m_steps, stepPos);
        NodeDefinition ancestor = getNextAncestorNodeDefinition(ancestors, ancestorPos);
        boolean match = false;
        boolean done = false;
        while (! done) {
            // Running out of definitions counts as a match only when the steps left are all gaps.
            if (ancestor == null) {
                // Consumed all ancestors
                while (stepPos >= 0 && getPatternStep(m_steps, stepPos) == null) {
                    stepPos--;
                }
                match = stepPos < 0;
                break;
            }
            
            // A gap cannot skip a definition of type 1. Otherwise the scan moves forward to the
            // first definition matching the step before the gap. A gap as the first step leaves
            // nothing to scan for.
            if (patternStep == null) {
                // There is a "//" match everything up to the next pattern step
                if (ancestor.getNodeType().getType() == 1) {
                    // A node of type 1 cannot be skipped here: no match
                    break;
                }
                
                // Otherwise get the next pattern step
                patternStep = getPatternStep(m_steps, --stepPos);
                // Verify there are still steps in the pattern
                // and if so, scan ancestors until we found a matching ancestor
                // or run out of ancestors
                while (ancestor != null &&
                       patternStep != null && ! patternStep.matches(ancestor.getName())
                      ) {
                    ancestor = getNextAncestorNodeDefinition(ancestors, ++ancestorPos);
                }
                
                // Store information for backtracking
                stack.push(patternStep);
                stack.push(ancestor);
                // Get next pattern step, and next ancestor
                patternStep = getPatternStep(m_steps, --stepPos);
                ancestor = getNextAncestorNodeDefinition(ancestors, ++ancestorPos);
            } else if (patternStep.matches(ancestor.getName())) {
                // matched against element or attribute
                if (stepPos == m_steps.size() - 1) {
                    //we matched on the first(last) element in the pattern.
                    // The node type must fit whether attributes are matched
                    if (matchesAttributes() != (ancestor.getNodeType().getType() == 1)) {
                        // Reached when the last step matched but whether the definition is of type
                        // 1 differs from matchesAttributes().
                        done = true;
                        match = false;
                        patternStep = null;
                        continue;
                    }
                }
                // Matched one step, try next
                // i.e. shift forward one step
                patternStep = getPatternStep(m_steps, --stepPos);
                ancestor = getNextAncestorNodeDefinition(ancestors, ++ancestorPos);
            } else {
                // The current pattern steps does not match the current ancestor
                // Let's try a backtrack
                if (! stack.isEmpty()) {
                    // The popped values are not read, so the stack only counts gaps still open for
                    // a retry. A retry moves one step back toward the end and one definition
                    // further along.
                    stack.pop();
                    stack.pop();
                    //backtrack to the last known pattern and ancestors and continue
                    patternStep = getPatternStep(m_steps, ++stepPos);
                    ancestor = getNextAncestorNodeDefinition(ancestors, ++ancestorPos);
                } else {
                    // Nothing to back track to, pattern doesn't match
                    done = true;
                    match = false;
                    patternStep = null;
                }
            }
            
            // Once all steps are used, only an exhausted definition list is a full match.
            // Otherwise an open gap is retried.
            if (stepPos < 0) {
                // No more pattern steps
                if (ancestor == null) {
                    // No more node ancestors
                    // Perfect match
                    done = true;
                    match = true;
                } else if (! stack.isEmpty()) {
                    //otherwise try to see if we can go back and process multiple leading paths
                    stack.pop();
                    stack.pop();
                    patternStep = getPatternStep(m_steps, ++stepPos);
                    ancestor = getNextAncestorNodeDefinition(ancestors, ++ancestorPos);
                } else {
                    // no more steps but still ancestor nodes remain
                    // no match
                    done = true;
                    match = false;
                }
            }
        }
        
        return match;
    }
    
    public void addStep(QName step) {
        m_steps.add(step);
    }
    
    public List getSteps() {
        return m_steps;
    }
    
    /**
     * Positions outside the list give null, the same value a gap step holds. Callers rely on
     * stepPos to tell the two apart.
     */
    private static QName getPatternStep(List steps, int pos) {
        if (steps.size() <= 0) {
            return null;
        } else {
            return (pos >= 0 && pos < steps.size()) ? (QName)steps.get(pos) : null;
        }
    }
    
    private static NodeDefinition getNextAncestorNodeDefinition(List ancestors, int pos) {
        return (ancestors.size() > pos) ? (NodeDefinition)ancestors.get(pos) : null;
    }
}
