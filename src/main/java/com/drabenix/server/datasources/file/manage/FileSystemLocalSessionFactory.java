/*
 * Creates a FileSystemLocalSession for each requested id, passing the id through unchanged as the
 * session identifier.
 */
package com.drabenix.server.datasources.file.manage;

import com.drabenix.server.session.LocalSession;
import com.drabenix.server.session.LocalSessionFactory;

public class FileSystemLocalSessionFactory implements LocalSessionFactory {

	@Override
	public LocalSession createLocalSession(Object id) {
		return new FileSystemLocalSession(id);
	}

}
