/*
 * Stored procedure whose XQuery calls the geospatial module to create a spatial index on one URI.
 */
package com.drabenix.server.backup;

import com.drabenix.server.query.storedprocedures.StoredProcedure;

import java.util.regex.Matcher;

public class RestoreCreateSpatialIndex extends StoredProcedure{

	private static final String QUERY_STRING =
		new String("import module namespace gs = \"xdms:data-sources:root:geospatial\";" +
				"gs:create-spatial-index( '{URI}' )");
    /**
     * \Q and \E make replaceAll match {URI} literally; quoteReplacement keeps any $ or \ in the
     * URI literal.
     */
    private static final String token = "\\Q{URI}\\E";
	

	public RestoreCreateSpatialIndex(String uri){
			// quotes are doubled to stay inside the XQuery string literal
			super(QUERY_STRING.replaceAll(token, Matcher.quoteReplacement(uri.replace("'", "''"))));
	}
}
