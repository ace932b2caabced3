package com.drabenix.server.common;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IndexTypeNotSupportedDataTypeException;
import com.drabenix.error.server.IndexTypeNotSupportedNullException;
import com.drabenix.error.server.InvalidInputADINumberException;
import com.drabenix.error.server.InvalidInputWordListIDException;

import java.util.HashMap;

/**
 * The IndexingTypeConversion is used to do converstion from XML Schema type to 
 * Indexing Server Data Object Type. The mapped XML Schema Types are built-in
 * simple types; the index types include String, Decimal and Float.
 * 
 */

public class IndexingTypeConversion {

    private static IndexingTypeConversion m_thisInstance;
    /**
     * Guards the first creation of the single instance in getInstance.
     */
    private static Byte m_lock = new Byte((byte)0);
    
    /**
     * The placeholders are replaced by fixed character offsets in getWordIndexACorrelative:
     * {ADI_NUMBER} spans 1 to 13 and {WORD_LIST_UNIQUE_ID} spans 47 to 68. Any edit to this text
     * must update those offsets.
     */
    private static final String WORD_INDEX_A_CORRELATIVE = 
                                "A{ADI_NUMBER}(Cpp WORDIX[\"\",\"admin,wordlist,\",\"{WORD_LIST_UNIQUE_ID}\"])";
    
    private static final String WORD_INDEX_ERROR_CODE = "05223";                                    
    
    // fields and constants for conversion map  
    private static final String A_CORRELATIVE = "A";
    public static final String DISABLED_INDEX = "Disabled";
    public static final String DEFAULT_INDEX = "Default";
    public static final String WORD_INDEX = "Word";
    private static final String DECIMAL_FORMAT = "MR";
    private static final int PRECISION = 2;
    private static final int WIDTH = 20;
    private static final String STRING_TYPE = "String";
    private static final String DECIMAL_TYPE = "Decimal";    
 
    private static final String FLOAT_TYPE = "Float";      
    
    private static HashMap m_map;
    /**
     * Used as the initial capacity and equal to the number of entries put below, so keep it in
     * step when adding types.
     */
    private static final int MAP_SIZE = 39;     // number of types supported
    
    static
    {
        // Keys are unprefixed, case-sensitive XML Schema type names, so "xs:string" is not found.
        // float and double index as Decimal, not Float.
        m_map = new HashMap(MAP_SIZE);
        m_map.put("dateTime", STRING_TYPE);
        m_map.put("decimal", DECIMAL_TYPE);
        m_map.put("double", DECIMAL_TYPE);
        m_map.put("duration", STRING_TYPE);
        m_map.put("ENTITIES", STRING_TYPE);
        m_map.put("ENTITY", STRING_TYPE);
        m_map.put("float", DECIMAL_TYPE);
        m_map.put("gDay", STRING_TYPE);
        m_map.put("gMonth", STRING_TYPE);
        m_map.put("gMonthDay", STRING_TYPE);
        m_map.put("gYear", STRING_TYPE);
        m_map.put("gYearMonth", STRING_TYPE);
        m_map.put("hexBinary", STRING_TYPE);
        m_map.put("ID", STRING_TYPE);
        m_map.put("IDREF", STRING_TYPE);
        m_map.put("IDREFS", STRING_TYPE);
        m_map.put("int", DECIMAL_TYPE);
        m_map.put("integer", DECIMAL_TYPE);
        m_map.put("language", STRING_TYPE);
        m_map.put("long", DECIMAL_TYPE);
        m_map.put("Name", STRING_TYPE);
        m_map.put("NCName", STRING_TYPE);
        m_map.put("negativeInteger", DECIMAL_TYPE);
        m_map.put("NMTOKEN", STRING_TYPE);
        m_map.put("NMTOKENS", STRING_TYPE);
        m_map.put("nonNegativeInteger", DECIMAL_TYPE);
        m_map.put("nonPositiveInteger", DECIMAL_TYPE);
        m_map.put("normalizedString", STRING_TYPE);
        m_map.put("NOTATION", STRING_TYPE);
        m_map.put("positiveInteger", DECIMAL_TYPE);
        m_map.put("QName", STRING_TYPE);
        m_map.put("short", DECIMAL_TYPE);
        m_map.put("string", STRING_TYPE);
        m_map.put("time", STRING_TYPE);
        m_map.put("token", STRING_TYPE);
        m_map.put("unsignedByte", DECIMAL_TYPE);
        m_map.put("unsignedInt", DECIMAL_TYPE);
        m_map.put("unsignedLong", DECIMAL_TYPE);
        m_map.put("unsignedShort", DECIMAL_TYPE); 
    }
    
