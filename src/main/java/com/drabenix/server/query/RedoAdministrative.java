package com.drabenix.server.query;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.io.InputSequence;

import java.io.InputStream;

/**
 * Contains redo* operations matching the administrative create* operations.
 */
public interface RedoAdministrative {

	/**
	 * Handles the redo to create the datasource.
	 * 
	 * @return The InputSequence representing the datasource.
	 */
	public InputSequence createDataSource(String serializeProcess,
			String name, InputStream adapterName, String propertyString,
			String dbIncludes) throws TLException;

	/**
	 * Redo counterpart of the administrative database creation; returns the sequence representing
	 * the database.
	 */
	public InputSequence createDatabase(String name, String password,
			String database) throws TLException;

	/**
	 * Redo counterpart of the administrative collection creation; returns the sequence
	 * representing the collection.
	 */
	public InputSequence createCollection(String path, String data,
			String dataSourceName, String name, InputStream password, String mediaType) throws TLException;


	/**
	 * Redo of collection creation from a schema, with the root element given by rootName.
	 */
	public InputSequence createCollectionBasedOnSchema(String serialProc, String name,
			String java, String database, InputStream iNP, String iNS,
			QName rootName, String what) throws TLException;

	/**
	 * Handles the redo to create collection based on the DTD.
	 * 
	 * @param dtdLoc
	 * @throws TLException
	 */
	public InputSequence createCollectionBasedOnDTD(String serialProc,
			String name, String datasourceString, String database, InputStream iNP,
			String iNS, String dtdLoc) throws TLException;

	/**
	 * create the collection based on the xml.
	 * 
	 * @param datasourceString
	 * @throws TLException
	 */
	public InputSequence createCollectionBasedOnXML(String serialProc,
			String name, String datasourceString, String database, InputStream iNP,
			InputStream iNS, String xmlSsq) throws TLException;

	/**
	 * Redo counterpart of the administrative user creation; startId and redo are passed through to
	 * the implementation.
	 */
	public InputSequence createUser(String name, String password,
			String description, String group, boolean guest,
			String openDatabase, String[] string, InternalEntryId startId,
			int redo) throws TLException;

	/**
	 * Redo counterpart of the administrative group creation; returns the sequence representing the
	 * group.
	 */
	public InputSequence createGroup(String name, String description,
			String database) throws TLException;

}
