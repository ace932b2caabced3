package com.drabenix.server.license;

/**
 * Told by the {@link LicenseManager} when the licence changes, so that the features it governs can
 * follow (e.g. plugins load once the licence type allows them).
 */
public interface LicenseChangeEventListener {

	void notifyChangeLicenseType();

	void notifyChangeProductId();

	void notifyChangeResourceLimit();

	void notifyLicenseExpired();
}
