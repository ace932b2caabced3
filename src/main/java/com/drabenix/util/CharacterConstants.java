package com.drabenix.util;

/**
 * Character constants, implemented by classes that use them unqualified.
 */
public interface CharacterConstants {

	/** The hexadecimal digits, upper case, indexed by value. */
	char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();
}
