/*
 * Holds three ordered lists of service configurations (connection pool, thread pool and logging)
 * and binds them to XML through Castor. Entries are appended with the add methods and read back as
 * typed arrays. Only the logging list can also be overwritten by index. ServicesDescriptor's field
 * handlers call these same add and get methods while unmarshalling and marshalling, so list order
 * is element order in the XML. validate and isValid pass the whole object to Castor's Validator,
 * and marshal writes it out through Castor's Marshaller.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Services configured for a data source: connection pools, thread pools and logging.
 */
public class Services implements java.io.Serializable {

    /**
     * Raw list filled only by addConnectionPoolService, which accepts nothing but
     * ConnectionPoolConfig. That is what lets getConnectionPoolService cast every element without
     * a check.
     */
    private ArrayList _connectionPoolServiceList;
    private ArrayList _threadPoolServiceList;
    private ArrayList _loggingServiceList;


    public Services() {
        super();
        // All three lists are created here and never reassigned, so the getters and counts never
        // meet a null list. A new Services gives zero-length arrays and counts of 0.
        _connectionPoolServiceList = new ArrayList();
        _threadPoolServiceList = new ArrayList();
        _loggingServiceList = new ArrayList();
    }


    public void addConnectionPoolService(ConnectionPoolConfig vConnectionPoolService) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end and keeps duplicates. ArrayList accepts null, and a null entry comes
        // back as a null slot in the array from getConnectionPoolService.
        _connectionPoolServiceList.add(vConnectionPoolService);
    }//-- void addConnectionPoolService(ConnectionPoolConfig) 

    public void addLoggingService(LoggingConfig vLoggingService) throws java.lang.IndexOutOfBoundsException {
        _loggingServiceList.add(vLoggingService);
    }//-- void addLoggingService(LoggingConfig) 

    public void addThreadPoolService(ThreadPoolConfig vThreadPoolService) throws java.lang.IndexOutOfBoundsException {
        _threadPoolServiceList.add(vThreadPoolService);
    }//-- void addThreadPoolService(ThreadPoolConfig) 

    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Uses the loader that loaded the Services class itself.
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof Services) {
            Services temp = (Services) obj;
            // ArrayList.equals needs the same size, the same order and element-wise equals. The
            // same configs in a different order therefore make two Services unequal.
            if (!java.util.Objects.equals(this._connectionPoolServiceList, temp._connectionPoolServiceList)) return false;
            if (!java.util.Objects.equals(this._threadPoolServiceList, temp._threadPoolServiceList)) return false;
            if (!java.util.Objects.equals(this._loggingServiceList, temp._loggingServiceList)) return false;
            return true;
        }
        // Null or an object of any other type is unequal.
        return false;
    }//-- boolean equals(java.lang.Object) 

    public ConnectionPoolConfig[] getConnectionPoolService() {
        int size = _connectionPoolServiceList.size();
        // The array is new and sized to the list, so a caller can change the array without
        // touching the list, though the config objects themselves are shared. Example: two entries
        // added give an array of length 2, in insertion order.
        ConnectionPoolConfig[] mArray = new ConnectionPoolConfig[size];
        for (int index = 0; index < size; index++) {
            // The cast cannot fail because only addConnectionPoolService puts entries into this
            // list.
            mArray[index] = (ConnectionPoolConfig) _connectionPoolServiceList.get(index);
        }
        return mArray;
    }//-- ConnectionPoolConfig[] getConnectionPoolService() 

    public int getConnectionPoolServiceCount() {
        return _connectionPoolServiceList.size();
    }//-- int getConnectionPoolServiceCount() 

    public LoggingConfig[] getLoggingService() {
        // Same copy-out as the connection pool getter; entries replaced through setLoggingService
        // show up at their index.
        int size = _loggingServiceList.size();
        LoggingConfig[] mArray = new LoggingConfig[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (LoggingConfig) _loggingServiceList.get(index);
        }
        return mArray;
    }//-- LoggingConfig[] getLoggingService() 

    public int getLoggingServiceCount() {
        return _loggingServiceList.size();
    }//-- int getLoggingServiceCount() 

    public ThreadPoolConfig[] getThreadPoolService() {
        int size = _threadPoolServiceList.size();
        ThreadPoolConfig[] mArray = new ThreadPoolConfig[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (ThreadPoolConfig) _threadPoolServiceList.get(index);
        }
        return mArray;
    }//-- ThreadPoolConfig[] getThreadPoolService() 

    public int getThreadPoolServiceCount() {
        return _threadPoolServiceList.size();
    }//-- int getThreadPoolServiceCount() 

    public boolean isValid() {
        try {
            // Only a ValidationException turns into false; any other exception thrown during
            // validation still propagates to the caller.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor looks up the class descriptor for Services, which yields the services element and
        // its three repeated children.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setLoggingService(int index, LoggingConfig vLoggingService) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _loggingServiceList.size()) {
            // Example: with two logging entries the valid indexes are 0 and 1, so index 2 or -1
            // ends here. Replacing never grows the list; addLoggingService is the way to add.
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place, keeping the list size and the positions of the other entries.
        _loggingServiceList.set(index, vLoggingService);
    }//-- void setLoggingService(int, LoggingConfig) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is made on each call; it checks this object against the field
        // descriptors and validators set up in ServicesDescriptor.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
