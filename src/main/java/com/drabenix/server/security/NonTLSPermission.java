package com.drabenix.server.security;

/**
 * @desc This permission is for all Java permissions associated with
 *       non-TigerLogic tasks.
 * @see java.security.Permission
 */
public class NonTLSPermission extends java.security.Permission {

	/**
	 * @param name
	 *             the permission name
	 */
	public NonTLSPermission(String name) {
		super(name);
	}

	/**
	 * @return true if the given permission is a TLS permission type.
	 */
	public boolean implies(java.security.Permission perm) {
		boolean result = false;

		if (TLSPermission.isTLSPermissionType(perm)) {
			result = true;
		}

		return result;
	}

	/**
	 * @return true if the given object is a NonTLSPermission
	 */
	public boolean equals(Object o) {
		boolean equals = false;

		if (o != null && o.getClass().getName().equals(NonTLSPermission.class.getName())) {
			equals = true;
		}

		return equals;
	}

	/**
	 * @return the hash code to be used for storing this in a hashtable
	 */
	public int hashCode() {
		return NonTLSPermission.class.hashCode();
	}

	/**
	 * @return the class name of this permission
	 */
	public String getActions() {
		return NonTLSPermission.class.getName();
	}
}
