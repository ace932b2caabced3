/*
 * Wraps an input sequence so that, when it is stored into an output, "default-database" values are
 * converted from internal entry ids to external database ids, while all other events are passed to
 * the wrapped sequence unchanged.
 */
package com.drabenix.server.user;

import com.drabenix.error.TLException;
import com.drabenix.server.InputSequenceWrapper;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.InputSequence;

public class UserDefaultDatabaseInternalToExternalIdInputSequenceWrapper extends InputSequenceWrapper {

    public UserDefaultDatabaseInternalToExternalIdInputSequenceWrapper(InputSequence inputSequence) {
        super(inputSequence);
    }

    public void storeAll(OutputSequence targetSequence, int eventSet) throws TLException {
        // Inserts the conversion sequence between the wrapped input and the caller's target,
        // passing eventSet through untouched.
        super.storeAll(new UserDefaultDatabaseInternalToExternalIdConversionOutputSequence(targetSequence), eventSet);
    }
}
