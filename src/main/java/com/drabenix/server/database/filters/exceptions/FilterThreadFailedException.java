/*
 * Exception for a failed filter thread; each constructor passes an optional message and an
 * optional plain or chainable cause straight to ChainableException.
 */
package com.drabenix.server.database.filters.exceptions;

import com.drabenix.util.exception.ChainableException;

public class FilterThreadFailedException extends ChainableException {

    public FilterThreadFailedException(String message, Exception ex) {
        super(message, ex);
    }

    public FilterThreadFailedException(String message, ChainableException ex) {
        super(message, ex);
    }

    public FilterThreadFailedException(String message) {
        super(message);
    }

    public FilterThreadFailedException() {
        super();
    }
}
