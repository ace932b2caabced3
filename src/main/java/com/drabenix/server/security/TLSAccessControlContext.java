/*
 * Holds an object's grant list, which pairs permission names with groups and group privileges, and
 * enforces it for the query runtime. verify checks a named permission against the list,
 * registering the object's permissions first when the name is still unknown. isPrivileged caches
 * the set of active privilege groups for each permission, and enterPrivileged hands that set to
 * RequestStateManager; refresh must be called to drop stale entries. grant, revoke and set edit
 * the list in place, and newPrivilegedContext builds a modified copy. save writes the list as XML,
 * and load returns a parser that fills a fresh list from that XML.
 */
package com.drabenix.server.security;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IllegalPrivilegeException;
import com.drabenix.error.server.InvalidPermissionException;
import com.drabenix.error.server.PermissionDeniedException;
import com.drabenix.error.server.PermissionIllegalOnObjectException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.GroupMembership;
import com.drabenix.server.dataobjects.PrivilegeName;
import com.drabenix.server.groups.GroupInstanceFactory;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AccessControlContext;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TLSAccessControlContext
implements AccessControlContext, Permissible
{


	/**
	 * Local names shared by save's output and the matching names registered in the parser's setup.
	 */
	protected static final CharArrayReference PERMISSIONS = new CharString("permissions");
	protected static final CharArrayReference GRANT = new CharString("grant");
	protected static final CharArrayReference PERMISSION_NAME = new CharString("permissionName");
	protected static final CharArrayReference GROUP = new CharString("group");
	protected static final CharArrayReference PRIVILEGE = new CharString("privilege");
	protected static final CharArrayReference ACTIVE = new CharString("active");

	/**
	 * Stays null for a context built with the no-argument constructor; verify then checks nothing,
	 * and the first grant or set call adopts the incoming list.
	 */
	private GrantList m_grantList;

	/**
	 * Maps a permission name to its active privilege groups, with null meaning not privileged.
	 * Null results are stored too, which is why containsKey is tested rather than get.
	 */
	private Map<String, Set<String>> m_privileges = Collections.synchronizedMap(new HashMap<String, Set<String>>(16));

	public TLSAccessControlContext()
	{
	}

	/**
	 * Each name is registered through TLSPermissionConstant.add and granted to the group
	 * "default". A null array still leaves a non-null empty list, so verify then denies every
	 * permission instead of skipping checks.
	 */
	public TLSAccessControlContext(String[] aPermissions) 
	{
		this();
		m_grantList = new GrantList();
		if (aPermissions != null)
		{
			for (int i = 0; i < aPermissions.length; i++)
			{
				Grant objGrant = new Grant();
				objGrant.setPermission(TLSPermissionConstant.add(aPermissions[i]));
				objGrant.addGroup("default");
				m_grantList.addGrant(objGrant);
			}
		}
	}

	private TLSAccessControlContext(GrantList p_list)
	{
		this();
		m_grantList = p_list;
	}

	/**
	 * The first failed lookup is expected for an object whose permissions were not registered yet;
	 * resolving it registers them. If the second lookup also fails, the name does not apply to
	 * this object, which is reported separately from a denial.
	 */
	public final void verify(QueryRuntime rt, String calledOf, String objectName)
	throws TLException
	{
		if (m_grantList != null)
		{
			TLSPermissionConstant permission;
			try
			{
				permission = TLSPermissionConstant.verifyExists(calledOf);
			}
			catch (InvalidPermissionException ipe)
			{
				/*
				 * resolve the object so that its permissions get
				 * registered, then try again
				 */
				PermissibleFactory.resolve(rt, objectName);
				try
				{
					permission = TLSPermissionConstant.verifyExists(calledOf);
				}
				catch (InvalidPermissionException ipe1)
				{
					throw new PermissionIllegalOnObjectException(calledOf, objectName);
				}
			}
			try
			{
				TLSPermission.checkPermission(m_grantList, permission);
			}
			catch (AccessControlException ace)
			{
				throw new PermissionDeniedException(calledOf, objectName);
			}
		}
	}

	/**
	 * The first call for a permission scans the grants and caches the result, so later changes to
	 * the grants go unseen until refresh clears the cache.
	 */
	public boolean isPrivileged(String permission)
	throws TLException
	{
		if (m_privileges.containsKey(permission))
		{
			return (m_privileges.get(permission) != null);
		}
		Set<String> set = buildGroupSetFor(permission);
		m_privileges.put(permission, set);
		return (set != null);
	}

	/**
	 * Relies on isPrivileged having filled the cache; when assertions are off and the entry is
	 * missing, null is passed to beginPrivilegedAction.
	 */
	public void enterPrivileged(QueryRuntime rt, String permission)
	throws TLException
	{
		assert isPrivileged(permission);
		RequestStateManager.beginPrivilegedAction(m_privileges.get(permission));
	}

	public void exitPrivileged(QueryRuntime rt, String permission)
	throws TLException
	{
		RequestStateManager.endPrivilegedAction();
	}

	/**
	 * Writes nothing when there are no grants. pos numbers each stored node in write order, and
	 * the nesting is permissions element at level, grant at level + 1, its permissionName
	 * attribute, group and privilege elements at level + 2, and group text and privilege
	 * attributes at level + 3. One XSString is reattached to each value in turn rather than a new
	 * one being made for each.
	 */
	public final void save(QueryRuntime runtime, OutputSequence output, int level)
	throws TLException
	{
		if (m_grantList != null && m_grantList.getGrantCount() > 0)
		{
			QNameTable nameTable = runtime.getNameTable();
			QName permissions = nameTable.get(Namespaces.TIG_URI, PERMISSIONS);
			QName grant = nameTable.get(Namespaces.TIG_URI, GRANT);
			QName permissionName = nameTable.get(null, PERMISSION_NAME);
			QName group = nameTable.get(Namespaces.TIG_URI, GROUP);
			QName privilege = nameTable.get(Namespaces.TIG_URI, PRIVILEGE);
			QName groupAttr = nameTable.get(null, GROUP);
			QName active = nameTable.get(null, ACTIVE);
			XSString temp = new XSString();

			int pos = 0;
			output.storeElement(++pos, Namespaces.TIG_PREFIX, permissions, level, null, false);
			Enumeration<Grant> grantList = m_grantList.enumerateGrant();
			while (grantList.hasMoreElements())
			{
				Grant obj = grantList.nextElement();
				temp.attach(obj.getPermission().getName());
				output.storeElement(++pos, Namespaces.TIG_PREFIX, grant, level + 1, null, false);
				output.storeAttribute(++pos, null, permissionName, temp, level + 2, null, null, true);

				Enumeration<String> groupList = obj.enumerateGroup();
				while (groupList.hasMoreElements())
				{
					output.storeElement(++pos, Namespaces.TIG_PREFIX, group, level + 2, null, false);
					temp.attach(groupList.nextElement().toString());
					output.storeText(++pos, temp, level + 3, true);
				}

				Enumeration<PrivilegeName> privilegeList = obj.enumeratePrivilege();
				while (privilegeList.hasMoreElements())
				{
					PrivilegeName name = privilegeList.nextElement();
					output.storeElement(++pos, Namespaces.TIG_PREFIX, privilege, level + 2, null, true);
					temp.attach(name.getGroup());
					output.storeAttribute(++pos, null, groupAttr, temp, level + 3, null, null, true);
					output.storeAttribute(++pos, null, active, XSBoolean.getBoolean(name.getActive()), level + 3, null, null, true);
				}
			}
		}
	}

	/**
	 * The current list is replaced before any parsing happens, so earlier grants are gone even if
	 * nothing is fed to the returned parser; that parser adds grants to the new list.
	 */
	public final OutputSequence load(QueryRuntime rt)
	{
		m_grantList = new GrantList();
		return new TLSAccessControlContextParser(m_grantList);
	}

	/**
	 * Works on a clone of the grant list, or on an empty list when there is none, and returns it
	 * wrapped in a new context; this context's m_grantList reference is not reassigned. Each named
	 * group is looked up first, so a failed lookup surfaces before anything is cloned.
	 */
	public final AccessControlContext newPrivilegedContext(QueryRuntime rt, String objectName, Set<String> permissions, Set<String> groups)
	throws TLException
	{
		assert rt != null;
		assert permissions != null;

		if (groups != null)
		{
			for (Iterator<String> it = groups.iterator(); it.hasNext();)
			{
				GroupInstanceFactory.getGroup(it.next());
			}
		}

		GrantList clone = (m_grantList != null ? (GrantList)m_grantList.clone() : new GrantList());

		// With no groups given, every security group of the session user becomes an active
		// privilege on each requested permission. Permissions that have no grant are collected and
		// then added as new grants to "default" carrying the same privileges.
		if (groups == null)
		{
			GroupMembership member = RequestStateManager.getUserSession().getUser().getSecurityGroups();
			PrivilegeName[] privs = new PrivilegeName[member.getGroupCount()];
			for (int i = 0; i < privs.length; i++)
			{
				privs[i] = new PrivilegeName();
				privs[i].setGroup(member.getGroup(i));
				privs[i].setActive(true);
			}

			int count = clone.getGrantCount();
			List<String> temp = null;
			for (Iterator<String> it = permissions.iterator(); it.hasNext();)
			{
				String next = it.next();
				boolean found = false;
				for (int i = 0; i < count; i++)
				{
					Grant grant = clone.getGrant(i);
					if (grant.getPermission().equals(next))
					{
						found = true;
						grant.setPrivilege(privs);
						break;
					}
				}

				if (!found)
				{
					if (temp == null)
					{
						temp = new ArrayList<String>();
					}
					temp.add(next);
				}
			}

			if (temp != null)
			{
				for (Iterator<String> it = temp.iterator(); it.hasNext();)
				{
					Grant grant = new Grant();
					grant.setPermission(TLSPermissionConstant.add(it.next()));
					grant.addGroup("default");
					grant.setPrivilege(privs);
					clone.addGrant(grant);
				}
			}
		}
		else if (RequestStateManager.isSystemOrAdminUser())
		{
			// System or admin users may name any groups; those groups replace the privileges of
			// existing matching grants, and requested permissions with no grant are not added.
			PrivilegeName[] privs = new PrivilegeName[groups.size()];
			Iterator<String> groupIt = groups.iterator();
			for (int i = 0; i < privs.length; i++)
			{
				privs[i] = new PrivilegeName();
				assert groupIt.hasNext();
				privs[i].setGroup(groupIt.next());
				privs[i].setActive(true);
			}

			int count = clone.getGrantCount();
			for (Iterator<String> it = permissions.iterator(); it.hasNext();)
			{
				String next = it.next();
				for (int i = 0; i < count; i++)
				{
					Grant grant = clone.getGrant(i);
					if (grant.getPermission().equals(next))
					{
						grant.setPrivilege(privs);
						break;
					}
				}
			}
		}
		else
		{
			// Other callers may only switch existing privileges on or off. For example, with
			// privileges {a, b} and groups {a}, a becomes active and b inactive; with groups {c},
			// the exception is thrown because c is not among the existing privileges.
			int count = clone.getGrantCount();
			for (int i = 0; i < count; i++)
			{
				Grant grant = clone.getGrant(i);
				if (permissions.contains(grant.getPermission().getName()))
				{
					int privilegeCount = grant.getPrivilegeCount();
					Set<String> data = new HashSet<String>();
					for (int j = 0; j < privilegeCount; j++)
					{
						PrivilegeName priv = grant.getPrivilege(j);
						String group = priv.getGroup();
						priv.setActive(groups.contains(group));
						data.add(group);
					}

					if (!data.containsAll(groups))
					{
						throw new IllegalPrivilegeException(toString(permissions), objectName, toString(groups), toString(data));
					}
				}
			}
		}
		return new TLSAccessControlContext(clone);
	}

	/**
	 * Every permission constant counts as relevant to this context.
	 */
	public final boolean isRelevant(TLSPermissionConstant constant)
	{
		return true;
	}

	/**
	 * Grants are matched by identity of the permission constant. A held grant keeps the union of
	 * its groups and the incoming ones, so held {x} plus incoming {y} gives {x, y}. An unmatched
	 * incoming grant is appended with its groups only, not its privileges.
	 */
	public final void grant(QueryRuntime rt, TLSGrantList grantList)
	{
		GrantList list = grantList.getGrantList();
		if (m_grantList != null)
		{
			int count = list.getGrantCount();
			for (int i = 0; i < count; i++)
			{
				Set<String> groups = null;
				Grant grant = list.getGrant(i);
				TLSPermissionConstant permission = grant.getPermission();
				boolean found = false;
				int gcount = m_grantList.getGrantCount();
				for (int j = 0; j < gcount; j++)
				{
					Grant heldGrant = m_grantList.getGrant(j);
					if (heldGrant.getPermission() == permission)
					{
						found = true;
						if (groups == null)
						{
							groups = new HashSet<String>();
						}
						else
						{
							groups.clear();
						}

						int grcount = grant.getGroupCount();
						for (int k = 0; k < grcount; k++)
						{
							groups.add(grant.getGroup(k));
						}

						grcount = heldGrant.getGroupCount();
						for (int k = 0; k < grcount; k++)
						{
							groups.add(heldGrant.getGroup(k));
						}

						heldGrant.setGroup(groups.toArray(new String[groups.size()]));
						break;
					}
				}

				if (!found)
				{
					Grant heldGrant = new Grant();
					int grcount = grant.getGroupCount();
					heldGrant.setPermission(grant.getPermission());
					m_grantList.addGrant(heldGrant);
					for (int k = 0; k < grcount; k++)
					{
						heldGrant.addGroup(grant.getGroup(k));
					}
				}
			}
		}
		else
		{
			// The incoming GrantList object itself becomes the held list.
			m_grantList = list;
		}
	}

	/**
	 * Groups named in an incoming grant are taken off the matching held grant, so held {x, y}
	 * minus {y} leaves {x}. Incoming permissions with no held grant are ignored, and a null held
	 * list means nothing happens. The privilege cache is left as it is.
	 */
	public final void revoke(QueryRuntime rt, TLSGrantList grantList) 
	{
		GrantList list = grantList.getGrantList();
		if (m_grantList != null)
		{
			int count = list.getGrantCount();
			for (int i = 0; i < count; i++)
			{
				Grant grant = list.getGrant(i);
				TLSPermissionConstant permission = grant.getPermission();
				int gcount = m_grantList.getGrantCount();
				for (int j = 0; j < gcount; j++)
				{
					Grant heldGrant = m_grantList.getGrant(j);
					if (heldGrant.getPermission() == permission)
					{
						Set<String> groups = new HashSet<String>();
						int grcount = heldGrant.getGroupCount();
						for (int k = 0;  k < grcount; k++)
						{
							groups.add(heldGrant.getGroup(k));
						}

						grcount = grant.getGroupCount();
						for (int k = 0; k < grcount; k++)
						{
							groups.remove(grant.getGroup(k));
						}

						heldGrant.setGroup(groups.toArray(new String[groups.size()]));
						break;
					}
				}
			}
		}
	}

	public final void set(QueryRuntime rt, TLSGrantList grantList) 
	{
		if (m_grantList == null)
		{
			// With no current list, the incoming list is adopted as is, as grant does.
			m_grantList = grantList.getGrantList();
			return;
		}
		// replaceGrants runs on a TLSGrantList wrapper around the current list, and whatever list
		// that wrapper then holds becomes this context's list.
		TLSGrantList temp = new TLSGrantList(m_grantList);
		temp.replaceGrants(grantList.getGrantList());
		m_grantList = temp.getGrantList();
	}

	public final GrantList getGrantList() {
		return m_grantList;
	}

	/**
	 * Must be called after grants change, or isPrivileged and enterPrivileged keep serving cached
	 * group sets.
	 */
	public final void refresh()
	{
		m_privileges.clear();
	}

	/**
	 * Returns null when no grant matches or when the first matching grant has no privileges. A
	 * grant whose privileges are all inactive gives an empty, non-null set, which isPrivileged
	 * still reports as privileged.
	 */
	private Set<String> buildGroupSetFor(String permission)
	{
		Set<String> groups = null;
		int count = m_grantList.getGrantCount();
		for (int i = 0; i < count; i++)
		{
			Grant grant = m_grantList.getGrant(i);
			if (grant.getPermission().equals(permission))
			{
				Enumeration<PrivilegeName> privs = grant.enumeratePrivilege();
				if (privs.hasMoreElements())
				{
					groups = new HashSet<String>();
					while (privs.hasMoreElements())
					{
						PrivilegeName priv = privs.nextElement();
						if (priv.getActive())
						{
							groups.add(priv.getGroup());
						}
					}
				}
				break;
			}
		}
		return groups;
	}

	/**
	 * Formats a set for error messages; {x, y} gives "( x| y )", and an empty set gives " )".
	 */
	private static String toString(Set<String> s)
	{
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		for (Iterator<String> it = s.iterator(); it.hasNext(); )
		{
			buffer.append(buffer.length() == 0 ? '(' : '|');
			buffer.append(' ');
			buffer.append(it.next());
		}
		buffer.append(' ');
		buffer.append(')');
		return buffer.toString();
	}
}
