package com.drabenix.server.batch;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * Abstract capability to run over different resources of server to
 * fix data inconsistencies. It provides diagnose operation and
 * repair operation
 * <p/>
 * <h3>Being Diagnosed Datasources</h3>
 * <p/>
 * <ul>
 *	<li> tiginternal:///admin/collection </li>
 * </ul>
 */
public interface Diagnosticable {

    /**
     * These names build the diagnose() output: a diagnostic root, one datasource element with an
     * id per datasource, and collection elements carrying uri and status.
     */
    CharArrayReference DIAGNOTIC_ELEM = new CharString("diagnostic");

    CharArrayReference DATASOURCE_ELEM = new CharString("datasource");

    CharArrayReference DATASOURCE_ID_ATTR = new CharString("id");

    CharArrayReference COLLECTION_ELEM = new CharString("collection");

    CharArrayReference COLLECTION_URI_ATTR = new CharString("uri");

    /**
     * CollectionDiagnostic always writes the value "broken" to this attribute.
     */
    CharArrayReference STATUS_ATTR = new CharString("status");

    /**
     * Initialize diagnostic context
     * <p/>
     * @throws TLException throw exceptions when resource cannot be
     *                     found.
     */
    void initialize() throws TLException;

    /**
     * Diagnose problems in system.
     * <p/>
     * @param os is used to serialize output XML
     *
     * @throws TLException throw exception due to internal error
     */
    void diagnose(OutputSequence os) throws TLException;

    /**
     * Try to fix problems in the resources.
     * <p/>
     * returns <code>true</code> when problems are detected, while
     * <code>false</code> no problems are found
     * <p/>
     * @return <code>true</code> if problems are detected,
     * 		   <code>false</code> otherwise
     * @throws TLException throws exceptions due to internal errors.
     */
    boolean repair(QueryRuntime runtime) throws TLException;

    /**
     * report the fixed resources.
     * <p/>
     * @param os is used to serialize output XML
     *
     * @throws TLException throws exceptions due to internal errors.
     */
    void report(OutputSequence os) throws TLException;

}
