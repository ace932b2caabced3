package com.drabenix.xquery.tlx;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.AnalysisTools;

public final class TLXAnalysisTools extends AnalysisTools {
    /**
     * Native write operation types: 1 read, 2 insert, 3 update, 12 overwrite, 13 update of a
     * version 2 data model.
     */
    public static boolean isValidQueryOperationType(int type) {
        return type == 1 || type == 2 || type == 3 || type == 12 || type == 13;
    }

    /**
     * Native write lock types: EXCLUSIVE for an insert, EXCLUSIVE_READTHROUGH for an update.
     */
    public static boolean isValidQueryLockType(int type) {
        return type == TLXQueryLockType.EXCLUSIVE || type == TLXQueryLockType.EXCLUSIVE_READTHROUGH;
    }

    /**
     * Unknown types return 0.
     */
    public static int getCanonicalSize(int phxType) {
        switch (phxType) {
        case DataTypes.UNSIGNED_SHORT:
        case DataTypes.UNSIGNED_BYTE:
        case DataTypes.BOOLEAN:
        case DataTypes.SHORT:
        case DataTypes.BYTE:
            return 1;
        case DataTypes.TIME:
        case DataTypes.UNSIGNED_INT:
        case DataTypes.FLOAT:
        case DataTypes.GDAY:
        case DataTypes.GMONTH:
        case DataTypes.INT:
        case DataTypes.YEAR_MONTH_DURATION:
            return 2;
        case DataTypes.GYEAR_MONTH:
        case DataTypes.DAY_TIME_DURATION:
        case DataTypes.UNSIGNED_LONG:
        case DataTypes.DOUBLE:
        case DataTypes.LONG:
            return 4;
        case DataTypes.DATE_TIME:
            return 5;
        case DataTypes.GYEAR:
        case DataTypes.GMONTH_DAY:
        case DataTypes.DATE:
            return 3;
        default:
            return 0;
        }
    }

    /**
     * The size is counted in two-byte units, so a size of 5 gives 10 bytes and an unknown type
     * gives 0.
     */
    public static int getCanonicalSizeInBytes(int phxType) {
        return getCanonicalSize(phxType) << 1;
    }

    /**
     * test if an item with the given source types can be compared with an item of destType. 
     * @param sourceType1 the first source type
     * @param sourceType2 the second source type, used when sourceType1 is untyped
     * @param destType the type to compare against
     * @param runtime the query runtime
     * @return true if the types are index comparable
     */
    public static boolean isIndexComparable(int sourceType1, int sourceType2, int destType, QueryRuntime runtime) {
        // these source/destination type combinations are never index comparable
        if (((sourceType2 == DataTypes.DECIMAL) || (sourceType2 == DataTypes.INTEGER))
            && ((destType == DataTypes.FLOAT) || (destType == DataTypes.DOUBLE))) {
            return false;
        }
        
        // When the first source type is untyped, an untyped destination always matches. Otherwise
        // the second source type decides.
        if (AnalysisTools.isUntyped(sourceType1))
            return isUntyped(destType) || conformDataType(sourceType2, destType, runtime);
        else
            return conformDataType(sourceType1, destType, runtime);
    }
}
