package com.drabenix.server.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * <p>
 * A simple implementation of Generic XA connection for DBMS implementations which do not
 * actually support XA.
 * </p>
 * 
 */
public class NonXAConnection
	implements XAConnection
{
	/**
	 * Stores the connection underlying the XA methods
	 */
	private Connection m_connection;

	/**
	 * XA resource associated with this connection.  Null until getXAResource() is called,
	 * at which point a new XAResource is created and stored here. It will be used on every 
	 * subsequent call to getXAResource().
	 */
	private XAResource m_xaResource;

	/**
	 * Constructs a connection without an underlying database connection.
	 */
	public NonXAConnection()
	{
	}

	
	/**
	 * <p>
	 * Constructs a non-supported XA resource and assigns the fields based on the arguments provided.
	 * </p>
	 * 
	 * @param aConnection - the contained database connection
	 */
	public NonXAConnection(Connection aConnection)
	{
		// May be null via the no-arg constructor. The resource built from it then ignores start,
		// commit and rollback.
		m_connection = aConnection;
	}
	
	/**
	 * <p>
	 * Constructs a non-supported XA resource object for the connection provided.
	 * </p>
	 * 
	 * Note: Uses the underlying Connection object's implementation methods for processing.
	 */
	public XAResource getXAResource()
		throws SQLException
	{
		// Built once and cached, so every caller shares the same resource and its started and
		// success state.
		if ( m_xaResource == null) {
			
			m_xaResource = new NonXAResource(m_connection);
		}
		
		return m_xaResource;

	}
	/***
	 * Access the underlying connection object.
	 */
	public Connection getConnection() throws SQLException
	{
		// Returns the same underlying connection every time, not a separate handle, so closing it
		// closes this connection's connection.
		return m_connection;
	}

	/**
	 * <p>
	 * Adds an event listener for connection close events to the connection object. (NOT SUPPORTED)
	 * </p>
	 */
	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		// NOT SUPPORTED
	}

	/**
	 * <p>
	 * Removes an event listener for connection close events to the connection object. (NOT SUPPORTED)
	 * </p>
	 */
	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		// NOT SUPPORTED
	}

	/**
	 * <p>
	 * Adds a statement event listener. (NOT SUPPORTED)
	 * </p>
	 */
	public void addStatementEventListener(StatementEventListener listener)
	{
		// NOT SUPPORTED
	}

	/**
	 * <p>
	 * Removes a statement event listener. (NOT SUPPORTED)
	 * </p>
	 */
	public void removeStatementEventListener(StatementEventListener listener)
	{
		// NOT SUPPORTED
	}
	
	public void close() throws SQLException {
		// A null or already-closed connection is left alone, so calling close() again does not
		// close it twice.
		if (m_connection != null && ! m_connection.isClosed()) {
			m_connection.close();
		}
	}
}
