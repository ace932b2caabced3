package com.drabenix.server.database.storage.xds;

/**
 * Operator and datatype codes passed to TLXQuery.addCondition and addSelection.
 */
public interface TLXQueryConstants {
    
    // Operators
    int OPERATOR_EQUAL                        =  0x00001;        
    int OPERATOR_SMALLER                      =  0x00002;        
    int OPERATOR_GREATER                      =  0x00004;        
    int OPERATOR_LIKE                         =  0x00008;        
    int OPERATOR_ISNULL                       =  0x00010;        
    int OPERATOR_NOT                          =  0x00020;        
    int OPERATOR_BETWEEN                      =  0x00040;        
    int OPERATOR_BETWEEN_LEFT                 =  0x00100;        
    int OPERATOR_BETWEEN_RIGHT                =  0x00200;
    
    /**
     * The second group starts at bit 16, so bits 0x400 through 0x8000 are free. A new operator
     * must take an unused single bit.
     */
    int OPERATOR_NOT_EQUAL                       =  0x10000;
    int OPERATOR_NOT_LIKE                        =  0x20000;
    int OPERATOR_NOT_NULL                        =  0x40000;
    int OPERATOR_IS_EMPTY                        =  0x80000;
    int OPERATOR_NOT_EMPTY                       =  0x100000;
    int OPERATOR_CONTAINS                        =  0x200000;
    int OPERATOR_DOES_NOT_CONTAIN                =  0x400000;
    int OPERATOR_ANY                             =  0x800000;
    int OPERATOR_ALL                             =  0x1000000;
    int OPERATOR_NONE                            =  0x2000000;
    int OPERATOR_CASE_SENSITIVE                  =  0x4000000;
    int OPERATOR_AMC                             =  0x8000000;
    int OPERATOR_VMC                             =  0x10000000;
    /**
     * This is bit 29. Only bits 30 and 31 remain, and bit 31 makes the int negative.
     */
    int OPERATOR_SVMC                            =  0x20000000;
    
    // Data types
    int DATATYPE_CHAR                         = 1;               // ODBC CHAR data type
    int DATATYPE_NUMERIC                      = 2;               // ODBC NUMERIC data type
    int DATATYPE_DECIMAL                      = 3;               // ODBC DECIMAL data type
    int DATATYPE_INTEGER                      = 4;               // ODBC INTEGER data type
    int DATATYPE_SMALLINT                     = 5;               // ODBC SMALLINT data type
    int DATATYPE_FLOAT                        = 6;               // ODBC FLOAT data type
    int DATATYPE_REAL                         = 7;               // ODBC REAL data type
    int DATATYPE_DOUBLE                       = 8;               // ODBC DOUBLE data type
    int DATATYPE_DATE                         = 9;               // ODBC DATE data type
    int DATATYPE_TIME                         = 10;              // ODBC TIME data type
    int DATATYPE_TIMESTAMP                    = 11;              // ODBC TIMESTAMP data type
    int DATATYPE_VARCHAR                      = 12;              // ODBC VARCHAR data type
    /**
     * The only negative code here that is not marked as ODBC.
     */
    int DATATYPE_VARIANT                      = -8;              // variant data type
    int DATATYPE_LONGVARCHAR                  = -1;              // ODBC LONGVARCHAR data type
    int DATATYPE_BINARY                       = -3;              // ODBC BINARY data type
    int DATATYPE_BIGINT                       = -5;             // ODBC BIGINT data type
    int DATATYPE_TINYINT                      = -6;              // ODBC TINYINT data type
    /**
     * Not marked as ODBC; it follows VARCHAR (12) in the positive range.
     */
    int DATATYPE_DPTR                         = 13;              // Dataptr data type, for binary fields
   
    /**
     * These named nulls make null arguments readable at call sites.
     */
    String      NO_CONVERSION                   = null;    
    String      NO_SECOND_OPERAND               = null;
    /**
     * Zero selects the default condition set.
     */
    int         DEFAULT_CONDITION_SET           = 0;
   
}