    /**
     * private constructor
     * 
     */
    private IndexingTypeConversion()
    {
    }
    
    /**
     * get the instance of this class, creating it on first use.
     * @return an instance of this class
     */
    public static IndexingTypeConversion getInstance() {
        if (null == m_thisInstance) {
            synchronized (m_lock) {
                if (null == m_thisInstance) {
                    m_thisInstance = new IndexingTypeConversion();
                }
            }
        }
        return m_thisInstance;
    }
        
    
    /** 
     * get the TLX Indexing Data Type for the XML Schema Type. 
     * @param xmlSchemaType 
     * @return the TLX Indexing Data Type, String or Decimal
     * @throws TLException if the type is not supported or is null
     */    
    public String getTLXIndexType(String xmlSchemaType)
        throws TLException
    {
        String tlxIndexType;
        try {
            // Only types present in the map are accepted; any other name throws with that name as
            // its argument.
            if(m_map.containsKey(xmlSchemaType)){
                tlxIndexType = (String)m_map.get(xmlSchemaType);
            }
            else{
                IndexTypeNotSupportedDataTypeException exception  = new IndexTypeNotSupportedDataTypeException();
                exception.setArguments(xmlSchemaType);
                throw exception;                
            }
        }
        catch(NullPointerException e) {
            IndexTypeNotSupportedNullException exception  = new IndexTypeNotSupportedNullException();
            throw exception;
        }
        return tlxIndexType;
    }
 
    
    /**
     * This method is to generate the A correlative.
     *   
     * @param type The Data Type of TLXIndexType
     * @param number The ADI number 
     * @return the A correlative name
     *  
     */
    public String getACorrelative(String type, int number)
        throws TLException
    {
        // For example, String with 5 gives "A5", and Decimal with 5 gives "A5(MR20%2)".
        StringBuffer acorrelative = new StringBuffer (A_CORRELATIVE);
        acorrelative.append(String.valueOf(number));  
        // type must not be null. String and Decimal must match exactly, but any type ending in
        // "Float" also gets the decimal format.
        if (type.equals(STRING_TYPE))
        {
          return acorrelative.toString();
        }
        else if (type.equals(DECIMAL_TYPE) || type.endsWith(FLOAT_TYPE))
        {
          acorrelative.append("(")
                      .append(DECIMAL_FORMAT)
                      .append(WIDTH)
                      .append("%")
                      .append(PRECISION)
                      .append(")");
            return acorrelative.toString();
        }  
        else
        {
            IndexTypeNotSupportedDataTypeException exception  = new IndexTypeNotSupportedDataTypeException();
            exception.setArguments(type);
            throw exception;
        }  
    }      

    /**
     * This method is to generate the A correlative which is used for 
     * WordIX index.
     * 
     * Example result for ADI number 1 and word list id "poy1to5h00":
     * A1(Cpp WORDIX[\"\",\"admin,wordlist,\",\"poy1to5h00\"])
     * 
     * @param adiNumber The ADI number
     * @param wordListId The word list of this collection. 
     * @return The String value of A correlative.
     * 
     */
    public String getWordIndexACorrelative(int adiNumber, String wordListId)
        throws TLException
    {
        // check whether adiNumber is valid
        if ( adiNumber < 1 )
            throw new InvalidInputADINumberException();
        
        // An ADI number below 1 and a null or empty word list id are rejected before building.
        if ( wordListId == null || wordListId.length() < 1 )
            throw new InvalidInputWordListIDException();
        
        // Generate the result String: replace the placeholders, the later one first
        StringBuffer acorrelative = new StringBuffer(WORD_INDEX_A_CORRELATIVE);
        // The later placeholder is replaced first, so a length change at the earlier one cannot
        // shift these offsets. For example, 12 with "w1" gives A12(Cpp
        // WORDIX["","admin,wordlist,","w1"]).
        acorrelative = acorrelative.replace(47, 68, wordListId);
        acorrelative = acorrelative.replace(1, 13, String.valueOf(adiNumber));
        
        return acorrelative.toString();
    }
}
