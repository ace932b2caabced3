package com.drabenix.server.jni;

/** An abstract base class for classes that make use of
  * the JNI facility.  There are two abstract methods in the class
  * that are implemented by the classes who inherit and make use of the <code>JNativeObject</code>.
  */
public abstract class JNativeObject
{
    /** The value of an invalid native object handle.
     */
    protected static final long JNI_INVALID_OBJECT = 0;
    /**
     * JNI_INVALID_OBJECT (0) means no native object is held. Subclasses store their native handle
     * here.
     */
    protected long m_object;

    /**
     * Construct a Java Native Object
     */
    protected  JNativeObject()
    {
        m_object = JNI_INVALID_OBJECT;
    }

    /**
     * Abstract method to create a native object
     */
    abstract protected long createNativeObject() throws Exception;


    /**
     * Frees the native object, if one is held.
     */
    public void deleteObject()
    {
        // Resetting to JNI_INVALID_OBJECT after freeing makes repeat calls no-ops, so each handle
        // is freed at most once.
        if(m_object != JNI_INVALID_OBJECT) {
            deleteNativeObject(m_object);
            m_object = JNI_INVALID_OBJECT;
        }
    }

    /**
     * Abstract method to free  a native object
     */
    abstract protected void deleteNativeObject(long p_deleteMe);
}
