/*
 * Field names a position as an array of integer coordinates, built from one to three ints or from
 * a ready array. It also holds shared int constants and prebuilt Field instances that wrap single
 * constants. Negative constants and small positive positions share the same int space, and some
 * values repeat under different names.
 */
package com.drabenix.server.jni;

public class Field
        //-----------------------------------------------------------
{
    /**
     * Zero, a value distinct from every negative selector below.
     */
    public static final int ALL = 0;

    // variables for Append/Replace

    public static final int APPEND = -2;
    public static final int ANY = -3;
    public static final int EVERY = -4;

    // variables for specifying a section name when renaming, adding or deleting sections

    public static final int ITEM = -5;

    // variables for specifying the attribute in binary or CLOB operations

    public static final int BINARY = -6;
    public static final int CREATION_TIME = -7;
    public static final int UPDATE_TIME = -8;

    public static final int LAST = -9;
    public static final int NON_EXISTANT = -10;
    public static final int TOKEN_FIELD = -90;

    /**
     * Shares the value 2 with LATT_FULLNAME, just as VAL_VERSION shares 1 with LATT_CODE, so a
     * bare int does not tell which constant was meant.
     */
    public static final int TOKEN_KEY_FIELD = 2;
    public static final int ITEM_ID = -99;
    public static final int VAL_VERSION = 1;

    public static final int COND_SET_STATE = -12;
    public static final int UNCOMPRESSED_ITEM_SIZE = -13;
    public static final int COMPRESSED_ITEM_SIZE = -14;
    public static final int DYNAMIC = -15;
    /**
     * DYNAMIC is a compile-time constant, so declaring this Field right after it is not needed for
     * correct static initialization.
     */
    public static final Field DYNAMIC_FIELD = new Field(DYNAMIC);

    /// --- Shared Fields ---------------------------------------------------------//

    public static final Field ITEM_FIELD = new Field(ITEM);
    public static final Field CREATED_FIELD = new Field(CREATION_TIME);
    public static final Field UPDATED_FIELD = new Field(UPDATE_TIME);
    public static final Field ITEMID_FIELD = new Field(ITEM_ID);
    public static final Field VALVERSION_FIELD = new Field(VAL_VERSION);

    /// --- LATT Fields -----------------------------------------------------------//

    public static final int LATT_CODE = 1;
    public static final int LATT_FULLNAME = 2;
    public static final int LATT_MODULO = 3;
    public static final int LATT_CORRELATIVE = 32;
    public static final int LATT_COUNT = 31;
    public static final int LATT_NAME = 33;
    public static final int LATT_DESCRIPTION = 34;
    public static final int LATT_CONSTRAINT = 35;

    public static final Field LATT_CODE_FIELD = new Field(LATT_CODE);
    public static final Field LATT_FULLNAME_FIELD = new Field(LATT_FULLNAME);
    /**
     * Built from LATT_MODULO, despite the differing name.
     */
    public static final Field LATT_MODULE_FIELD = new Field(LATT_MODULO);
    public static final Field LATT_CONSTRAINT_FIELD = new Field(LATT_CONSTRAINT);

    /**
     * Null, so comparisons against it must use == rather than equals.
     */
    public static final String NO_INTRINSIC_SET = null;

    public final static String XMLODATE = "XMLODATE";
    public final static String XMLOTIME = "XMLOTIME";

    /**
     * Holds the caller's array reference, not a copy.
     */
    private final int[] m_coordinates;

    public Field(int pos1)
    {
        this(new int[]{pos1});
    }

    public Field(int pos1, int pos2)
    {
        this(new int[]{pos1, pos2});
    }

    public Field(int pos1, int pos2, int pos3)
    {
        this(new int[]{pos1, pos2, pos3});
    }

    /**
     * The array is stored as given, so later writes by the caller show through this Field.
     */
    public Field(int[] coordinates)
    {
        m_coordinates = coordinates;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this Field,
     * including the shared static instances such as ITEM_FIELD.
     */
    public final int[] getCoordinates()
    {
        return m_coordinates;
    }

}
