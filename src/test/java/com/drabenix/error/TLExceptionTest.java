package com.drabenix.error;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.server.CollectionAlreadyExistsException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatabaseGetNewInstanceException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.QueryMissingIndexException;

import java.io.IOException;

import org.junit.Test;

/**
 * The code and text a client receives for an error (ResponseDocument sends getCode() and
 * getMessage()).
 */
public class TLExceptionTest {

	@Test
	public void codeAndTextWithArguments() {
		CollectionAlreadyExistsException e = new CollectionAlreadyExistsException("books", "library");
		assertEquals("server-collection-00002", e.getCode());
		assertEquals("The collection [books] already exists in the database [library].", e.getMessage());

		// arguments set through a variable typed as the base still fill the subclass's text
		DatabaseErrorException dee = new DatabaseGetNewInstanceException(new IOException("disk"));
		dee.setArguments("7");
		assertEquals("An instance of the database [7] could not be created.", dee.getMessage());
	}

	@Test
	public void wrappingKeepsTheWrappedCodeAndText() {
		QueryMissingIndexException missing = new QueryMissingIndexException();
		String code = missing.getCode();

		TLException wrapped = new TLException(missing);
		assertEquals(code, wrapped.getCode());
		assertEquals("The index is missing.", wrapped.getMessage());

		CollectionDeleteException rethrown = new CollectionDeleteException(missing.getCode(), missing.getExternalCode(), missing);
		assertEquals(code, rethrown.getCode());
		assertEquals("The index is missing.", rethrown.getMessage());

		// through a stream method that may only throw IOException, and back
		assertEquals(code, new TLException(new TLIOException(missing)).getCode());

		TLException general = new TLException(new IOException("disk full"));
		assertEquals(TLException.GENERAL_ERROR_CODE, general.getCode());
		assertEquals("disk full", general.getMessage());
	}

	@Test
	public void severalCodesPerClass() {
		XQueryUpdateException e = XQueryUpdateException.updateAttributeAlreadyPresent("id", "book", "12");
		assertEquals("xq-update-00002", e.getCode());
		assertEquals("The attribute [id] is already present on the element [book] of the document [12].", e.getMessage());
		assertEquals("xq-update-00001", XQueryUpdateException.updateTargetInvalid("text").getCode());
	}
}
