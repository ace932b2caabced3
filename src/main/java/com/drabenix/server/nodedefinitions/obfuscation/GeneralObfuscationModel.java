/*
 * Declares an empty class with no fields or methods.
 */
package com.drabenix.server.nodedefinitions.obfuscation;

public class GeneralObfuscationModel {}
