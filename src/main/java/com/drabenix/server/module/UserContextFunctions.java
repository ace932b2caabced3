/*
 * Exposes the current request's user to XQuery: the login name, the security group names, and
 * whether a named permission holds on a named object. Each function reads the session from
 * RequestStateManager at call time, so results follow whichever session is current for the
 * request. Empty arguments or a missing session give empty results rather than errors, while
 * hasPermission turns access denial into false and reports unusable permission names as errors.
 */
package com.drabenix.server.module;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidPermissionException;
import com.drabenix.error.server.PermissionIllegalOnObjectException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.security.Permissible;
import com.drabenix.server.security.PermissibleFactory;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.session.Session;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.exception.AccessDeniedException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;

/**
 * Provides static methods for access to context variables for the current session
 */
public final class UserContextFunctions extends BuiltInModule {
	//-------------------------------------------------------------------------

	private final static CharArrayReference MODULE_URI = new CharString("xdms:modules:user-context");
	/**
	 * Built during class initialization after MODULE_URI; declaring it above that field would pass
	 * null to the constructor.
	 */
	private final static UserContextFunctions INSTANCE = new UserContextFunctions();

	//=========================================================================

	private UserContextFunctions () {
		super(MODULE_URI, UserContextFunctions.class.getResourceAsStream("xdms_modules_usercontext.xml"));
	}

	//-------------------------------------------------------------------------

	public Object begin(QueryRuntime queryRuntime, String prefix, QName functionName) {
		// The query runtime itself is returned as the state object, so this module keeps no
		// per-call state of its own.
		return queryRuntime;
	}

	//-------------------------------------------------------------------------

	/**
	 * @return	The one and only instance of this class.
	 */
	public static UserContextFunctions getInstance () {
		return INSTANCE;
	}

	//-------------------------------------------------------------------------

	public static XSString currentUser (XSString result) throws TLException {
		Session session = RequestStateManager.getUserSession();
		// With no session the result is made empty instead of failing.
		if (session != null) {
			result.attach(session.getUser().getLoginName());
		} else {
			result.makeEmpty();
		}
		return result;
	}

	//-------------------------------------------------------------------------

	public static OutputSequence currentGroups (OutputSequence result) throws TLException {
		// A single XSString is reattached to each group name in turn before it is stored.
		XSString value = new XSString();
		Session session = RequestStateManager.getUserSession();
		// No session, or a user with zero groups, leaves the output sequence unchanged.
		if (session != null) {
			String[] groups = session.getUser().getSecurityGroups().getGroup();
			for (int i=0; i<groups.length; i++) {
				value.attach(groups[i]);
				result.storeTypedValue(value);
			}
		}
		return result;
	}

	//-------------------------------------------------------------------------

	/**
	 * Check if a user has a specific permission on a specified object.
	 *
	 * @return The result of the permission check.
	 * @throws TLException An exception pertaining to finding/using the object.
	 */
	public static XSBoolean hasPermission (Object queryRuntime, XSString permissionConstant, XSString object)
		throws TLException
	{
		XSBoolean ret;

		// If either argument is empty, nothing is resolved and the result is empty.
		if (!permissionConstant.isEmpty() && !object.isEmpty()) {
			String permissionConstantString = permissionConstant.toString();
			String objectString = object.toString();
			try {
				Permissible permissible = PermissibleFactory.resolve((QueryRuntime)queryRuntime, objectString);
				TLSPermissionConstant permissionConstantConstant = TLSPermissionConstant.verifyExists(permissionConstantString);
				// A permission that does not apply to this kind of object is an error, not a false
				// result.
				if (!permissible.isRelevant(permissionConstantConstant)) {
					throw new PermissionIllegalOnObjectException(permissionConstantString, objectString);
				}
				ret = XSBoolean.getBoolean(TLSPermission.hasPermission(permissible.getGrantList(), permissionConstantConstant));
			} catch (AccessDeniedException ae) {
				// Access denied while resolving the object or checking its grants counts as
				// lacking the permission, so false is returned.
				ret = XSBoolean.FALSE;
			} catch (InvalidPermissionException ipe) {
				// Invalid permission names are reported with the same exception used for
				// permissions that do not apply to the object.
				throw new PermissionIllegalOnObjectException(permissionConstantString, objectString);
			}
		}
		else {
			ret = XSBoolean.EMPTY;
		}

		return ret;
	}

}
