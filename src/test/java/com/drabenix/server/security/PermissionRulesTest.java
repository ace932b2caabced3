/*
 * Exercises the security layer's rules with null where a session is taken. A TLSPolicy is asked
 * about a JDK permission and about a server permission. A TLSAccessControlContext merges, revokes
 * and replaces groups per permission in its grant list. PermissibleFactory maps a URI to a
 * Permissible by its domain and subdomain. Naming a permission unknown on an object raises an
 * exception. Each test builds its own context and grant lists, so the only thing the tests share
 * is the static factory.
 */
package com.drabenix.server.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.error.server.ObjectNotPermissibleException;
import com.drabenix.error.server.PermissionIllegalOnObjectException;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.query.framework.stored.StoredProcedurePermissions;
import com.drabenix.server.security.pki.module.PKIPermissions;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The rules permission checks rest on, where they run without a session: the policy's answer, how
 * grant lists merge, revoke and replace groups, which permissible a URI resolves to, and an unknown
 * permission named on an object.
 */
public class PermissionRulesTest {

	@Test
	public void policyImpliesJavaPermissionsAndNoServerPermissionWithoutASession() {
		TLSPolicy policy = new TLSPolicy();
		// A plain JDK permission is implied even with a null session.
		assertTrue(policy.implies(null, new RuntimePermission("exitVM")));
		GrantList grants = new GrantList();
		Grant read = new Grant();
		read.setPermission(TLSPermissionConstant.DOCUMENT_READ_PERMISSION);
		read.addGroup("default");
		grants.addGrant(read);
		// A server permission is refused with a null session, even though the grant list names it
		// for the default group.
		assertFalse(policy.implies(null, new TLSPermission(grants, TLSPermissionConstant.DOCUMENT_READ_PERMISSION)));
	}

	@Test
	public void grantsMergeRevokeAndReplaceGroupsPerPermission() {
		String read = TLSPermissionConstant.DOCUMENT_READ_PERMISSION.getName();
		String update = TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION.getName();
		// The grants follow the order of the names given here, read then update, with the delete
		// grant added below at index 2. The index arguments to groups and getGrant rely on that
		// order.
		TLSAccessControlContext context = new TLSAccessControlContext(new String[] { read, update });
		context.grant(null, new TLSGrantList(new String[] { read }, new String[] { "staff", "default" }));
		context.grant(null, new TLSGrantList(new String[] { TLSPermissionConstant.DOCUMENT_DELETE_PERMISSION.getName() },
			new String[] { "admin" }));
		// Two groups granted read in one call both end up on grant 0; comparing as sets ignores
		// their order.
		assertEquals(new HashSet<String>(Arrays.asList("default", "staff")), groups(context, 0));
		assertArrayEquals(new String[] { "admin" }, context.getGrantList().getGrant(2).getGroup());

		// Revoking read from default removes only that group, so staff keeps read.
		context.revoke(null, new TLSGrantList(new String[] { read }, new String[] { "default" }));
		assertEquals(new HashSet<String>(Arrays.asList("staff")), groups(context, 0));

		// set: the group holds exactly the permissions named, on grants that already exist
		context.set(null, new TLSGrantList(new String[] { update }, "staff"));
		// After set, staff holds only update: it is taken off read, which is left with no group,
		// and added to update, which keeps default as well.
		assertEquals(new HashSet<String>(), groups(context, 0));
		assertEquals(new HashSet<String>(Arrays.asList("default", "staff")), groups(context, 1));
		try {
			// Setting a permission the context has no grant for throws
			// UnsupportedOperationException rather than adding a grant.
			context.set(null, new TLSGrantList(new String[] { TLSPermissionConstant.LISTEN_PERMISSION.getName() }, "staff"));
			fail("a permission the object has no grant for was set");
		} catch (UnsupportedOperationException expected) {
		}
	}

	/**
	 * Returns the groups of the grant at the given index as a set, so assertions ignore order and
	 * duplicates.
	 */
	private static HashSet<String> groups(TLSAccessControlContext context, int grant) {
		return new HashSet<String>(Arrays.asList(context.getGrantList().getGrant(grant).getGroup()));
	}

	@Test
	public void uriResolvesByDomainAndSubdomain() throws Exception {
		Permissible procedure = PermissibleFactory.resolve(null, "xquery://procedures/monthly-report");
		assertTrue(procedure instanceof StoredProcedurePermissions);
		assertTrue(procedure.isRelevant(StoredProcedurePermissions.EXECUTE_STORED_PROCEDURE));
		assertTrue(PermissibleFactory.resolve(null, "admin://pki/signing-key") instanceof PKIPermissions);
		// Other domains and subdomains, and a string with no scheme, resolve to nothing and throw
		// ObjectNotPermissibleException.
		for (String uri : new String[] { "xquery://modules/m", "admin://users/joe", "no-scheme" }) {
			try {
				PermissibleFactory.resolve(null, uri);
				fail(uri + " resolved");
			} catch (ObjectNotPermissibleException expected) {
			}
		}
	}

	@Test
	public void unknownPermissionOnAnObjectIsIllegalThere() throws Exception {
		// The context has no permission names at all, and verifying a name unknown on a stored
		// procedure URI throws PermissionIllegalOnObjectException.
		TLSAccessControlContext context = new TLSAccessControlContext(new String[0]);
		try {
			context.verify(null, "No_Such_Permission", "xquery://procedures/monthly-report");
			fail("an unknown permission was verified");
		} catch (PermissionIllegalOnObjectException expected) {
		}
	}
}
