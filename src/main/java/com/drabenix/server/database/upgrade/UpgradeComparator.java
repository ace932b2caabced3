/*
 * Singleton comparator that orders upgrade constraints by their version parsed as a double, so
 * "1.10" sorts before "1.9" because it parses as 1.1.
 */
package com.drabenix.server.database.upgrade;

import com.drabenix.server.dataobjects.UpgradeConstraint;

import java.util.Comparator;

public class UpgradeComparator implements Comparator<UpgradeConstraint>  {
    
    private static final UpgradeComparator INSTANCE = new UpgradeComparator();

    private UpgradeComparator(){
        // Singleton
    }
    public int compare(UpgradeConstraint uc1, UpgradeConstraint uc2) {
       // A version that is not a plain number, such as "1.2.3", makes parseDouble throw
       // NumberFormatException.
       return Double.compare(Double.parseDouble(uc1.getVersion()), Double.parseDouble(uc2.getVersion()) );
    }
    
    public static UpgradeComparator getInstance(){
        return INSTANCE;
    }

}
