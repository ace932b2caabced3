/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.drabenix.xquery.tlx;

class SequenceProfile$1 {}
