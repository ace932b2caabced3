package com.drabenix.xquery.tlx.canonical;

/**
 * Factory for types data implementations.
 */
public final class CanonicalDataFactory {
    // The following can be used by anyone and require no instance allocation.
    private static final GeneralCanonicalData GENERAL_TWO = new GeneralCanonicalData(1);
	/**
	 * Constructor arguments are sizes in 16-bit chars, while the names count bytes: GENERAL_FOUR
	 * spans 2 chars.
	 */
	private static final GeneralCanonicalData GENERAL_FOUR = new GeneralCanonicalData(2);
	private static final GeneralCanonicalData GENERAL_SIX = new GeneralCanonicalData(3);
	private static final GeneralCanonicalData GENERAL_EIGHT = new GeneralCanonicalData(4);
	private static final GeneralCanonicalData GENERAL_TEN = new GeneralCanonicalData(5);

	/**
	 * Create canonical data.
	 * @param type item type for field
	 * @return canonical data implementation for the specified type.
	 */
	public static CanonicalData getCanonicalData(final int type) {
		CanonicalData canonicalData;

		// The shared instances are built without buffering and so keep no per-value state. Double
		// and float forms hold a decoded value and a buffer, so each call returns a new one.
		switch(type) {
		case 12:
		case 13:
		case 47:
		case 51:
		case 54:
			canonicalData = GENERAL_TWO;
			break;

		case 14:
		case 25:
		case 26:
			canonicalData = GENERAL_SIX;
			break;

		case 15:
			canonicalData = GENERAL_TEN;
			break;

		case 16:
		case 27:
		case 35:
		case 53:
			canonicalData = GENERAL_EIGHT;
			break;

		case 18:
			canonicalData = new DoubleForm();
			break;

		case 22:
			canonicalData = new FloatForm();
			break;

		case 23:
		case 24:
		case 32:
		case 49:
		case 52:
		case 55:
			canonicalData = GENERAL_FOUR;
			break;

		default:
			// Unlisted types fall back to lexical form, whose canonical size is 0.
			canonicalData = PureLexicalForm.getInstance();
			break;
		}
		return canonicalData;
	}
}
