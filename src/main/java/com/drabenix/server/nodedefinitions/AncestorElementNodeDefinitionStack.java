package com.drabenix.server.nodedefinitions;

import com.drabenix.util.Stack;

/**
 * A simple wrapper class around a @see Stack to ensure that elements
 * being pushed in to the stack are of ascending depths.
 * When assertions are enabled, pushing an element of lower depth
 * than the current top raises an @see AssertionError.
 * It also ensures that null elements cannot be pushed onto the stack.
 * All other conditions are the same.
 */
public class AncestorElementNodeDefinitionStack {

    private final Stack m_ancestorStack = new Stack();

    /**
     * Pushes the element onto the stack.
     *
     * @param element
     *            the element to be pushed onto the stack.
     * @throws IllegalArgumentException
     *             if the passed element is null
     * @throws AssertionError
     *             if assertions are enabled and the passed element's depth is
     *             less than the depth of the element on top of the stack. Only when
     *             the stack is not empty.
     */
    public void push(NodeDefinition element) {
        if(element == null) {
            throw new IllegalArgumentException("Node definition cannot be null!");
        }

        if(m_ancestorStack.isEmpty() == false) {
            // Checked only when assertions are enabled; otherwise a shallower element is pushed
            // silently. Equal depth is allowed, so siblings can follow each other.
            assert element.getDepth() >= ((NodeDefinition) m_ancestorStack.peek()).getDepth();
        }

        m_ancestorStack.push(element);
    }

    /**
     * Pops the top of the stack, which returns the element last added onto the stack.
     * If the stack is empty then null is returned.
     *
     * @return The top of the stack, or null if the stack is empty.
     */
    public NodeDefinition pop() {
        // An empty stack gives null instead of reaching the underlying pop.
        if(m_ancestorStack.isEmpty()) {
            return null;
        }
        else {
            return (NodeDefinition) m_ancestorStack.pop();
        }
    }

    /**
     * Repeatedly pops elements from the stack while the nodeDepth of the top
     * element is greater than the passed depth.
     *
     * Returns the new top of the stack.
     *
     * @param depth
     *            the depth to use to stop popping.
     * @return the new top of the stack.
     */
    public NodeDefinition pop(int depth) {
        // Elements at exactly the given depth are kept, so the returned top has depth at most
        // depth, or is null once the stack is emptied. Example: depths 0,1,2,3 with pop(1) removes
        // 3 and 2 and returns the depth-1 element.
        while(m_ancestorStack.isEmpty() != true
                && ((NodeDefinition)m_ancestorStack.peek()).getDepth() > depth) {
            m_ancestorStack.pop();
        }

        return peek();
    }

    /**
     * Returns the top of the stack without removing the element. Returns null
     * if the stack is empty.
     *
     * @return the top of the stack, or null if the stack is empty.
     */
    public NodeDefinition peek() {
        if(m_ancestorStack.isEmpty()) {
            return null;
        } else {
            return (NodeDefinition) m_ancestorStack.peek();
        }
    }

    /**
     * Empties the stack.
     */
    public void clear() {
        m_ancestorStack.clear();
    }

}
