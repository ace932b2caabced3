package com.drabenix.server.database.storage.validation;

import com.drabenix.error.server.ValidationException;

/**
 * Validates the dataset version of the server.
 */
public interface DatasetValidator {
    /**
     * True when both versions match.
     */
    boolean compare(String datasetVersion, String machineDatasetVersion);

    /**
     * Fails if the versions cannot be reconciled.
     */
    void validate() throws ValidationException;
}
