/*
 * Tests how the admin data objects round-trip through Castor XML. A user descriptor and a
 * datasource descriptor are marshalled, and the test checks the element and attribute names the
 * server's queries navigate for. Each is unmarshalled back and compared with equals. The
 * datasource test also checks that the concrete instance-data class survives the round trip.
 * Descriptors that lack a login, or that hold a grant without its permission, must report
 * themselves invalid, and Castor must refuse to marshal them.
 */
package com.drabenix.server.dataobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.server.dataobjects.types.DescriptorStateConstants;
import com.drabenix.server.security.TLSPermissionConstant;

import java.io.StringReader;
import java.io.StringWriter;

import org.exolab.castor.xml.ValidationException;
import org.junit.Test;

/**
 * The admin database holds these data objects as XML: what is marshalled must read back equal,
 * under the element names the server's queries navigate, and an invalid object must be refused.
 */
public class DataObjectMarshallingTest {

	/**
	 * Castor finds descriptors by name at run time; naming them here makes a compiler that only
	 * follows references build them too (those of the package's .castor.cdr list included).
	 */
	static final Class<?>[] DESCRIPTORS = { UserDescriptorDescriptor.class, PasswordDescriptor.class,
		GroupMembershipDescriptor.class, DatabaseDescriptorDescriptor.class, DatasourceDescriptorDescriptor.class,
		DataSourceInstanceDataDescriptor.class, GrantListDescriptor.class, GrantDescriptor.class, PrivilegeNameDescriptor.class,
		com.drabenix.server.castor.NativeStorageDataDescriptor.class,
		com.drabenix.server.castor.NativeDataSourceInstanceDataDescriptor.class,
		com.drabenix.server.dataobjects.tlx.TLXStorageDataDescriptor.class,
		com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceDataDescriptor.class,
		com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotationDescriptor.class,
		com.drabenix.server.dataobjects.replication.ReplicationConfigurationDescriptor.class };

	/**
	 * Castor's static marshaller validates the object before writing, which is why an invalid
	 * descriptor fails here with a ValidationException.
	 */
	private static String marshal(Object o) throws Exception {
		StringWriter out = new StringWriter();
		org.exolab.castor.xml.Marshaller.marshal(o, out);
		return out.toString();
	}

	@Test
	public void userDescriptorReadsBackEqualUnderTheQueriedNames() throws Exception {
		UserDescriptor user = new UserDescriptor();
		user.setLogin("alice");
		user.setInternalId(7);
		user.setLockedByAdministrator(false);
		user.setDefaultDatabase("tiginternal:///3");
		Password password = new Password();
		password.setContent("x1y2");
		user.setPassword(password);
		GroupMembership groups = new GroupMembership();
		// The expected XML below lists the groups in the order they were added.
		groups.addGroup("admin");
		groups.addGroup("default");
		user.setGroupMembership(groups);

		String xml = marshal(user);
		// tig:user-descriptor/tig:login, .../tig:group-membership/tig:group, @internal-id,
		// @locked-by-administrator and tig:default-database
		assertTrue(xml, xml.contains("<user-descriptor xmlns=\"http://www.rainingdata.com/TigerLogic/namespaces/tig\""));
		// The internal id and the locked flag are written as attributes, not child elements.
		assertTrue(xml, xml.contains("internal-id=\"7\"") && xml.contains("locked-by-administrator=\"false\""));
		assertTrue(xml, xml.contains("<login>alice</login>"));
		assertTrue(xml, xml.contains("<group-membership><group>admin</group><group>default</group></group-membership>"));
		assertTrue(xml, xml.contains("<default-database>tiginternal:///3</default-database>"));

		// Passes only if the descriptor's equals compares every field set above.
		assertEquals(user, UserDescriptor.unmarshalUserDescriptor(new StringReader(xml)));
	}

	@Test
	public void datasourceDescriptorKeepsTheClassOfItsInstanceData() throws Exception {
		DatasourceDescriptor ds = new DatasourceDescriptor();
		ds.setName("orders");
		ds.setState(DescriptorStateConstants.OPEN);
		// The instance data is a concrete subclass, and the unmarshaller must rebuild it from the
		// XML alone.
		TLXDatasourceInstanceData data = new TLXDatasourceInstanceData();
		data.setDatabaseLocation("admin://path-aliases/collections");
		data.setBackupLocation("admin://path-aliases/backup");
		ds.setInstanceData(data);
		GrantList permissions = new GrantList();
		Grant grant = new Grant();
		grant.setPermission(TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
		grant.addGroup("admin");
		permissions.addGrant(grant);
		ds.setPermissions(permissions);

		String xml = marshal(ds);
		assertTrue(xml, xml.contains("<name>orders</name>"));
		assertTrue(xml, xml.contains("<database-location>admin://path-aliases/collections</database-location>"));
		// The xsi:type attribute tells Castor which subclass to create on reading, so the
		// unmarshalled instance data is again the TLX class.
		assertTrue(xml, xml.contains("xsi:type=\"tlx-instance-data\""));

		DatasourceDescriptor back = DatasourceDescriptor.unmarshalDatasourceDescriptor(new StringReader(xml));
		assertTrue(back.getInstanceData() instanceof TLXDatasourceInstanceData);
		assertEquals(ds, back);
		// A clone must also compare equal, including its instance data and grants.
		assertEquals(ds, ds.clone());
	}

	@Test
	public void invalidDescriptorsAreRefused() throws Exception {
		// the login is required
		UserDescriptor user = new UserDescriptor();
		user.setInternalId(1);
		// Only the internal id is set, and without a login the descriptor is invalid.
		assertFalse(user.isValid());
		try {
			// Marshalling an invalid object must throw rather than write incomplete XML.
			marshal(user);
			fail("a user descriptor without a login was marshalled");
		} catch (ValidationException expected) {
		}

		// a grant without its permission makes the enclosing descriptor invalid
		DatabaseDescriptor db = new DatabaseDescriptor();
		db.setName("sales");
		GrantList permissions = new GrantList();
		permissions.addGrant(new Grant());
		db.setPermissions(permissions);
		// Validation descends into the grant list, so one grant with no permission invalidates the
		// whole database descriptor.
		assertFalse(db.isValid());
		// The grant is changed through the list itself, and the descriptor then counts as valid,
		// so the list holds the very grant that was added.
		permissions.getGrant(0).setPermission(TLSPermissionConstant.COLLECTION_CREATE_PERMISSION);
		assertTrue(db.isValid());
	}
}
