/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.drabenix.xquery.tlx.streaming;

class ReverseMUXStream$1 {}
