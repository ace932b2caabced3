package com.drabenix.server.datasources;

/**
 * Default implementation for a CollectionDataSourceParameters instance. This
 * one does not support data source reusing.
 */
class DefaultCollectionDataSourceParameter extends CollectionDataSourceParameters {
    /**
     * @see CollectionDataSourceParameters#isPublisher()
     */
    @Override
    public boolean isPublisher() {
        // Always false: this default never acts as a publisher.
        return false;
    }

    /**
     * @see CollectionDataSourceParameters#isReusable()
     */
    @Override
    public boolean isReusable() {
        // Always false, so a data source is never reused through these parameters.
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void assign(boolean isQuery, boolean isUpdate) {
    }
}
