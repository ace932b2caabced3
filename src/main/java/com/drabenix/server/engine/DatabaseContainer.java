/*
 * Creates, deletes or checks one database's backing storage; each operation returns a boolean.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;

public interface DatabaseContainer {
	boolean create() throws TLException;
	
	boolean delete() throws TLException;
	
	boolean exists() throws TLException;	
}
