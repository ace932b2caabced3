package com.drabenix.licutil;

/**
 * The names of the licence types (editions), by the codes the licence manager reports. The grouping is
 * the one the plugin licence definitions use: 0, 1, 3 and 6 are enterprise licences.
 */
public final class LicenseType {

	private LicenseType() {
	}

	/** The edition name of a licence type code, "Unknown" for a code without one. */
	public static String getName(int type) {
		switch (type) {
		case 0:
		case 1:
		case 3:
		case 6:
			return "Enterprise";
		case 2:
			return "Express";
		case 4:
			return "Standard";
		case 5:
			return "Professional";
		default:
			return "Unknown";
		}
	}
}
