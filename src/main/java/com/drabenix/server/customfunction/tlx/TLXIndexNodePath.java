package com.drabenix.server.customfunction.tlx;

import com.drabenix.util.CharArrayReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Holds the full path of an indexed node and the namespace bindings collected for it. The path is
 * optional, but the namespace list always exists.
 */
public class TLXIndexNodePath {

    /**
     *  The full path of the indexed node
     */
    private String m_fullPath;

    /**
     *  The namespaces of the indexed node
     */
    private ArrayList m_namespaces;

    /**
     * Default constructor
     */
    public TLXIndexNodePath() {
        // The list is created in every constructor and is never null. An empty list means the node
        // has no namespaces.
        m_namespaces = new ArrayList();
    }

    /**
     * Constructor
     */
    public TLXIndexNodePath(String fullPath) {
        setFullPath(fullPath);
        m_namespaces = new ArrayList();
    }

    /**
     * Sets the full path of the node
     * @param fullPath the full path of the node
     */
    public void setFullPath(String fullPath) {
        // The path is stored as given, with no normalization and no null check.
        m_fullPath = fullPath;
    }

    /**
     * Returns the full path of the node
     * @return the full path of the node
     */
    public String getFullPath() {
        return m_fullPath;
    }

    /**
     * Adds a namespace to the list of node namespaces
     * @param prefix the prefix
     * @param namespaceURI the namespaceURI
     */
    public void insertNamespace(
        CharArrayReference prefix, 
        CharArrayReference namespaceURI) {
        
        // Namespace is an inner, non-static class, so each instance is bound to this
        // TLXIndexNodePath.
        Namespace namespace = new Namespace(prefix, namespaceURI);

        // Add the namespace to the list if it doesnt already exist
        if (!m_namespaces.contains(namespace)) {
            m_namespaces.add(namespace);
        }
    }

    /**
     * Returns true if the node has associated namespaces
     * @return true if the node has associated namespaces
     */
    public boolean hasNamespaces() {
        return (!m_namespaces.isEmpty());
    }

    /**
     * Returns an iterator over the Namespace entries of the node
     * @return an iterator of Namespace objects
     */
    public Iterator getNamespacesIterator() {
        // The iterator runs over the live list. Calling insertNamespace while iterating makes the
        // next step throw ConcurrentModificationException.
        return m_namespaces.iterator();
    }

    /**
     * An internal class that defines a Node's namespace association.
     */

    public class Namespace {

            /**
             * The namespace prefix
             */
             private CharArrayReference m_prefix;

            /**
             * The namespaceURI
             */
            private CharArrayReference m_namespaceURI;

        /**
         *  Constructs an instance of Namespace
         * @param prefix the namespace prefix
         * @param namespaceURI the namespace namespaceURI
         */
        public Namespace(
            CharArrayReference prefix, 
               CharArrayReference namespaceURI) {

            // Prefix and URI are kept as given, and either may be null.
            m_prefix = prefix;
            m_namespaceURI = namespaceURI;
        }

        /**
         * Returns the namespace prefix
         * @return the namespace prefix
         */
        public CharArrayReference getPrefix() {
            return m_prefix;
        }

        /**
         * Returns the namespace namespaceURI
         * @return the namespace namespaceURI
         */
        public CharArrayReference getNamespaceURI() {
            return m_namespaceURI;
        }

        /**
         * Two namespaces are equal when their prefixes and namespaceURIs are equal
         * @param obj the object to compare with
         * @return true if obj is a Namespace with the same prefix and namespaceURI
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Namespace)) {
                return false;
            }
            Namespace other = (Namespace) obj;
            return Objects.equals(m_prefix, other.m_prefix)
                && Objects.equals(m_namespaceURI, other.m_namespaceURI);
        }

        /**
         * Returns a hash code consistent with equals
         * @return the hash code
         */
        public int hashCode() {
            return Objects.hash(m_prefix, m_namespaceURI);
        }
    }
}
